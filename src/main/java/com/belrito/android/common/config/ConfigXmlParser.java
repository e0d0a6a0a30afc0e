/*
 * Turns a configuration XML string into a UcConfiguration object holding protocol endpoints and
 * credentials, service feature switches and UI settings. parseConfig parses the string and returns
 * null unless the document has a config element, a name element and a protocols element. When all
 * three are present it fills a new object in three passes: protocols inline, services through
 * parseServices, then settings inline. The read helpers take the first matching descendant at any
 * depth, because getElementsByTagName searches the whole subtree, and they fall back to a
 * caller-given default when an element or attribute is missing or empty. Besides the returned
 * object, a parse reads the context and device details from the CallController instance and can
 * write the default outgoing call option into the CallSettings instance.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.logging.AppInfo;
import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ContextHelper;
import com.belrito.android.util.XmlUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static and no state is kept between calls, so each parseConfig call builds and
 * returns its own result object.
 */
public class ConfigXmlParser {

	/**
	 * Log tag used for the proxy discovery log lines written during a parse.
	 */
	private static final String TAG = Logger.getTag(ConfigXmlParser.class);

	/**
	 * Returns null when the config, name or protocols element is missing, and otherwise a
	 * UcConfiguration filled from the document. Several numeric fields are converted with an
	 * unguarded Integer.parseInt: proxy port, keep-alive interval, heartbeat, room history size,
	 * verification timeout, vcard timeout and directory search sizes. Non-numeric text in any of
	 * them throws NumberFormatException out of this method, so no object is returned in that case.
	 */
	public static UcConfiguration parseConfig(String xmlString)
			throws IOException {

		Document doc = XmlUtils.parseXml(xmlString);

		// Stays null until a protocols element is found. The services and settings passes below
		// both test it, so a document without protocols returns null even when those sections
		// exist.
		UcConfiguration data = null;

		// The document-wide lookup searches every depth, so a config element anywhere in the tree
		// passes this check, not only one at the root.
		NodeList nodeList = doc.getElementsByTagName("config");

		if (nodeList == null || nodeList.getLength() == 0) {
			return data;
		}

		// Uses the first name element in document order anywhere in the tree. Its text is kept in
		// a local and stored only at the end of the protocols pass.
		nodeList = doc.getElementsByTagName("name");

		if (nodeList == null || nodeList.getLength() == 0) {
			return data;
		}

		// configuration name
		String configName = nodeList.item(0).getTextContent();
		// protocols

		nodeList = doc.getElementsByTagName("protocols");
		// Only the first protocols element is read. Every protocol section below is optional, and
		// each absent section leaves the matching fields as a new UcConfiguration holds them.
		if (nodeList != null && nodeList.getLength() > 0) {
			Node node = nodeList.item(0);

			if (node instanceof Element) {
				Element elemProtocols = (Element) node;

				// Created only here, so every non-null result has passed the config, name and
				// protocols checks.
				data = new UcConfiguration();

				// sip
				NodeList sipList = elemProtocols.getElementsByTagName("sip");
				if (sipList != null && sipList.getLength() > 0) {
					Element elemSip = (Element) sipList.item(0);
					NodeList domainList = elemSip.getElementsByTagName("domain");
					if (domainList != null && domainList.getLength() > 0) {
						data.setSipDomain(domainList.item(0).getTextContent());
					}
					// The identity domain is copied from the SIP domain before refreshSipDomain
					// runs, and the registrar default below reads getSipDomain after the refresh.
					// Reordering these lines changes which value each of them receives. When there
					// is no domain element, both read whatever the new object holds.
					data.setSipIdentityDomain(data.getSipDomain());
					data.refreshSipDomain();

					// The registrar URI is the uri attribute of the first registrar element. When
					// that element or attribute is missing or empty, the SIP domain is used
					// instead.
					data.setRegistrarUri(readChildStringAttribute(elemSip, "registrar", "uri",
							data.getSipDomain()));

					NodeList preferredUDPPort = elemSip
							.getElementsByTagName("preferred-port");
					if (preferredUDPPort != null && preferredUDPPort.getLength() > 0) {
						// Starts at 5060 and keeps that value when the text is not a plain
						// integer, such as "abc" or " 5080" with a leading space. A bad value
						// therefore never aborts the parse. When the element is absent, the port
						// is not set at all.
						int prefUDPPort = 5060;
						try {
							prefUDPPort = Integer.parseInt(preferredUDPPort
									.item(0).getTextContent());
						} catch (Exception e) {
						}
						data.setPreferredPort(prefUDPPort);
					}

					// Each credential is found by taking the first credentials element below sip
					// and then its first child with the given name. A missing level stores null.
					data.setSipUsername(readPathText(elemSip, new String[]{ "credentials",
							"username" }));
					data.setSipPassword(readPathText(elemSip, new String[]{ "credentials",
							"password" }));
					data.setSipPhoneNumber(readPathText(elemSip, new String[]{ "credentials",
							"phone-number" }));

					// Set before the proxy element is read, so a proxy with no port attribute, or
					// an empty one, keeps 5060. A non-numeric port throws NumberFormatException
					// instead.
					data.setProxyPort(5060);
					// Proxy
					NodeList proxyList = elemSip.getElementsByTagName("proxy");
					if (proxyList != null && proxyList.getLength() > 0) {
						Node proxyNode = proxyList.item(0);
						// Stores null when the proxy element has no address attribute or an empty
						// one.
						data.setProxyAddress(readStringAttribute(proxyNode, "address", null));
						String portStr = readStringAttribute(proxyNode, "port", null);
						if (!TextUtils.isEmpty(portStr)) {
							data.setProxyPort(Integer.parseInt(portStr));
						}
					}
					// Proxy Discovery
					NodeList proxyDiscoveryList = elemSip.getElementsByTagName("proxy-discovery");

					if (proxyDiscoveryList != null && proxyDiscoveryList.getLength() > 0) {
						// Should we enable proxy discovery also
						boolean enableProxyDiscovery = false;
						// Discovery is off unless the enabled attribute parses as true. The record
						// name is stored only when discovery is on. setProxyDiscoveryEnabled runs
						// whenever the element exists, so an explicit disabled element still
						// writes false.
						enableProxyDiscovery = readBooleanAttribute(proxyDiscoveryList.item(0), "enabled", false);
						if (enableProxyDiscovery) {
							Element elemProxyDiscovery = (Element) proxyDiscoveryList.item(0);
							NodeList recordNameList = elemProxyDiscovery.getElementsByTagName("record-name");
							if (recordNameList != null && recordNameList.getLength() > 0) {
								String recordName = recordNameList.item(0).getTextContent();
								Logger.log(TAG, "recordName:" + recordName);
								data.setProxyRecordName(recordName);
							}
							NodeList recordDomainOverride = elemProxyDiscovery.getElementsByTagName("domain-override");
							if (recordDomainOverride != null && recordDomainOverride.getLength() > 0) {
								String domainOverride = recordDomainOverride.item(0).getTextContent();
								Logger.log(TAG, "domain-override" + domainOverride);
							}
						}
						data.setProxyDiscoveryEnabled(enableProxyDiscovery);
					}
					// Takes its context from the CallController instance. That instance must be
					// able to supply a context whenever the config has a sip section.
					data.setDeviceInfo(ContextHelper.getDeviceInfo(CallController.getInstance().getContext()));
					// The q-value is read first because it is appended after all feature tags. It
					// is dropped when there is no feature-tags element with child nodes.
					String q_value = null;
					NodeList qList = elemSip.getElementsByTagName("q-value");
					if (qList != null && qList.getLength() > 0) {
						q_value = qList.item(0).getTextContent();
					}

					NodeList flist = elemSip.getElementsByTagName("feature-tags");
					if (flist != null && flist.getLength() > 0) {
						// Direct children include whitespace text and comment nodes. Their DOM
						// node names start with '#', such as #text or #comment, and the loop skips
						// them.
						flist = flist.item(0).getChildNodes();
						if (flist != null && flist.getLength() > 0) {
							StringBuilder contact_param_feature_tag = new StringBuilder();

							for (int i = 0; i < flist.getLength(); i++) {
								Node fNode = flist.item(i);
								String fName = fNode.getNodeName();
								String fContent = fNode.getTextContent();

								if (fName.length() > 0 && fName.charAt(0) == '#') {
									// skip text
								} else if (fContent != null) {
									// The voice and imageshare children go to their own fields
									// with the parameter name and quotes stripped. They are not
									// added to the joined contact string.
									if (fName.equals("voice")) {
										data.setVoiceFeatureTag(extractValueAfterParam(fContent,
												"+g.3gpp.icsi-ref", "\""));
									} else if (fName.equals("imageshare")) {
										data.setImageShareFeatureTag(extractValueAfterParam(fContent,
												"+g.3gpp.iari-ref", "\""));
									} else {

										// Tags are joined with ';' in document order. For example,
										// children holding +sip.a and +sip.b with q-value 0.5
										// produce "+sip.a;+sip.b;q=0.5". A q-value already written
										// as "q=0.5" is not prefixed a second time.
										if (contact_param_feature_tag.length() > 0) {
											contact_param_feature_tag.append(';');
										}
										contact_param_feature_tag.append(fContent);
									}
								}
							}
							if (q_value != null) {
								if (contact_param_feature_tag.length() > 0) {
									contact_param_feature_tag.append(';');
								}
								if (!q_value.startsWith("q=")) {
									contact_param_feature_tag.append("q=");
								}
								contact_param_feature_tag.append(q_value);
							}

							// Left unset when no tag or q-value produced text, so an empty string
							// is never stored.
							if (contact_param_feature_tag.length() > 0) {
								data.setContactFeatureTags(contact_param_feature_tag.toString());
							}
						}
					}

					data.setAlternativeIdentitiesEnabled(readChildBooleanAttribute(elemSip, "use-alternative-idendities", "enabled", false));

					// Only the exact lowercase values udp and tcp are applied. Any other value,
					// such as "UDP" or "tls", leaves the transport as the object already holds it.
					String transport = readChildStringAttribute(elemSip, "transports", "type", null);
					if (!TextUtils.isEmpty(transport)) {
						if (transport.equals("udp")) {
							data.setSipTransport("udp");
						} else if (transport.equals("tcp")) {
							data.setSipTransport("tcp");
						}
					}
				}

				// xmpp
				NodeList xmppList = elemProtocols.getElementsByTagName("xmpp");
				if (xmppList != null && xmppList.getLength() > 0) {
					Element elemXmpp = (Element) xmppList.item(0);
					// Username and password are each set only when their element exists below the
					// first credentials element. Otherwise the XMPP credentials are left
					// untouched.
					NodeList credentialsList = elemXmpp
							.getElementsByTagName("credentials");
					if (credentialsList != null && credentialsList.getLength() > 0) {
						Element elemCredentials = (Element) credentialsList.item(0);
						NodeList usernameList = elemCredentials.getElementsByTagName("username");
						if (usernameList != null && usernameList.getLength() > 0) {
							data.setXmppUsername(usernameList.item(0).getTextContent());
						}
						NodeList passwordList = elemCredentials.getElementsByTagName("password");
						if (passwordList != null && passwordList.getLength() > 0) {
							data.setXmppPassword(passwordList.item(0).getTextContent());
						}
					}

					NodeList domainList = elemXmpp.getElementsByTagName("domain");
					if (domainList != null && domainList.getLength() > 0) {
						data.setXmppDomain(domainList.item(0).getTextContent());
						// Both flags are read from attributes of the domain element, with SRV on
						// and SSL-verification use off by default. Neither flag is written when
						// there is no domain element.
						data.setXmppSrvEnabled(readBooleanAttribute(domainList.item(0), "srv-enabled", true));
						data.setXmppDomainForSslVerification(readBooleanAttribute(domainList.item(0), "use-for-ssl-verification",false));
					}

					NodeList securityClassificationList = elemXmpp
							.getElementsByTagName("security-classification");
					if (securityClassificationList != null
							&& securityClassificationList.getLength() > 0) {
						data.setXmppSecurityClassificationEnabled(readBooleanAttribute(securityClassificationList.item(0), "enabled", false));
						data.setXmppSecurityClassification(securityClassificationList.item(0).getTextContent());
					}

					data.setChatRecordingEnabled(readChildBooleanAttribute(elemXmpp, "chat-recording", "enabled", false));
					
					NodeList sslList = elemXmpp.getElementsByTagName("ssl");
					if (sslList != null && sslList.getLength() > 0) {
						// SSL defaults to on and self-signed certificates to off. Both are written
						// only when an ssl element exists.
						data.setXmppSslEnabled(readBooleanAttribute(sslList.item(0), "enabled", true));
						data.setAllowSelfSignedCertificates(readBooleanAttribute(sslList.item(0), "allow-self-signed-certificates",false));
					}

					// readChildBooleanAttribute also returns the default when the element itself
					// is missing. SASL therefore stays on unless a sasl element explicitly says
					// false, and auto-subscribe stays off unless one says true.
					data.setSaslEnabled(readChildBooleanAttribute(elemXmpp, "sasl", "enabled", true));
					data.setAutoSubscribeEnabled(readChildBooleanAttribute(elemXmpp, "auto-subscribe", "enabled", false));

					NodeList keepAliveIntervalSecList = elemXmpp.getElementsByTagName("keep-alive-interval-sec");
					if (keepAliveIntervalSecList != null && keepAliveIntervalSecList.getLength() > 0) {
						String intervalStr = keepAliveIntervalSecList.item(0).getTextContent();
						if (!TextUtils.isEmpty(intervalStr)) {
							// An empty interval leaves the stored value alone, but non-numeric
							// text throws NumberFormatException.
							data.setKeepAliveInterval(Integer.parseInt(intervalStr));
						}
					}

					Context context = CallController.getInstance().getContext();
					StringBuilder resourceSb = new StringBuilder();
					// The resource is built as the fixed prefix, application name, version and
					// device kind in parentheses, then a random number. Because of the separator
					// here and the leading space below, two spaces appear before the device kind.
					// An example result is "bc-uc - Name (2.1  Android Mobile) 549999999".
					resourceSb.append("bc-uc - ");
					resourceSb.append(CallController.getInstance().getApplicationName());
					resourceSb.append(" (");
					resourceSb.append(AppInfo.getVersionName(context));
					resourceSb.append(" ");

					if (CallController.getInstance().isTablet()) {
						resourceSb.append(" Android Tablet");
					} else {
						resourceSb.append(" Android Mobile");
					}
					resourceSb.append(")");
					// A truncated fraction of 899999999 is added to 100000000, so the number
					// always has nine digits and ranges from 100000000 to 999999998. For example,
					// nextDouble 0.5 gives 100000000 + 449999999 = 549999999. A new value is drawn
					// on every parse.
					long uniqueResourcePart = 100000000
							+ (long) (new SecureRandom().nextDouble() * 899999999.0D);
					resourceSb.append(" ").append(uniqueResourcePart);
					
					data.setXmppResource(resourceSb.toString());
				}

				// xsi
				NodeList xsiList = elemProtocols.getElementsByTagName("xsi");
				if (xsiList != null && xsiList.getLength() > 0) {
					Element elemXsi = (Element) xsiList.item(0);
					NodeList rootList = elemXsi.getElementsByTagName("root");
					if (rootList != null && rootList.getLength() > 0) {
						// The XSI root comes from the first root element anywhere below xsi, which
						// is searched before the paths block. A root child inside paths is read
						// separately below.
						data.setXsiRoot(rootList.item(0).getTextContent());
					}
					NodeList configpathsList = elemXsi.getElementsByTagName("paths");
					if (configpathsList != null && configpathsList.getLength() > 0) {
						// A missing or empty path child leaves that stored path unchanged instead
						// of writing null or an empty string.
						String pathElement = null;
						pathElement = readChildText(configpathsList.item(0),
								"root");
						if (!TextUtils.isEmpty(pathElement)) {
							data.setXsiRootPath(pathElement);
						}
						pathElement = readChildText(configpathsList.item(0),
								"actions");
						if (!TextUtils.isEmpty(pathElement)) {
							data.setXsiActionsPath(pathElement);
						}
						pathElement = readChildText(configpathsList.item(0),
								"events");
						if (!TextUtils.isEmpty(pathElement)) {
							data.setXsiEventsPath(pathElement);
						}
					}
					NodeList eventchannelList = elemXsi
							.getElementsByTagName("event-channel");
					if (eventchannelList != null && eventchannelList.getLength() > 0) {
						String heartbeatStr = readChildText(eventchannelList.item(0),
								"heartbeat");
						if (!TextUtils.isEmpty(heartbeatStr)) {
							// An empty heartbeat leaves the stored value alone, but non-numeric
							// text throws NumberFormatException.
							data.setEventChannelHeartbeat(Integer.parseInt(heartbeatStr));
						}
					}
				}

				// voice-mail
				NodeList voicemailList = elemProtocols.getElementsByTagName("voice-mail");
				if (voicemailList != null && voicemailList.getLength() > 0) {
					Element elemVoicemail = (Element) voicemailList.item(0);
					NodeList centreNumberList = elemVoicemail
							.getElementsByTagName("center-number");
					if (centreNumberList != null && centreNumberList.getLength() > 0) {
						// Only the first center-number element below voice-mail is used. Its text
						// is stored as is, untrimmed.
						data.setVoicemailCenterNumber(centreNumberList.item(0).getTextContent());
					}
				}

				// ums-http
				NodeList umsHttpList = elemProtocols.getElementsByTagName("ums-http");
				if (umsHttpList != null && umsHttpList.getLength() > 0) {
					Node umsHttpNode = umsHttpList.item(0);
					if(umsHttpNode != null){
						// Missing UMS names and addresses become empty strings rather than null.
						// SSL defaults to on, and the peer verify name is read from the same ssl
						// element.
						data.setUmsSrvName(readChildStringAttribute(umsHttpNode, "srv", "name", ""));
						data.setUmsDomainAddress(readChildStringAttribute(umsHttpNode, "domain", "address", ""));
						data.setUmsSslEnabled(readChildBooleanAttribute(umsHttpNode, "ssl", "enabled", true));
						data.setUmsPeerVerifyName(readChildStringAttribute(umsHttpNode, "ssl", "peer-verify-name", ""));
					}
				}

				// Set last and only on this branch, so the name read above reaches the result only
				// when a protocols element was present.
				data.setConfigName(configName);
			}
		}

		// services
		if (data != null) {
			// Service flags are parsed into the same object, after protocols. Some of them, such
			// as the device type lookup, depend on what data already holds at this point.
			nodeList = doc.getElementsByTagName("services");
			if (nodeList != null && nodeList.getLength() > 0) {
				Node node = nodeList.item(0);
				if (node instanceof Element) {
					Element elemServices = (Element) node;
					parseServices(elemServices, data);

				}
			}
		}

		// settings
		if (data != null) {
			// Settings are read last. Every value here either has a default or is skipped when
			// empty.
			nodeList = doc.getElementsByTagName("settings");
			if (nodeList != null && nodeList.getLength() > 0) {
				Node node = nodeList.item(0);
				if (node instanceof Element) {

					Element elemSettings = (Element) node;
					// Welcome dialog defaults to off and the external link URL to an empty string
					// when the element or attribute is missing.
					data.setShowWelcomeDialog(readChildBooleanAttribute(elemSettings, "show-welcome-dialog", "enabled", false));
					data.setExternalLinkUrl(readChildStringAttribute(elemSettings, "external-link", "url", ""));
					NodeList loginInformationalDialog = elemSettings.getElementsByTagName("login-informational-dialog");
					if (loginInformationalDialog != null && loginInformationalDialog.getLength() != 0){
						Node dialogNode = loginInformationalDialog.item(0);
						// Both dialog flags are read only when the element has at least one
						// attribute. A bare element leaves them as the object already holds them.
						if (dialogNode != null && dialogNode.getAttributes() != null && dialogNode.getAttributes().getLength() > 0){
							data.setLoginInfoDialogEnabled(readBooleanAttribute(dialogNode, "enabled", false));
							data.setLoginInfoDialogRecurring(readBooleanAttribute(dialogNode, "recurring", false));
						}				
					}
					
					NodeList tabsList = elemSettings.getElementsByTagName("tabs");
					if (tabsList != null && tabsList.getLength() != 0) {
						Node tabsNode = tabsList.item(0);
						if (tabsNode != null) {
							// An empty or missing selected-tab attribute keeps the current
							// selected tab.
							String selectedTab = readStringAttribute(tabsNode, "selected-tab", null);
							if (!TextUtils.isEmpty(selectedTab)) {
								data.setSelectedTab(selectedTab);
							}
							
							// Tab objects are built only when reordering-enabled parses as true.
							// Otherwise setTabs is never called from here.
							boolean isDefaultOrder = readBooleanAttribute(tabsNode, "reordering-enabled", false);
							if(isDefaultOrder){
								ArrayList<ConfigTab> sortedTabs = new ArrayList<ConfigTab>();
								
								NodeList contactsTabList = ((Element) tabsNode)
										.getElementsByTagName("contacts-tab");
								if (contactsTabList != null
										&& contactsTabList.getLength() != 0) {
									// Each tab element gets a fixed internal name. The contacts
									// tab also supplies an optional default subtab.
									ConfigTab contactsTab = new ConfigTab("contacts");
									Node tabNode = contactsTabList.item(0);
									parseTab(contactsTab, tabNode);

									String defaultSubTab = readStringAttribute(tabNode, "default-subtab", null);
									if (!TextUtils.isEmpty(defaultSubTab)) {
										data.setContactsDefaultSubtab(defaultSubTab);
									}
									sortedTabs.add(contactsTab);
								}
								
								NodeList callsTabList = ((Element) tabsNode)
										.getElementsByTagName("call-tab");
								if (callsTabList != null
										&& callsTabList.getLength() != 0) {
									ConfigTab callsTab = new ConfigTab("call");
									Node tabNode = callsTabList.item(0);
									parseTab(callsTab, tabNode);
									sortedTabs.add(callsTab);
								}
								NodeList imTabList = ((Element) tabsNode)
										.getElementsByTagName("im-tab");
								if (imTabList != null
										&& imTabList.getLength() != 0) {
									ConfigTab imTab = new ConfigTab("im");
									Node tabNode = imTabList.item(0);
									parseTab(imTab, tabNode);
									sortedTabs.add(imTab);
								}
								NodeList historyTabList = ((Element) tabsNode)
										.getElementsByTagName("history-tab");
								if (historyTabList != null
										&& historyTabList.getLength() != 0) {
									ConfigTab historyTab = new ConfigTab("history");
									Node tabNode = historyTabList.item(0);
									parseTab(historyTab, tabNode);
									sortedTabs.add(historyTab);
								}
								NodeList roomsTabList = ((Element) tabsNode)
										.getElementsByTagName("myroom-tab");
								if (roomsTabList != null
										&& roomsTabList.getLength() != 0) {
									ConfigTab roomsTab = new ConfigTab("rooms");
									Node tabNode = roomsTabList.item(0);
									parseTab(roomsTab, tabNode);
									sortedTabs.add(roomsTab);
								}
								
								// tabs are only reordered when all five are configured
								if(sortedTabs.size() == 5){
									// The tabs are ordered by ConfigTab's own compareTo. With four
									// tab elements or fewer, nothing is stored and the sorted list
									// is dropped.
									Collections.sort(sortedTabs);
									data.setTabs(sortedTabs);
								}
							}
						}
					}
				}
			}
		}

		return data;
	}
	
