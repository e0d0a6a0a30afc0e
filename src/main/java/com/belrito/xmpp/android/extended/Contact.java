package com.belrito.xmpp.android.extended;

import java.util.ArrayList;

/**
 * An entry of the user's address book: names, XMPP addresses, typed numbers (home, mobile, work,
 * business, extension, other and conference numbers with their ids and PINs), directory data and
 * the favourite mark. A new entry has id -1 until the store gives it one. Two entries are equal
 * when their ids are.
 */
public class Contact extends ExtendedContact {

	public static final String HOME = "home";
	public static final String MOBILE = "mobile";
	public static final String WORK = "work";
	public static final String BUSINESS = "business";
	public static final String EXTENSION = "extension";
	public static final String CONFERENCE = "conference";
	public static final String OTHER = "other";

	private int id = -1;
	private String displayName;
	private String firstName;
	private String lastName;
	private String alternateFirstName;
	private String alternateLastName;
	private String nickname;
	private String contactType;
	private String webUrl;
	private String email;
	private String company;
	private String department;
	private String groupId;
	private String title;
	private String userId;
	private String avatar;
	private String lastChosenNumber;
	private String sipUri;
	private boolean favorite;
	private boolean available;
	private Address address;
	private ContactNumber yahooId;
	private ContactNumber pager;
	private ContactNumber bwUserId;
	private final ArrayList<String> jids = new ArrayList<String>();
	private final ArrayList<ContactNumber> numbers = new ArrayList<ContactNumber>();
	private ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getContactId() {
		return id;
	}

	public void setContactId(int id) {
		this.id = id;
	}

