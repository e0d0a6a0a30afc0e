-- XMPP server set-up for running the app here: answers the client's own IQs sent to the user's
-- account. Custom presence rules (urn:xmpp:belrito:cpr) are stored per user; a set replaces the
-- rules of the modes it names, and both a get and a set are answered with the stored rules. Background mode (urn:xmpp:belrito:background) is kept on the
-- session and passed on as client state (mod_csi_simple holds back unimportant traffic).

local st = require "util.stanza";

local NS_CPR = "urn:xmpp:belrito:cpr";
local NS_BACKGROUND = "urn:xmpp:belrito:background";

local rules_store = module:open_store("belrito_cpr");

module:add_feature(NS_CPR);
module:add_feature(NS_BACKGROUND);

local function rules_reply(stanza, rules)
	local reply = st.reply(stanza):tag("cpr", { xmlns = NS_CPR });
	for _, rule in ipairs(rules) do
		reply:tag("rule", { mode = rule.mode, action = rule.action, number = rule.number }):up();
	end
	return reply;
end

module:hook("iq-get/self/" .. NS_CPR .. ":cpr", function(event)
	local origin, stanza = event.origin, event.stanza;
	origin.send(rules_reply(stanza, rules_store:get(origin.username) or {}));
	return true;
end);

module:hook("iq-set/self/" .. NS_CPR .. ":cpr", function(event)
	local origin, stanza = event.origin, event.stanza;
	local rules = rules_store:get(origin.username) or {};
	for rule in stanza.tags[1]:childtags("rule") do
		local mode = rule.attr.mode or "";
		local replaced = false;
		for i, old in ipairs(rules) do
			if (old.mode or ""):lower() == mode:lower() then
				rules[i] = { mode = mode, action = rule.attr.action, number = rule.attr.number };
				replaced = true;
			end
		end
		if not replaced then
			table.insert(rules, { mode = mode, action = rule.attr.action, number = rule.attr.number });
		end
	end
	local ok, err = rules_store:set(origin.username, rules);
	if not ok then
		origin.send(st.error_reply(stanza, "wait", "internal-server-error", err));
	else
		origin.send(rules_reply(stanza, rules));
	end
	return true;
end);

module:hook("iq-set/self/" .. NS_BACKGROUND .. ":background", function(event)
	local origin, stanza = event.origin, event.stanza;
	local enable = stanza.tags[1].attr.enable == "true";
	origin.belrito_background = enable;
	module:fire_event(enable and "csi-client-inactive" or "csi-client-active", { origin = origin });
	origin.send(st.reply(stanza));
	return true;
end);
