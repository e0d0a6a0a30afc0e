-- XMPP server set-up for running the app here: the client's own room data on the MUC component.
-- A room keeps the conference data its owner configures (muc#roomconfig_conference* fields) and
-- shows it, with the room's guest link (URL and token), in its disco#info form
-- (muc#roominfo_*). An owner's muc#owner query with <x xmlns="urn:xmpp:belrito:guestclient:reset"/>
-- makes a new guest token. Once a room has a guest token, a user without an affiliation who
-- tries to join is held back and the owners get a guest request
-- (urn:xmpp:belrito:guestclient:query); an owner's answer with action 1 makes the guest a member,
-- so the next join succeeds.

local st = require "util.stanza";
local jid = require "util.jid";
local uuid = require "util.uuid".generate;

local NS_GUEST = "urn:xmpp:belrito:guestclient:query";
local NS_RESET = "urn:xmpp:belrito:guestclient:reset";
local guest_url = module:get_option_string("belrito_guest_url", "http://127.0.0.1/guest");

local mod_muc = module:depends("muc");
local get_room = rawget(mod_muc, "get_room_from_jid") or function(room_jid)
	return rawget(mod_muc, "rooms")[room_jid];
end;

local conference_fields = {
	"conferencetype", "conferencedialinnumber", "conferenceid", "conferencebridgeid", "conferencesecuritypin",
};

module:hook("muc-config-form", function(event)
	local room = event.room;
	for _, name in ipairs(conference_fields) do
		table.insert(event.form, {
			name = "muc#roomconfig_" .. name;
			type = "text-single";
			label = name;
			value = room._data["belrito_" .. name] or "";
		});
	end
end);

for _, name in ipairs(conference_fields) do
	module:hook("muc-config-submitted/muc#roomconfig_" .. name, function(event)
		if event.room._data["belrito_" .. name] ~= event.value then
			event.room._data["belrito_" .. name] = event.value;
			event.status_codes["104"] = true;
		end
	end);
end

module:hook("muc-disco#info", function(event)
	local room = event.room;
	for _, name in ipairs(conference_fields) do
		local value = room._data["belrito_" .. name];
		if value and value ~= "" then
			table.insert(event.form, { name = "muc#roominfo_" .. name; label = name });
			event.formdata["muc#roominfo_" .. name] = value;
		end
	end
	if room._data.belrito_guest_token then
		table.insert(event.form, { name = "muc#roominfo_guesturl"; label = "guest link" });
		event.formdata["muc#roominfo_guesturl"] = guest_url .. "/" .. jid.node(room.jid);
		table.insert(event.form, { name = "muc#roominfo_guesttoken"; label = "guest token" });
		event.formdata["muc#roominfo_guesttoken"] = room._data.belrito_guest_token;
	end
end);

-- guest link: made on the owner's first request for the room info form, renewed by a reset
module:hook("iq-get/bare/http://jabber.org/protocol/disco#info:query", function(event)
	local room = get_room(event.stanza.attr.to);
	if room and not room._data.belrito_guest_token
			and room:get_affiliation(jid.bare(event.stanza.attr.from)) == "owner" then
		room._data.belrito_guest_token = uuid();
		room:save(true);
	end
end, 10);

module:hook("iq-set/bare/http://jabber.org/protocol/muc#owner:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	if not stanza.tags[1]:get_child("x", NS_RESET) then
		return;
	end
	local room = get_room(stanza.attr.to);
	if not room then
		origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
	elseif room:get_affiliation(jid.bare(stanza.attr.from)) ~= "owner" then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
	else
		room._data.belrito_guest_token = uuid();
		room:save(true);
		origin.send(st.reply(stanza));
	end
	return true;
end, 10);

local pending_guests = {};

module:hook("muc-occupant-pre-join", function(event)
	local room, stanza = event.room, event.stanza;
	if not room._data.belrito_guest_token then
		return;
	end
	local guest = jid.bare(stanza.attr.from);
	if room:get_affiliation(guest) then
		return;
	end
	local id = uuid();
	pending_guests[id] = { room = room.jid, jid = guest };
	local nick = jid.resource(stanza.attr.to) or jid.node(guest);
	for owner in room:each_affiliation("owner") do
		local user_sessions = prosody.bare_sessions[owner];
		for _, session in pairs(user_sessions and user_sessions.sessions or {}) do
			module:send(st.iq({ type = "set", from = room.jid, to = session.full_jid, id = id })
				:tag("query", { xmlns = NS_GUEST })
				:tag("guest", { id = id, firstname = nick, lastname = "", timeout = "60", action = "0" }));
		end
	end
	event.origin.send(st.error_reply(stanza, "auth", "registration-required", "Waiting for the host to admit you"));
	return true;
end, 10);

module:hook("iq/bare", function(event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "result" then
		return;
	end
	local query = stanza:get_child("query", NS_GUEST);
	local answer = query and query:get_child("guest");
	if not answer then
		return;
	end
	local guest = pending_guests[answer.attr.id];
	local room = guest and get_room(guest.room);
	if room and room:get_affiliation(jid.bare(stanza.attr.from)) == "owner" then
		pending_guests[answer.attr.id] = nil;
		if answer.attr.action == "1" then
			room:set_affiliation(true, guest.jid, "member");
		end
	end
	return true;
end, 10);