	/**
	 * Sets the tab position from the position attribute. A missing, empty or non-integer value
	 * such as "first" leaves the position the tab was constructed with.
	 */
	private static void parseTab(ConfigTab tab, Node tabNode) {
		String tabPos = readStringAttribute(tabNode, "position", null);
		if (!TextUtils.isEmpty(tabPos)) {
			try { tab.setPosition(Integer.parseInt(tabPos)); } catch (Exception ignore) {}
		}
	}

	/**
	 * Fills data from the services element. Everything from the calls settings through webcollab
	 * sits inside the calls block, so without a calls element only call history, call center
	 * agent, chat, presence and rooms are set. Each lookup searches all descendants of services,
	 * so names such as xsi or chat match the first such element anywhere below it.
	 */
	private static void parseServices(Element elemServices, UcConfiguration data) {
		// call-history
		NodeList callLogsList = elemServices.getElementsByTagName("call-history");
		if (callLogsList != null && callLogsList.getLength() != 0) {
			Node tagNode = callLogsList.item(0);
			// Call history settings are read only when the element carries at least one attribute.
			// With only enhanced given, enabled falls back to true.
			if (tagNode != null && tagNode.getAttributes() != null && tagNode.getAttributes().getLength() > 0) {
				data.setCallHistoryEnabled(readBooleanAttribute(tagNode, "enabled", true));
				data.setEnhancedCallHistory(readBooleanAttribute(tagNode, "enhanced", false));
				
				data.setAddToBuddiesEnabled(readChildBooleanAttribute(tagNode,
						"add-to-buddies", "enabled", false));
			}
		}

		// call-center-agent
		NodeList callCenterAgentList = elemServices.getElementsByTagName("call-center-agent");
		if (callCenterAgentList != null && callCenterAgentList.getLength() > 0) {
			// The agent flag is written whenever the element exists, defaulting to false when the
			// attribute is missing.
			data.setCallCenterAgentEnabled(readBooleanAttribute(callCenterAgentList.item(0), "enabled", false));
		}

		// chat
		NodeList chatList = elemServices.getElementsByTagName("chat");
		if (chatList != null && chatList.getLength() != 0) {
			Node tagNode = chatList.item(0);
			// Chat attributes are read only when the element has some. The chat type keeps its
			// current value when the type attribute is empty.
			if (tagNode.getAttributes() != null && tagNode.getAttributes().getLength() > 0) {
				data.setChatEnabled(readBooleanAttribute(tagNode, "enabled", true));
				String typeStr = readStringAttribute(tagNode, "type", null);
				if (!TextUtils.isEmpty(typeStr)) {
					data.setChatType(typeStr);
				}
			}
			NodeList isComposingList = elemServices.getElementsByTagName("is-composing");
			if (isComposingList != null && isComposingList.getLength() != 0) {
				Node isComposingNode = isComposingList.item(0);
				// is-composing is searched across all of services. The flag comes from the enabled
				// attribute of its first chat descendant.
				data.setChatComposingEnabled(readChildBooleanAttribute(isComposingNode, "chat", "enabled", false));
			}

			try {
				String retentionDaysStr = readChildText(tagNode, "message-retention-time-days");
				// Defaults to 7 days and is clamped to the range 1 to 4000. For example, "0"
				// becomes 1, "-5" becomes 1, "5000" becomes 4000 and a missing element gives 7.
				int archivingDays = 7;
				if (!TextUtils.isEmpty(retentionDaysStr)) {
					archivingDays = Integer.parseInt(retentionDaysStr);
				}
				if (archivingDays <= 0) {
					archivingDays = 1;
				} else if (archivingDays > 4000) {
					archivingDays = 4000;
				}
				data.setMessageRetentionDays(archivingDays);
			} catch (Exception ex) {
				// Non-numeric retention text such as "week" falls back to 7 days instead of
				// failing the whole parse.
				data.setMessageRetentionDays(7);
			}
		}

		// presence
		NodeList presenceList = elemServices.getElementsByTagName("presence");
		if (presenceList != null && presenceList.getLength() != 0) {
			Node presenceNode = presenceList.item(0);
			// Both presence flags default to off when their child element or attribute is missing.
			data.setPresenceRulesEnabled(readChildBooleanAttribute(presenceNode, "presence-rules", "enabled", false));
			data.setServerPresenceAggregation(readChildBooleanAttribute(presenceNode, "server-presence-aggregation", "enabled", false));
		}

		// rooms
		NodeList roomsList = elemServices.getElementsByTagName("rooms");
		if (roomsList != null && roomsList.getLength() != 0) {
			Node tagNode = roomsList.item(0);
			// Rooms default to enabled. A non-numeric default-room-history-size throws
			// NumberFormatException.
			data.setRoomsEnabled(readBooleanAttribute(tagNode, "enabled", true));
			NodeList historyList = ((Element) tagNode)
					.getElementsByTagName("default-room-history-size");
			if (historyList != null && historyList.getLength() > 0) {
				Node historyNode = historyList.item(0);
				if (historyNode != null) {
					String historyMaxDefaultStr = historyNode
							.getTextContent();
					if (!TextUtils.isEmpty(historyMaxDefaultStr)) {
						data.setRoomHistorySize(Integer.parseInt(historyMaxDefaultStr));
					}
				}
			}
			NodeList myroomList = ((Element) tagNode)
					.getElementsByTagName("myroom");
			if (myroomList != null && myroomList.getLength() > 0) {
				Node myroomNode = myroomList.item(0);
				data.setMyRoomEnabled(readBooleanAttribute(myroomNode, "enabled", true));
				NodeList guestclientsupportList = ((Element) myroomNode)
						.getElementsByTagName("guest-client-support");
				if (guestclientsupportList != null
						&& guestclientsupportList.getLength() > 0) {
					Node guestclientsupportNode = guestclientsupportList
							.item(0);
					data.setGuestClientEnabled(readBooleanAttribute(guestclientsupportNode, "enabled", false));
					NodeList guestClientDomainList = ((Element) guestclientsupportNode)
							.getElementsByTagName("guest-client-domain");
					if (guestClientDomainList != null
							&& guestClientDomainList.getLength() > 0) {
						String guestClientDomain = guestClientDomainList
								.item(0).getTextContent();
						if (!TextUtils.isEmpty(guestClientDomain)) {
							data.setGuestClientDomain(guestClientDomain);
						}
					}

					// The guest URL is read only after the enabled flag is written just above. A
					// guest-client-url is ignored while guest support is disabled.
					if (data.isGuestClientEnabled()) {
						NodeList guestClientURLList = ((Element) guestclientsupportNode)
								.getElementsByTagName("guest-client-url");
						if (guestClientURLList != null
								&& guestClientURLList.getLength() > 0) {
							String guestClientUrl = guestClientURLList
									.item(0).getTextContent();
							if (!TextUtils.isEmpty(guestClientUrl)) {
								data.setGuestClientUrl(guestClientUrl);
							}
						}
					}
				}
			}
			NodeList projectroomsList = ((Element) tagNode).getElementsByTagName("projectrooms");
			if (projectroomsList != null && projectroomsList.getLength() > 0) {
				Node projectroomsNode = projectroomsList.item(0);
				data.setProjectRoomsEnabled(readBooleanAttribute(projectroomsNode, "enabled", false));
				// Project rooms default to disabled, while creation defaults to allowed.
				data.setProjectRoomsCreate(readBooleanAttribute(projectroomsNode, "create", true));
			}
			NodeList conferencebridgeList = ((Element) tagNode).getElementsByTagName("conference-bridge");
			if (conferencebridgeList != null && conferencebridgeList.getLength() > 0) {
				Node conferencebridgeNode = conferencebridgeList.item(0);
				// Bridge settings are read only when the element has attributes. Each string
				// attribute that is missing or empty keeps its current value.
				if (conferencebridgeNode != null
						&& conferencebridgeNode.getAttributes() != null
						&& conferencebridgeNode.getAttributes()
								.getLength() > 0) {
					data.setConferenceBridgeAutodetect(readBooleanAttribute(conferencebridgeNode, "autodetect", false));
					String bridgeMedia = readStringAttribute(conferencebridgeNode, "media", null);
					if (!TextUtils.isEmpty(bridgeMedia)) {
						data.setConferenceBridgeMedia(bridgeMedia);
					}
					String bridgeType = readStringAttribute(conferencebridgeNode, "type", null);
					if (!TextUtils.isEmpty(bridgeType)) {
						data.setConferenceBridgeType(bridgeType);

					}
					String bridgeTitle = readStringAttribute(conferencebridgeNode, "title", null);
					if (!TextUtils.isEmpty(bridgeTitle)) {
						data.setConferenceBridgeTitle(bridgeTitle);
					}

					String bridgeAddress = readStringAttribute(conferencebridgeNode, "default-bridge", null);
					if (!TextUtils.isEmpty(bridgeAddress)) {
						data.setDefaultConferenceBridge(bridgeAddress);
					}
				}
			}
		}

		NodeList callsList = elemServices.getElementsByTagName("calls");
		
		if (callsList != null && callsList.getLength() != 0) {
			Node callsNode = callsList.item(0);
			// VoIP mode defaults to off, and cellular data VoIP state defaults to always-on.
			data.setVoipModeEnabled(readChildBooleanAttribute(callsNode, "voip-mode", "enabled", false));
			
			data.setCellularDataVoipState(readChildStringAttribute(callsNode, "cellular-data-voip-calls", "state", "always-on"));
			
			// Both reject-with-xsi attributes come from the first reject-with-xsi element below
			// calls.
			data.setRejectWithXsiMode(readChildStringAttribute(callsNode, "reject-with-xsi", "mode", "decline_false"));
			
			String declineReason = readChildStringAttribute(callsNode, "reject-with-xsi", "declineReason", "busy");
			
			// The busy decline reason is cleared only when the attribute holds something other
			// than busy. A missing attribute defaults to busy and so changes nothing.
			if (!"busy".equals(declineReason)) {
				data.clearBusyDeclineReason();
			}

			NodeList extendedCallControl = ((Element) callsNode).getElementsByTagName("extended-call-control");
			if (extendedCallControl != null && extendedCallControl.getLength() > 0) {
				Node ecsNode = extendedCallControl.item(0);
				if (ecsNode != null && ecsNode.getAttributes() != null && ecsNode.getAttributes().getLength() > 0) {
					// Extended call control flags are written only when the element has
					// attributes, with control on and the separate window off by default.
					data.setExtendedCallControlEnabled(readBooleanAttribute(ecsNode, "enabled", true));
					data.setCallControlWindowEnabled(readBooleanAttribute(ecsNode, "call-control-window", false));
				}
			}
			
			NodeList videoList = ((Element) callsNode).getElementsByTagName("video");
            
            if(videoList != null && videoList.getLength() > 0){
            	Node videoNode = videoList.item(0);
            	
            	if(videoNode != null){
            		if (videoNode.getAttributes() != null && videoNode.getAttributes().getLength() > 0) {
            			data.setVideoEnabled(readBooleanAttribute(videoNode, "enabled", true));
            		}
            		// parseCodecList returns null when the element has no codec children, and then
            		// the stored list is left alone. If every codec is filtered out, the list is
            		// empty but non-null and still replaces the stored one.
            		ArrayList<String> videoCodesArray = parseCodecList(videoNode);
            		if (videoCodesArray != null) {
            			data.setVideoCodecs(videoCodesArray);
            		}
            	}
            }
            NodeList audioList = ((Element) callsNode).getElementsByTagName("audio");
            
            if(audioList != null && audioList.getLength() > 0){
            	Node audioNode = audioList.item(0);
            	
            	if(audioNode != null){
            		if (audioNode.getAttributes() != null && audioNode.getAttributes().getLength() > 0) {
            			data.setAudioEnabled(readBooleanAttribute(audioNode, "enabled", true));
            		}
            		ArrayList<String> audioCodesArray = parseCodecList(audioNode);
            		if (audioCodesArray != null) {
            			data.setAudioCodecs(audioCodesArray);
            		}
            	}
            }
			
			data.setCallPullEnabled(readChildBooleanAttribute(callsNode, "call-pull", "enabled", true));
			
			// Looked up across all of services, not only below calls, defaulting to enabled.
			data.setCircuitSwitchedCallsEnabled(readChildBooleanAttribute(elemServices, "calls-circuit-switched", "enabled", true));
			
			NodeList deploymentTypeList = elemServices.getElementsByTagName("deployment");
            if(deploymentTypeList != null && deploymentTypeList.getLength() > 0){
            	Node deploymentNode = deploymentTypeList.item(0);
            	
            	if(deploymentNode != null){
            		// Deployment type defaults to ott when the attribute is missing or empty.
            		String deploymentType = readStringAttribute(deploymentNode, "type", "ott");
            		data.setDeploymentType(deploymentType);
            		
            		// Device types are read only when data already reports XSI enabled at this
            		// point. A missing child stores null.
            		if (data.isXsiEnabled()) {
            			data.setIncomingCallsDeviceType(readChildText(deploymentNode, "deviceTypeIncomingCalls"));
            			data.setOutgoingCallsDeviceType(readChildText(deploymentNode, "deviceTypeOutgoingCalls"));
            		}
            	}
            }
            
            
            // Numbers are collected from emergency-number elements anywhere below services, and
            // later from element children of numbers. Duplicates are kept, and the order is
            // document order with the first group ahead of the second.
            ArrayList<String> addedEmergencyNumbersArray = new ArrayList<String>();
			NodeList emergencyNumberList = elemServices
					.getElementsByTagName("emergency-number");
            if(emergencyNumberList != null && emergencyNumberList.getLength() > 0){
        		for(int i = 0; i < emergencyNumberList.getLength(); i++){
    				Node emergencyNumberNode = emergencyNumberList.item(i);
    				String emergencyNumber = emergencyNumberNode.getTextContent();
    				if (!TextUtils.isEmpty(emergencyNumber)) {
    					addedEmergencyNumbersArray.add(emergencyNumber);
    				}
            	}
            }
            
            boolean isUpdateEmergencyLocationEnabled = false;
            NodeList emergencyDialingList = elemServices
                    .getElementsByTagName("emergency-dialing");
            if(emergencyDialingList != null && emergencyDialingList.getLength() > 0){
            	Node emergencyDialingParentNode = emergencyDialingList.item(0);
            	// Any child node passes this check, including whitespace text. So
            	// emergency-dialing written with line breaks inside counts as non-empty.
            	NodeList emergencyDialingChilds = emergencyDialingParentNode.getChildNodes();
            	if(emergencyDialingChilds != null && emergencyDialingChilds.getLength() > 0){
            		NodeList updateEmLocList = elemServices
                            .getElementsByTagName("update-emergency-location");
            		if(updateEmLocList != null && updateEmLocList.getLength() > 0){
            			Node emLocNode = updateEmLocList.item(0);
            			
            			
            			// Kept in a local because the non-phones block below runs only when
            			// location updates are off.
            			isUpdateEmergencyLocationEnabled = readBooleanAttribute(emLocNode, "enabled", false);
            			
            			data.setUpdateEmergencyLocationEnabled(isUpdateEmergencyLocationEnabled);
            			
            			if (isUpdateEmergencyLocationEnabled) {
            				NodeList emUrlVerTimeoList = ((Element)emLocNode).getElementsByTagName("url");
                            if(emUrlVerTimeoList != null && emUrlVerTimeoList.getLength() > 0){
                            	Node urlNode = emUrlVerTimeoList.item(0);
                            	// A missing or empty verification-timeout attribute gives "900".
                            	// Non-numeric text throws NumberFormatException.
                            	int locationUpdateVerificationTimeout = 
                                        Integer.parseInt(readStringAttribute(urlNode, "verification-timeout", "900"));
                            	
                            	data.setLocationVerificationTimeout(locationUpdateVerificationTimeout);
                            	
                            	boolean basicAuthEnabled = readBooleanAttribute(urlNode, "use-basic-auth", false);
                            	
                            	data.setLocationUpdateBasicAuth(basicAuthEnabled);
                            	
                                // The update URL is the url element's full text content,
                                // untrimmed.
                                String updateUrl = urlNode.getTextContent();

                                data.setLocationUpdateUrl(updateUrl);
                            }
                            
                            NodeList sendUpdateLocAtLoginList = 
                            		((Element)emLocNode).getElementsByTagName("update-location-at-login");
                            if(sendUpdateLocAtLoginList != null && sendUpdateLocAtLoginList.getLength() > 0){
                            	Node locAtLoginTag = sendUpdateLocAtLoginList.item(0);
                            	data.setUpdateLocationAtLoginEnabled(readBooleanAttribute(locAtLoginTag, "enabled", false));
                            	data.setUpdateLocationAtLoginRequired(readBooleanAttribute(locAtLoginTag, "required", false));
                            	
                            	// Recurring defaults to always when the attribute is missing or
                            	// empty.
                            	String recurring = readStringAttribute(locAtLoginTag, "recurring", "always");
                            	
                            	data.setUpdateLocationAtLoginRecurring(recurring);
                            }
                            
                            data.setUpdateLocationAtWillEnabled(readChildBooleanAttribute(emLocNode, "update-location-at-will", "enabled", false));
            			}
            		}
            		
            		// Read only when emergency-dialing has child nodes. Null is stored when the
            		// dial-sequence element or its mode attribute is missing.
            		String dialSequenceMode = readChildStringAttribute(elemServices, "dial-sequence", "mode", null);
					
					data.setDialSequenceMode(dialSequenceMode);
					

            		// Warning dialog and dialing behavior are considered only when location
            		// updates are off and non-phones has child nodes. Empty text leaves each value
            		// unchanged.
            		if(!isUpdateEmergencyLocationEnabled){
            			NodeList nonPhonesList = elemServices
            					.getElementsByTagName("non-phones");
            			
            			if (nonPhonesList != null && nonPhonesList.getLength() > 0){
                    		NodeList nonPhonesChilds = nonPhonesList.item(0).getChildNodes();
                    		if (nonPhonesChilds != null && nonPhonesChilds.getLength() > 0){
                		    	NodeList warningDialogList = elemServices
                						.getElementsByTagName("show-warning-dialog");
                		    	if(warningDialogList != null && warningDialogList.getLength() > 0){
                		    		String showWarningDialogStr = warningDialogList.item(0).getTextContent();

                					if (!TextUtils.isEmpty((showWarningDialogStr))) {
                    					data.setShowWarningDialog(showWarningDialogStr);
                    				}
                    				
                		    	}
                				NodeList behaviorList = elemServices
                						.getElementsByTagName("dialing-behavior");
                				if (behaviorList != null && behaviorList.getLength() > 0){
                        		String behaviorStr = behaviorList.item(0).getTextContent();
                        		
                        		if(!TextUtils.isEmpty(behaviorStr)){
                        			data.setDialingBehavior(behaviorStr);
                        		}
                        		
                        		}
                    		}
            			}
            		}
            		
            		
	            	NodeList numbersList = elemServices.getElementsByTagName("numbers");
	            	if(numbersList != null && numbersList.getLength() > 0){
	            		Node numbersNode = numbersList.item(0);
	            		// Checking device emergency numbers defaults to on when the attribute is
	            		// missing.
	            		data.setCheckDeviceEmergencyNumbers(readBooleanAttribute(numbersNode, "check-device-emergency-numbers", true));
	            		NodeList numberList = numbersNode.getChildNodes();
	            		if(numberList != null && numberList.getLength() > 0){
	            			for(int i = 0; i < numberList.getLength(); i++){
	            				Node numberNode = numberList.item(i);
	            				// Only element children contribute, so whitespace text between
	            				// number elements is skipped.
	            				if (numberNode instanceof Element) {
									String emergencyNumber = numberNode.getTextContent();
									if (!TextUtils.isEmpty(emergencyNumber)) {
										addedEmergencyNumbersArray.add(emergencyNumber);
									}
								}
	            			}
	            		}
	            	}
	            	
            	}
            }
			// Stored only when at least one number was found. A config without numbers leaves the
			// existing emergency list in place.
			if(!addedEmergencyNumbersArray.isEmpty()){
				data.setEmergencyNumbers(addedEmergencyNumbersArray);
			}
			
			NodeList transferCallList = ((Element) callsNode).getElementsByTagName("transfer-call");
			if (transferCallList != null && transferCallList.getLength() > 0) {
				Node transferNode = transferCallList.item(0);
				if (transferNode != null) {
					// Transfer defaults to enabled and XSI transfer to disabled. An empty type
					// attribute keeps the current transfer type.
					data.setTransferCallEnabled(readBooleanAttribute(transferNode, "enabled", true));
					data.setXsiTransferEnabled(readBooleanAttribute(transferNode, "xsi-enabled", false));
					String transferType = readStringAttribute(transferNode, "type", null);
					if (!TextUtils.isEmpty(transferType)) {
						data.setTransferType(transferType);
					}
				}
			}
			
			data.setTransferToCircuitSwitchEnabled(readChildBooleanAttribute(callsNode, "transfer-to-circuit-switch", "enabled", false));
			
			data.setCallParkEnabled(readChildBooleanAttribute(callsNode, "call-park", "enabled", false));
			
			// These flags are read from anywhere below services, not only below calls. Each falls
			// back to its default when the element is missing.
			data.setSecurityClassificationEnabled(readChildBooleanAttribute(elemServices, "security-classification", "enabled", false));
			
			data.setRecordEnabled(readChildBooleanAttribute(elemServices, "record", "enabled", false));
			
			data.setPushNotificationsForCalls(readChildBooleanAttribute(elemServices, "push-notifications-for-calls", "enabled", false));
			
			data.setPushNotificationsForChat(readChildBooleanAttribute(elemServices, "push-notifications-for-chat", "enabled", false));
			
			// Message waiting indication defaults to on when no mwi element or attribute is
			// present.
			data.setMwiEnabled(readChildBooleanAttribute(elemServices, "mwi", "enabled", true));
			
			NodeList conferenceList = ((Element) callsNode).getElementsByTagName("conference");
			
			if(conferenceList != null && conferenceList.getLength() > 0){
				Node conferenceNode = conferenceList.item(0);
				
				if(conferenceNode.getAttributes() != null && conferenceNode.getAttributes().getLength() > 0){
					// The XSI conference flag is written whenever the element has attributes. The
					// service URI is read only when conferencing is enabled.
					boolean supportsConferenceCall = readBooleanAttribute(conferenceNode, "enabled", true);
					boolean supportsXsiConferences = readBooleanAttribute(conferenceNode, "xsi-enabled", false);
					
					data.setXsiConferenceEnabled(supportsXsiConferences);
					
					if(supportsConferenceCall){
						NodeList conferenceServiceUriList = ((Element) conferenceNode).getElementsByTagName("service-uri");
						if(conferenceServiceUriList != null && conferenceServiceUriList.getLength() > 0){
							Node conferenceServiceUriNode = conferenceServiceUriList.item(0);
							if(conferenceServiceUriNode != null){
								String conferenceServiceUriStr = conferenceServiceUriNode.getTextContent();
								// The URI is the element's text content, stored even when empty.
								data.setConferenceServiceUri(conferenceServiceUriStr);
							}
						}
					}
				}
			}

			NodeList service_settingsList = elemServices.getElementsByTagName("service-settings");
			if (service_settingsList != null && service_settingsList.getLength() > 0) {
				Element elemService_settings = (Element) service_settingsList.item(0);
				NodeList help_urlList = elemService_settings.getElementsByTagName("help-url");
				if (help_urlList != null && help_urlList.getLength() > 0) {
					String help_urlStr = help_urlList.item(0).getTextContent();
					if (!TextUtils.isEmpty(help_urlStr)) {
						// An empty help-url element leaves the current help URL unchanged.
						data.setHelpUrl(help_urlStr);
					}
				}
			}

			// contacts
			NodeList contactsList = elemServices.getElementsByTagName("contacts");
			if (contactsList != null && contactsList.getLength() != 0) {
				Node contactsNode = contactsList.item(0);
				// Contact card sync defaults to automatic, and each field visibility flag defaults
				// to off.
				data.setContactCardSyncFrom(readChildStringAttribute(contactsNode, "contact-card", "sync-from", "automatic"));

				// The timeout is kept as a string until it is converted to milliseconds below,
				// defaulting to "0". For example, "5" becomes 5 * 60 * 1000 = 300000.
				String vcardExpirationStr = readChildStringAttribute(contactsNode, "vcard-expiration", "timeout", "0");

				// Hiragana
				data.setHiraganaNamesEnabled(readChildBooleanAttribute(contactsNode, "hiragana-names", "enabled", false));

				// Show Title Field
				data.setTitleFieldEnabled(readChildBooleanAttribute(contactsNode, "title", "enabled", false));

				// Show Department Field
				data.setDepartmentFieldEnabled(readChildBooleanAttribute(contactsNode, "department", "enabled", false));

				// Show Group Id Field
				data.setGroupIdFieldEnabled(readChildBooleanAttribute(contactsNode, "group_id", "enabled", false));

				// timeout is given in minutes
				data.setVcardExpiration(Integer.parseInt(vcardExpirationStr) * 60L * 1000L);

				// directory search in contacts
				NodeList xsiList = elemServices.getElementsByTagName("xsi");
				// This is the first xsi element anywhere below services, which can belong to a
				// different section when that section comes first in the document.
				if (xsiList != null && xsiList.getLength() != 0) {
					Node xsiNode = xsiList.item(0);
					data.setXsiContactsEnabled(readBooleanAttribute(xsiNode, "enabled", false));
					
					NodeList searchSourcesList = elemServices.getElementsByTagName("search-sources");
					if (searchSourcesList != null && searchSourcesList.getLength() != 0) {
						Node searchSourcesNode = searchSourcesList.item(0);
						// Enterprise search defaults to on and the other three search sources to
						// off.
						data.setEnterpriseSearchEnabled(readChildBooleanAttribute(searchSourcesNode, "enterprise", "enabled", true));
						data.setEnterpriseCommonSearchEnabled(readChildBooleanAttribute(searchSourcesNode, "enterprise-common", "enabled", false));
						data.setPersonalSearchEnabled(readChildBooleanAttribute(searchSourcesNode, "personal", "enabled", false));
						data.setGroupCommonSearchEnabled(readChildBooleanAttribute(searchSourcesNode, "group-common", "enabled", false));
					}
					
					String deferPeriodStr = readChildText(xsiNode, "defer-period");
					if (!TextUtils.isEmpty(deferPeriodStr)) {
						// The defer period and minimum size are converted with an unguarded
						// Integer.parseInt. Empty text is skipped, but text with spaces throws
						// NumberFormatException.
						data.setDirectorySearchDeferPeriod(Integer.parseInt(deferPeriodStr));
					}
					String minSizeStr = readChildText(xsiNode, "min-size");
					if (!TextUtils.isEmpty(minSizeStr)) {
						data.setDirectorySearchMinSize(Integer.parseInt(minSizeStr));
					}
				}

				NodeList sortorderList = elemServices
						.getElementsByTagName("contacts-sort-order");
				if (sortorderList != null && sortorderList.getLength() != 0) {
					Node sortorderNode = sortorderList.item(0);

					data.setSortOrderVisible(readBooleanAttribute(sortorderNode, "visible", false));
					
					// Sort order, display name order and short names each default their visible
					// flag to off and their default to first, first and fullname.
					String sortStr = readStringAttribute(sortorderNode,
							"default", "first");
					
					data.setDefaultSortOrder(sortStr);
				}

				NodeList ncwnoList = elemServices
						.getElementsByTagName("contacts-display-name-order");
				if (ncwnoList != null && ncwnoList.getLength() != 0) {
					Node ncwnoNode = ncwnoList.item(0);
					
					data.setDisplayNameOrderVisible(readBooleanAttribute(ncwnoNode, "visible", false));
					
					String orderStr = readStringAttribute(ncwnoNode, "default", "first");
					
					data.setDefaultDisplayNameOrder(orderStr);
				}

				NodeList shortnameList = elemServices
						.getElementsByTagName("contacts-short-names");
				if (shortnameList != null && shortnameList.getLength() != 0) {
					Node shortnameNode = shortnameList.item(0);
					
					data.setShortNamesVisible(readBooleanAttribute(shortnameNode, "visible", false));
					
					String shortnameStr = readStringAttribute(shortnameNode,
							"default", "fullname");
					
					data.setDefaultShortNames(shortnameStr);
				}
			}
			
			// Supplementary services are read from the first xsi element below
			// supplementary-services. Without that element, none of these flags are written.
			NodeList supplementaryServicesList = elemServices.getElementsByTagName("supplementary-services");
			if (supplementaryServicesList != null && supplementaryServicesList.getLength() > 0) {
				Node supplementaryServicesNode = supplementaryServicesList.item(0);
				if (supplementaryServicesNode != null) {
					NodeList supplementaryServicesXsiList = ((Element) supplementaryServicesNode)
							.getElementsByTagName("xsi");
					if (supplementaryServicesXsiList != null && supplementaryServicesXsiList.getLength() > 0) {
						Node supplementaryServicesXsiNode = supplementaryServicesXsiList.item(0);
						NodeList broadWorksAnywhereList = ((Element) supplementaryServicesXsiNode)
								.getElementsByTagName("broadworks-anywhere");
						if (broadWorksAnywhereList != null && broadWorksAnywhereList.getLength() > 0) {
							Node broadWorksAnywhereListNode = broadWorksAnywhereList.item(0);
							if (broadWorksAnywhereListNode != null) {
								data.setBroadWorksAnywhereEnabled(readBooleanAttribute(broadWorksAnywhereListNode, "enabled", true));
								String defBAType = readStringAttribute(broadWorksAnywhereListNode, "type", null);
								if (!TextUtils.isEmpty(defBAType)) {
									// Mandatory becomes true only for type mandatory in any letter
									// case. Any other non-empty type writes false, and a missing
									// type leaves the value unchanged.
									data.setBroadWorksAnywhereMandatory(defBAType.equalsIgnoreCase("mandatory"));
								}

								data.setAnywhereDescriptionEnabled(readChildBooleanAttribute(broadWorksAnywhereListNode, "description", "enabled", true));
								
								data.setAnywhereCallControlEnabled(readChildBooleanAttribute(broadWorksAnywhereListNode, "call-control", "enabled", true));
								// Each of these options is read twice: once from the enabled
								// attribute of the child, and once from the child's text parsed as
								// a boolean. A missing child yields null text, which
								// Boolean.parseBoolean turns into false.
								data.setAnywhereCallControl(Boolean.parseBoolean(readChildText(broadWorksAnywhereListNode, "call-control")));
								
								data.setAnywhereDiversionInhibitorEnabled(readChildBooleanAttribute(broadWorksAnywhereListNode, "diversion-inhibitor", "enabled", true));
								data.setAnywhereDiversionInhibitor(Boolean.parseBoolean(readChildText(broadWorksAnywhereListNode, "diversion-inhibitor")));

								data.setAnywhereAnswerConfirmationEnabled(readChildBooleanAttribute(broadWorksAnywhereListNode, "answer-confirmation", "enabled", true));
								data.setAnywhereAnswerConfirmation(Boolean.parseBoolean(readChildText(broadWorksAnywhereListNode, "answer-confirmation")));
							}
						}
						
						NodeList broadWorksMobilityList = ((Element) supplementaryServicesXsiNode)
								.getElementsByTagName("broadworks-mobility");
						
						if (broadWorksMobilityList != null && broadWorksMobilityList.getLength() > 0) {
							Node broadworksMobilityNode = broadWorksMobilityList.item(0);
							if (broadworksMobilityNode != null) {
								data.setBroadWorksMobilityEnabled(readBooleanAttribute(broadworksMobilityNode, "enabled", true));
								
								data.setMobilityCallControlEnabled(readChildBooleanAttribute(broadworksMobilityNode, "call-control", "enabled", true));
								
								data.setMobilityDiversionInhibitorEnabled(readChildBooleanAttribute(broadworksMobilityNode, "diversion-inhibitor", "enabled", true));

								data.setMobilityAnswerConfirmationEnabled(readChildBooleanAttribute(broadworksMobilityNode, "answer-confirmation", "enabled", true));
								
								data.setMobilityGroupPagingCallsEnabled(readChildBooleanAttribute(broadworksMobilityNode, "group-paging-calls", "enabled", true));
								
								data.setMobilityClickToDialCallsEnabled(readChildBooleanAttribute(broadworksMobilityNode, "click-to-dial-calls", "enabled", true));
								
								data.setMobilityPhonesToRingEnabled(readChildBooleanAttribute(broadworksMobilityNode, "phones-to-ring", "enabled", true));
								
								data.setMobilityPersonaManagementEnabled(readChildBooleanAttribute(broadworksMobilityNode, "persona-management", "enabled", false));
							}
						}
						NodeList defaultCallTypeList = ((Element) supplementaryServicesXsiNode)
								.getElementsByTagName("default-call-type");
						if (defaultCallTypeList != null && defaultCallTypeList.getLength() > 0) {
							Node defaultCallTypeListNode = defaultCallTypeList.item(0);
							if (defaultCallTypeListNode != null) {
								data.setDefaultCallTypeEnabled(readBooleanAttribute(defaultCallTypeListNode, "enabled", true));

								String defCallType = readStringAttribute(defaultCallTypeListNode, "type", null);
								if (!TextUtils.isEmpty(defCallType)) {
									// The type name is mapped to an integer without regard to
									// case. For example, "Call-Back" gives 1 and "call-through"
									// gives 0. An unrecognised name such as "video" keeps 4, the
									// same as always-ask. The result goes to the CallSettings
									// instance, not to data.
									int defCalType = 4;
									if (defCallType.equalsIgnoreCase("mobile-call")) {
										defCalType = 2;
									} else if (defCallType.equalsIgnoreCase("call-back")) {
										defCalType = 1;
									} else if (defCallType.equalsIgnoreCase("sip-call")) {
										defCalType = 3;
									} else if (defCallType.equalsIgnoreCase("call-through")) {
										defCalType = 0;
									} else if (defCallType.equalsIgnoreCase("always-ask")) {
										defCalType = 4;
									}
									CallSettings.getInstance().setOutgoingCallOptionDefault(defCalType);
								}
								data.setMobileCallEnabled(readChildBooleanAttribute(defaultCallTypeListNode, "mobile-call", "enabled", true));
								data.setSipCallEnabled(readChildBooleanAttribute(defaultCallTypeListNode, "sip-call", "enabled", true));
								data.setCallBackEnabled(readChildBooleanAttribute(defaultCallTypeListNode, "call-back", "enabled", true));
								data.setCallThroughEnabled(readChildBooleanAttribute(defaultCallTypeListNode, "call-through", "enabled", true));
								data.setAlwaysAskEnabled(readChildBooleanAttribute(defaultCallTypeListNode, "always-ask", "enabled", true));
							}
						}
					}
					// Uses the same condition and the same first xsi element as the block above.
					// These forwarding, blocking and identity flags mostly default to enabled.
					if (supplementaryServicesXsiList != null && supplementaryServicesXsiList.getLength() > 0) {
						Node xsiNode = supplementaryServicesXsiList.item(0);
						
						data.setPreventPhoneNumberDuplication(readChildBooleanAttribute(xsiNode, "prevent-phone-number-duplication", "enabled", false));

						data.setRemoteOfficeEnabled(readChildBooleanAttribute(xsiNode, "remote-office", "enabled", true));
						
						data.setCallForwardingAlwaysEnabled(readChildBooleanAttribute(xsiNode, "call-forwarding-always", "enabled", true));
						data.setCallForwardingBusyEnabled(readChildBooleanAttribute(xsiNode, "call-forwarding-busy", "enabled", true));
						data.setCallForwardingNotReachableEnabled(readChildBooleanAttribute(xsiNode, "call-forwarding-not-reachable", "enabled", true));
						data.setCallForwardingNoAnswerEnabled(readChildBooleanAttribute(xsiNode, "call-forwarding-no-answer", "enabled", true));
						data.setCallingLineIdBlockingEnabled(readChildBooleanAttribute(xsiNode, "calling-line-id-delivery-blocking", "enabled", true));

						data.setDoNotDisturbEnabled(readChildBooleanAttribute(xsiNode, "do-not-disturb", "enabled", true));
						data.setSimultaneousRingEnabled(readChildBooleanAttribute(xsiNode, "simultaneous-ring-personal", "enabled", true));
						
						data.setConnectedLineIdPresentationEnabled(readChildBooleanAttribute(xsiNode, "connected-line-identification-presentation", "enabled", true));
						data.setConnectedLineIdRestrictionEnabled(readChildBooleanAttribute(xsiNode, "connected-line-identification-restriction", "enabled", true));

						// Call waiting and personal assistant default to off, unlike most other
						// flags in this block.
						data.setCallWaitingEnabled(readChildBooleanAttribute(xsiNode, "call-waiting", "enabled", false));
						data.setPersonalAssistantEnabled(readChildBooleanAttribute(xsiNode, "personal-assistant", "enabled", false));
						data.setMyTelephoneNumberEnabled(readChildBooleanAttribute(xsiNode, "my-telephone-number", "enabled", true));
					}
				}
			}
			
			NodeList testServicesList = elemServices
					.getElementsByTagName("test-services");
			if (testServicesList != null && testServicesList.getLength() > 0) {
				Node testServicesListListNode = testServicesList.item(0);
				if (testServicesListListNode != null) {
					// Test calls and test numbers are read only when test-services has enabled set
					// to true.
					if(readBooleanAttribute(testServicesListListNode, "enabled", false)){
						NodeList testCallList = ((Element) testServicesListListNode)
								.getElementsByTagName("test-calls");
						if(testCallList != null && testCallList.getLength() > 0){
							Node testCallListNode = testCallList.item(0);
							if(testCallListNode != null){
								data.setTestCallsEnabled(readBooleanAttribute(testCallListNode, "enabled", false));
								data.setTestCallsAddRemoveVideo(readBooleanAttribute(testCallListNode, "enable-add-remove-video", false));
							}
						}

						NodeList testNumbersList = ((Element) testServicesListListNode)
								.getElementsByTagName("test-number");
						if(testNumbersList != null && testNumbersList.getLength() > 0){
							for(int i = 0; i < testNumbersList.getLength(); i++){
								Node testNumberList = testNumbersList.item(i);
								String testLanguage = readStringAttribute(testNumberList, "language", null);
								String testNumber = readStringAttribute(testNumberList, "number", null);
								
								// A test number is added only when both its language and number
								// attributes are non-empty. Numbers are appended in document order
								// without removing duplicates.
								if(!TextUtils.isEmpty(testLanguage) && !TextUtils.isEmpty(testNumber)){
									TestNumber testNumberObj = new TestNumber(testNumber, testLanguage);
									data.addTestNumber(testNumberObj);
								}

							}
						}
					}
				}
			}
			
			NodeList dirIntegrationList = elemServices
					.getElementsByTagName("directory-integration");
			if (dirIntegrationList != null && dirIntegrationList.getLength() > 0) {
				Node dirIntegrationNode = dirIntegrationList.item(0);
				if (dirIntegrationNode != null) {

					// Directory integration and search both default to enabled.
					data.setDirectoryIntegrationEnabled(readBooleanAttribute(dirIntegrationNode, "enabled", true));
					data.setDirectorySearchEnabled(readBooleanAttribute(dirIntegrationNode, "search-enabled", true));
					
				}
			}
			
			NodeList webcollabList = elemServices
					.getElementsByTagName("webcollab");
			if (webcollabList != null && webcollabList.getLength() > 0) {
				Node webcollabNode = webcollabList.item(0);
				if (webcollabNode != null) {
					data.setWebCollabEnabled(readBooleanAttribute(webcollabNode, "enabled", false));					
					// Stores null when the uss-address attribute is missing or empty.
					data.setWebCollabUssAddress(readStringAttribute(webcollabNode, "uss-address", null));

				}
			}

		}
	}
	