	/** The groups the entry is in; ContactStore keeps it in step with its groups. */
	public ArrayList<ContactGroup> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<ContactGroup> groups) {
		this.groups = groups;
	}

	/** The names of the groups the entry is in, comma separated; null when it is in none. */
	public String getGroupName() {
		if (groups == null || groups.isEmpty()) {
			return null;
		}
		StringBuilder names = new StringBuilder();
		for (ContactGroup group : groups) {
			names.append(names.length() == 0 ? "" : ", ").append(group.getName());
		}
		return names.toString();
	}

	public boolean isNew() {
		return id == -1;
	}

	@Override
	public String getJid() {
		return jids.isEmpty() ? null : jids.get(0);
	}

	/**
	 * Makes the address the entry's only XMPP address.
	 */
	public void setJid(String jid) {
		jids.clear();
		addJid(jid);
	}

	public ArrayList<String> getJids() {
		return jids;
	}

	public void addJid(String jid) {
		if (jid != null && jid.length() > 0 && !jids.contains(jid)) {
			jids.add(jid);
		}
	}

	/**
	 * The display name, else "First Last", else the first XMPP address.
	 */
	@Override
	public String getDisplayName() {
		if (displayName != null && displayName.length() > 0) {
			return displayName;
		}
		String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
		return name.length() > 0 ? name : getJid();
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getName() {
		return displayName;
	}

	public void setName(String name) {
		this.displayName = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getAlternateFirstName() {
		return alternateFirstName;
	}

	public void setHiraganaFirstName(String name) {
		this.alternateFirstName = name;
	}

	public String getAlternateLastName() {
		return alternateLastName;
	}

	public void setHiraganaLastName(String name) {
		this.alternateLastName = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * "conference" for a conference (call-out) entry, null for a person.
	 */
	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	public String getCategory() {
		return contactType;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getJobTitle() {
		return title;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getLastChosenNumber() {
		return lastChosenNumber;
	}

	public void setLastChosenNumber(String number) {
		this.lastChosenNumber = number;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	/**
	 * Whether the entry's buddy is subscribed and online.
	 */
	public boolean isAvailable() {
		return available;
	}

	@Override
	public boolean isOnline() {
		return available;
	}

	@Override
	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public ContactNumber getYahooId() {
		return yahooId;
	}

	public void setYahooId(ContactNumber yahooId) {
		this.yahooId = yahooId;
	}

	public ContactNumber getPager() {
		return pager;
	}

	public void setPager(ContactNumber pager) {
		this.pager = pager;
	}

	public ContactNumber getBwUserId() {
		return bwUserId;
	}

	public void setBwUserId(ContactNumber bwUserId) {
		this.bwUserId = bwUserId;
	}

	// numbers

	public ArrayList<ContactNumber> getNumbers() {
		return numbers;
	}

	public void addNumber(ContactNumber number) {
		if (number != null && !numbers.contains(number)) {
			numbers.add(number);
		}
	}

	public void addNumber(String number) {
		addNumber(new ContactNumber(number, WORK));
	}

	public void addHomeNumber(String number) {
		addNumber(new ContactNumber(number, HOME));
	}

	public void addMobileNumber(String number) {
		addNumber(new ContactNumber(number, MOBILE));
	}

	public void addExtension(String number) {
		addNumber(new ContactNumber(number, EXTENSION));
	}

	public void addConferenceNumber(String number, String conferenceId, String securityPin) {
		ContactNumber conference = new ContactNumber(number, CONFERENCE);
		conference.setConferenceId(conferenceId);
		conference.setSecurityPin(securityPin);
		addNumber(conference);
	}

	/**
	 * Changes the value of the entry's first number; fails when it has none.
	 */
	public void editNumber(String number) throws EditFailedException {
		editFirst(numbers, number);
	}

	public void editExtension(String number) throws EditFailedException {
		editFirst(getExtensionNumbers(), number);
	}

	public void editMobileNumber(String number) throws EditFailedException {
		editFirst(getMobileNumbers(), number);
	}

	private static void editFirst(ArrayList<ContactNumber> list, String number) throws EditFailedException {
		if (list.isEmpty()) {
			throw new EditFailedException("no number to change");
		}
		list.get(0).setValue(number);
	}

	/**
	 * Makes the number the entry's work number, in place of any other.
	 */
	public void setPhoneNumber(String number) {
		numbers.removeAll(getNumbers(WORK));
		addNumber(number);
	}

	/**
	 * The first number that is not a conference number; null when there is none.
	 */
	@Override
	public String getPhoneNumber() {
		for (ContactNumber number : numbers) {
			if (!CONFERENCE.equals(number.getType())) {
				return number.getNumber();
			}
		}
		return null;
	}

	/**
	 * The SIP address of the entry's buddy (from its vCard), else its number to call.
	 */
	public String getSipUri() {
		return sipUri != null && sipUri.length() > 0 ? sipUri : getPhoneNumber();
	}

	public void setSipUri(String sipUri) {
		this.sipUri = sipUri;
	}

	public String getDefaultNumber() {
		return lastChosenNumber != null ? lastChosenNumber : getPhoneNumber();
	}

	public String getPrimaryNumber() {
		return getPhoneNumber();
	}

	/** The numbers of this type; clearing the list clears them from the entry (an edit replaces them so). */
	public ArrayList<ContactNumber> getNumbers(String type) {
		ArrayList<ContactNumber> typed = new ArrayList<ContactNumber>() {
			@Override
			public void clear() {
				numbers.removeAll(this);
				super.clear();
			}
		};
		for (ContactNumber number : numbers) {
			if (type.equals(number.getType())) {
				typed.add(number);
			}
		}
		return typed;
	}

	public ArrayList<ContactNumber> getHomeNumbers() {
		return getNumbers(HOME);
	}

	public ArrayList<ContactNumber> getMobileNumbers() {
		return getNumbers(MOBILE);
	}

	public ArrayList<ContactNumber> getWorkNumbers() {
		return getNumbers(WORK);
	}

	public ArrayList<ContactNumber> getExtensionNumbers() {
		return getNumbers(EXTENSION);
	}

	public ArrayList<ContactNumber> getConferenceNumbers() {
		return getNumbers(CONFERENCE);
	}

	public ArrayList<ContactNumber> getOtherNumbers() {
		ArrayList<ContactNumber> other = new ArrayList<ContactNumber>();
		for (ContactNumber number : numbers) {
			String type = number.getType();
			if (!HOME.equals(type) && !MOBILE.equals(type) && !WORK.equals(type) && !EXTENSION.equals(type) && !CONFERENCE.equals(type)) {
				other.add(number);
			}
		}
		return other;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Contact && ((Contact) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
