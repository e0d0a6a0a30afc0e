package com.belrito.xmpp.android.service;

/**
 * The vcard-temp parser. Smack's parser keeps every field of the answer, the client's own ones
 * (SIPURI, ROOMID, CALLID, WEBCOLLABURL, PRODID) included, and VCard.load copies them all into
 * the client's {@link VCard}.
 */
public class VCardProvider extends org.jivesoftware.smackx.provider.VCardProvider {
}