	/**
	 * Finds the first descendant named nodeName at any depth below parent and reads attrName from
	 * it. Returns defVal when no such element exists. The parent must be an Element, or the cast
	 * fails.
	 */
	private static boolean readChildBooleanAttribute(Node parent, String nodeName, String attrName, boolean defVal) {
		NodeList nodeList = ((Element) parent).getElementsByTagName(nodeName);
		if (nodeList != null && nodeList.getLength() > 0) {
			Node node = nodeList.item(0);
			if (node != null) {
				return readBooleanAttribute(node, attrName, defVal);
			}
		}
		return defVal;
	}

	/**
	 * Empty or missing attributes give defVal. Otherwise Boolean.parseBoolean applies, so "TRUE"
	 * gives true, while "yes" or "1" gives false even when the default is true.
	 */
	private static boolean readBooleanAttribute(Node node, String attrName, boolean defVal) {
		boolean result = defVal;
		Node attr = node.getAttributes().getNamedItem(attrName);
		if (attr != null) {
			String attrVal = attr.getNodeValue();
			if (!TextUtils.isEmpty(attrVal)) {
				result = Boolean.parseBoolean(attrVal);
			}
		}
		return result;
	}

	/**
	 * Same descendant lookup as readChildBooleanAttribute. Returns defVal when the element is
	 * absent, or when its attribute is missing or empty.
	 */
	private static String readChildStringAttribute(Node parent, String nodeName, String attrName, String defVal) {
		NodeList nodeList = ((Element) parent).getElementsByTagName(nodeName);
		if (nodeList != null && nodeList.getLength() > 0) {
			Node node = nodeList.item(0);
			if (node != null) {
				return readStringAttribute(node, attrName, defVal);
			}
		}
		return defVal;
	}

