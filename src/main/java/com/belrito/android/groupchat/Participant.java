/*
 * Holds one contact's URI, names, optional XmppContact, role and two flags used by selection
 * lists. The constructors chain, and each longer one first calls a shorter one and then fills in
 * its extra fields. equals and hashCode use the exact URI. compareTo returns 0 for URIs that match
 * ignoring case and otherwise orders by display name.
 */
package com.belrito.android.groupchat;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public final class Participant implements Comparable<Object>
{
	private String uri;
	/**
	 * Starts equal to displayName and is overwritten by the longer constructors; compareTo does
	 * not read it.
	 */
	private String comparisonName;
	private String displayName;
	
	private String firstName;
	private String lastName;
	/**
	 * Stays 0 unless the constructor that takes an int id is used.
	 */
	private int    extendedContactId;
	
	private XmppContact xmppContact;
	private boolean selected;
	private String role;
	private boolean alreadyInChat;

	public Participant(String uri, XmppContact xmppContact, String displayName)
	{
		this.uri = uri;
		this.displayName = displayName;
		this.comparisonName = displayName;
		this.xmppContact = xmppContact;
	}
	
	public Participant(String uri, XmppContact xmppContact, String comparisonName, String displayName, String firstName, String lastName)
	{
		// The chained call first sets comparisonName to displayName, and the next line then
		// replaces it.
		this(uri, xmppContact, displayName);
		this.comparisonName = comparisonName;
		this.firstName = firstName;
		this.lastName = lastName;
	}
	
	public Participant(String uri, XmppContact xmppContact, String comparisonName, String displayName, String firstName, String lastName, int extendedContactId)
	{
		this(uri, xmppContact, comparisonName, displayName, firstName, lastName);
		this.extendedContactId = extendedContactId;
	}
	
	public Participant(String uri, XmppContact xmppContact, String comparisonName, String displayName, String firstName, String lastName, String role)
	{
		this(uri, xmppContact, comparisonName, displayName, firstName, lastName);
		this.role = role;
	}

    /**
     * Matches case-insensitively, so "OWNER" maps like "owner". A null or unrecognised role falls
     * through to the unknown label, because equalsIgnoreCase on the literal returns false for
     * null.
     */
    public static String getRoleLabel(String role)
    {
        if ("owner".equalsIgnoreCase(role))
            return ClientCommonApplication.getInstance().getString(R.string.role_owner);
        else if ("moderator".equalsIgnoreCase(role))
            return ClientCommonApplication.getInstance().getString(R.string.role_moderator);
        else if ("participant".equalsIgnoreCase(role))
            return ClientCommonApplication.getInstance().getString(R.string.role_participant);
        else if ("visitor".equalsIgnoreCase(role))
            return ClientCommonApplication.getInstance().getString(R.string.role_visitor);
        else
            return ClientCommonApplication.getInstance().getString(R.string.role_unknown);
    }
	
	public final String getUri()
	{
		return uri;
	}

	public final boolean hasXmppContact()
	{
		return this.xmppContact != null;
	}

	public final XmppContact getXmppContact()
	{
		return xmppContact;
	}

	public final String getComparisonName()
	{
		return comparisonName;
	}
	
	public final String getDisplayName()
	{
		return displayName;
	}
	
	// Null when the display name is only the URI
	public final String getCustomName()
	{
		// For example, uri "a@x" with display name "a@x" gives null, and display name "Ann" gives
		// "Ann".
		return uri.equals(displayName) ? null : displayName;
	}

	public final boolean isSelected()
	{
		return this.selected;
	}

	public final void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public final String getRole()
	{
		return this.role;
	}

	public final boolean isAlreadyInChat()
	{
		return this.alreadyInChat;
	}

	public final void markAlreadyInChat()
	{
		// One-way flag: no method in this class sets it back to false.
		this.alreadyInChat = true;
	}

	public final int compareTo(Object another)
	{
		if (another instanceof Participant)
		{
			Participant participant = (Participant)another;
			// URIs are checked first and ignoring case. If they differ, names are compared
			// ignoring case, and a tie is broken case-sensitively, so "Anna" sorts before "anna".
			// A non-Participant argument always returns 1.
			if (this.uri != null && this.uri.equalsIgnoreCase(participant.uri))
				return 0;
			else
			{
				String s1 = displayName;
				String s2 = participant.displayName;
				int comparison = s1.compareToIgnoreCase(s2);
				if (comparison == 0)
					comparison = s1.compareTo(s2);
				return comparison;
			}
		}
		else
			return 1;
	}

	public final boolean equals(Object another)
	{
		if (another instanceof Participant)
			return this.uri.equals(((Participant)another).uri);
		else
			return false;
	}

	public final int hashCode()
	{
		return this.uri.hashCode() + 713;
	}
	
	public final String getFirstName()
	{
		return firstName;
	}
	
	public final String getLastName()
	{
		return lastName;
	}
	
	public final int getExtendedContactId()
	{
		return extendedContactId;
	}
}
