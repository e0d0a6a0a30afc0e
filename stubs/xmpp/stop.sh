#!/bin/bash
# XMPP server set-up for running the app here: stops the Prosody that start.sh started (same
# data directory: $XMPP_DATA or target/xmpp).
DATA=${XMPP_DATA:-$(pwd)/target/xmpp}
if [ -f "$DATA/prosody.pid" ]; then
	PID=$(cat "$DATA/prosody.pid")
	kill "$PID" 2>/dev/null
	i=0
	while kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do
		i=$((i + 1))
		sleep 0.1
	done
	rm -f "$DATA/prosody.pid"
fi