	/**
	 * An attribute with an empty value is treated the same as a missing one, so callers never
	 * receive an empty string unless defVal is empty.
	 */
	private static String readStringAttribute(Node node, String attrName, String defVal) {
		Node attr = node.getAttributes().getNamedItem(attrName);
		if (attr != null) {
			String attrVal = attr.getNodeValue();
			if (!TextUtils.isEmpty(attrVal)) {
				return attrVal;
			}
		}
		return defVal;
	}

	/**
	 * Returns the full text of the first matching descendant, including text from nested elements
	 * and untrimmed whitespace. Returns null when there is no such element. For example, a
	 * heartbeat written as " 30 " comes back with its spaces and is rejected by Integer.parseInt.
	 */
	private static String readChildText(Node parent, String nodeName) {
		NodeList nodeList = ((Element) parent).getElementsByTagName(nodeName);
		if (nodeList != null && nodeList.getLength() > 0) {
			Node node = nodeList.item(0);
			if (node != null) {
				return node.getTextContent();
			}
		}
		return null;
	}

	private static String readPathText(Element elem, String[] path) {
		Node node = null;
		int pos = 0;
		// The loop runs once, for pos 0: it descends into the first path[0] element or clears elem
		// when none exists. The lookup below then reads the first path[1] below it, so only the
		// first two path entries are used.
		while (pos <= 0) {
			NodeList nodeList = elem.getElementsByTagName(path[pos]);
			if (nodeList != null && nodeList.getLength() > 0) {
				elem = (Element) nodeList.item(0);
				pos++;
			} else {
				elem = null;
				break;
			}
		}
		if (elem != null) {
			NodeList nodeList = elem.getElementsByTagName(path[pos]);
			if (nodeList != null && nodeList.getLength() > 0) {
				node = nodeList.item(0);
			}
		}
		return (node != null) ? node.getTextContent() : null;
	}
	
