package com.belrito.xmpp.android.service;

import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

/**
 * The client takes no file transfers: every incoming request is declined, so the sender is not
 * left waiting.
 */
public class IncomingRequestListener implements FileTransferListener {

	private final XmppManager manager;

	public IncomingRequestListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void fileTransferRequest(FileTransferRequest request) {
		request.reject();
	}
}
