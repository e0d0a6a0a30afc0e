package com.belrito.xmpp.android.chat;

/**
 * A chat message, 1:1 or of a room. Read state 2 means read; incoming messages start unread (0).
 * The other message type names of the XMPP packages (ChatRecord, data, model and storage
 * ChatMessage) extend it; the service creates storage.ChatMessage.
 */
public class ChatMessage {

	private String id;
	private String text;
	private String userId;
	private boolean incoming;
	private boolean system;
	private int systemType;
	private long timestamp;
	private int readState;
	/** Place in a run of messages from one sender as the chat list draws it: 1 start, 2 middle, 3 end. */
	private int chatStyle;
	private boolean timeSeparatorShown;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public int getSystemType() {
		return systemType;
	}

	public void setSystemType(int systemType) {
		this.systemType = systemType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getReadState() {
		return readState;
	}

	public void setReadState(int readState) {
		this.readState = readState;
	}

	public boolean isRead() {
		return readState == 2;
	}

	public int getChatStyle() {
		return chatStyle;
	}

	public void setChatStyle(int chatStyle) {
		this.chatStyle = chatStyle;
	}

	public boolean isTimeSeparatorShown() {
		return timeSeparatorShown;
	}

	public void setTimeSeparatorShown(boolean timeSeparatorShown) {
		this.timeSeparatorShown = timeSeparatorShown;
	}
}