	/**
	 * The value's offset is computed from the parameter's length, not from where indexOf found it,
	 * so src is expected to start with the parameter, '=' and the postfix. For example, with param
	 * "+g.3gpp.icsi-ref" (16 characters) and postfix a quote, the start is 16 + 1 + 1 = 18. Text
	 * after the opening quote is kept, and the trailing quote is removed.
	 */
	private static String extractValueAfterParam(String src, String param, String postfix) {
		if (src == null) {
			return null;
		}
		int startPos = 0;
		if (src.indexOf(param) >= 0) {
			startPos = param.length() + 1 + postfix.length();
		} else {
			// no parameter name, skip only the leading separator
			startPos += postfix.length();
		}
		// The trailing postfix is removed only when the postfix is non-empty and src really ends
		// with it. Otherwise everything from startPos to the end is returned.
		if (!TextUtils.isEmpty(postfix) && src.endsWith(postfix)) {
			return src.substring(startPos, src.length() - postfix.length());
		} else {
			return src.substring(startPos);
		}
	}
	
	/**
	 * Returns null when the node has no children or no codec descendants. Otherwise it returns the
	 * name attributes in document order, dropping empty names and any name containing G72 or AMR,
	 * compared case-sensitively. For example, opus, G722, AMR-WB and H264 give [opus, H264].
	 */
	private static ArrayList<String> parseCodecList(Node codecNode) {
		if (codecNode == null || !codecNode.hasChildNodes()) {
			return null;
		}
		
		NodeList codecNodesList = ((Element) codecNode).getElementsByTagName("codec");
		if (codecNodesList == null || codecNodesList.getLength() == 0) {
			return null;
		}
		
		ArrayList<String> codecList = new ArrayList<String>();
		
		for (int i = 0; i < codecNodesList.getLength(); i++) {
			String codecValueStr = readStringAttribute(codecNodesList.item(i), "name", null);
			
			boolean needAddToList = !TextUtils.isEmpty(codecValueStr) &&
					!codecValueStr.contains("G72") && !codecValueStr.contains("AMR");
			
			if (needAddToList) {
				codecList.add(codecValueStr);
			}
		}
		
		return codecList;
	}

}
