#!/bin/bash
# XMPP server set-up for running the app here: writes the Prosody configuration (paths) into a
# data directory, registers the accounts of users.txt, starts Prosody in the background on
# 127.0.0.1:5222 and waits until the port answers. Data directory: $XMPP_DATA or
# target/xmpp (relative to the current directory). Stop it with stop.sh.
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
DATA=${XMPP_DATA:-$(pwd)/target/xmpp}
mkdir -p "$DATA/data" "$DATA/certs"
DATA=$(cd "$DATA" && pwd)
CFG="$DATA/prosody.cfg.lua"
sed -e "s#@DATA@#$DATA#g" -e "s#@STUBS@#$STUBS#g" "$STUBS/prosody.cfg.lua.in" > "$CFG"

# as root, Prosody runs as its own user (prosodyctl switches to it too), which must be able to
# write the data directory
RUN=
if [ "$(id -u)" = 0 ] && id prosody >/dev/null 2>&1; then
	chown -R prosody "$DATA"
	RUN="runuser -u prosody --"
fi

grep -v '^#' "$STUBS/users.txt" | while read -r user password; do
	host=127.0.0.1
	case "$user" in *@*) host=${user#*@}; user=${user%@*} ;; esac
	[ -n "$user" ] && prosodyctl --config "$CFG" register "$user" "$host" "$password" >/dev/null
done

if [ -s "$DATA/prosody.pid" ] && kill -0 "$(cat "$DATA/prosody.pid")" 2>/dev/null; then
	if (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		echo "prosody already running"
		exit 0
	fi
	# running but without its port (another server held it at start): start it again
	kill "$(cat "$DATA/prosody.pid")"
	sleep 1
fi
nohup $RUN prosody -F --config "$CFG" >"$DATA/prosody.out" 2>&1 &

i=0
while ! (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null; do
	i=$((i + 1))
	if [ $i -gt 100 ]; then
		echo "prosody did not start; see $DATA/prosody.out and $DATA/prosody.err" >&2
		exit 1
	fi
	sleep 0.1
done
echo "prosody listening on 127.0.0.1:5222 (data: $DATA)"
