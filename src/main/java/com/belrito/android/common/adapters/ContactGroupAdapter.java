/*
 * Feeds an expandable contact list in which each group header shows its contact count and each
 * child row shows one contact with avatar, presence and a status line. buildGroups turns the
 * caller's group list into the displayed one, putting a non-empty favorites group first and a
 * synthetic all-contacts group with id -100 last; updateData repeats this for new data. Expand,
 * collapse, click and long-press are not acted on here but forwarded as positions to the
 * GroupEventListener. Every child bind reads the selected contact and the search text, so each
 * method that changes them calls notifyDataSetChanged.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.fragments.GroupOverflowMenuFragment;
import com.belrito.android.common.avatar.AvatarHelper;
import com.belrito.android.common.avatar.CachedAvatarLoader;
import com.belrito.android.common.view.text.SearchHighlighter;
import com.belrito.android.groupchat.GeoLocation;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.service.model.Contact;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;

import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Expandable adapter showing contacts by group
 */
public final class ContactGroupAdapter extends BaseExpandableListAdapter {

	/**
	 * Caches a contact row's views in the row's tag, so a recycled row skips findViewById.
	 */
	private static final class ChildViewHolder {
		TextView contactName;
		TextView messageText;
		TextView statusText;
		ImageView avatar;
	}

	/**
	 * Caches a group header's views; the overflow icon is set only once, when the header is
	 * inflated.
	 */
	private static final class GroupViewHolder {
		RelativeLayout layout;
		TextView titleText;
		ImageView favoriteIndicator;
		ImageView overflowButton;
		TintableImageView groupIndicator;
	}

	private LayoutInflater inflater;
	private List<Contact> contacts;
	private List<ContactGroup> groups;
	private Context context;
	private CachedAvatarLoader imageLoader;
	private ContactGroup favoritesGroup;
	private String searchText;
	/**
	 * Receives every expand, collapse, click and long-press from the rows, and is called without a
	 * null check.
	 */
	GroupEventListener groupListener;
	  /**
	   * Contact whose row gets the selected background; null means no row is highlighted.
	   */
	  private Contact selectedContact;
	/** To highlight searched parts of contact names */
	private SearchHighlighter highlighter;
	public interface GroupEventListener {
		public boolean onChildClick(int groupPosition, int position);
		public void onGroupExpanded(int groupPosition);	
		public void onGroupCollapsed(int groupPosition);
		public void onChildLongClick(int groupPosition, int position);
	}

	/**
	 * Creates a new instance without an active search query
	 * 
	 * @param context the app context
	 * @param contacts the contacts
	 * @param contactGroup the contacts in a special group
	 * @param contactGroups groups defined as lists of contacts
	 * @param listener to handle group events
	 */
	public ContactGroupAdapter(final Context context, final List<Contact> contacts,
			final ContactGroup contactGroup, final List<ContactGroup> contactGroups,
			GroupEventListener listener) {
		// An empty search text makes bindDisplayName show names without highlighting.
		this(context, contacts, contactGroup, "",
				contactGroups, listener);
	}
	
	/**
	 * Creates a new instance
	 * 
	 * @param context the app context
	 * @param contacts the contacts
	 * @param contactGroup the contacts in a special group
	 * @param searchText the search query
	 * @param contactGroups groups defined as lists of contacts
	 * @param listener to handle group events
	 */
	private ContactGroupAdapter(final Context context, final List<Contact> contacts,
			final ContactGroup contactGroup, final String searchText,
			final List<ContactGroup> contactGroups,
			GroupEventListener listener) {
			
		this.contacts = contacts;
		this.context = context;
		this.favoritesGroup = contactGroup;
		this.searchText = searchText;
		imageLoader = ClientCommonApplication.getInstance().getCachedAvatarLoader();
		highlighter = new SearchHighlighter(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		groupListener = listener;
		buildGroups(contactGroups);
	}

	/**
	 * Mutates the given list in place: favorites is inserted at index 0, all contacts is appended,
	 * and then that same list becomes groups. Example: caller groups [Work, Family] with three
	 * favorites and ten contacts give [Favorites, Work, Family, All contacts]. Each call therefore
	 * needs a list that does not already hold the special groups.
	 */
	private void buildGroups(final List<ContactGroup> contactGroups) {
		// add favorites as the first group
		if ((favoritesGroup != null) && (favoritesGroup.getContacts().size() > 0)) {
			// Overwrites the name on the caller's favorites object with the localized label.
			favoritesGroup.setName(context.getString(R.string.favorites));
			contactGroups.add(0, favoritesGroup);
		}
		
		if (!contacts.isEmpty()) {
			// add all contacts group at the end
			ContactGroup allContactsGroup = new ContactGroup();
			allContactsGroup.setName(context.getString(R.string.all_contacts));
			allContactsGroup.setContacts(contacts);
			// -100 is the id the rest of the adapter checks to recognise this group.
			allContactsGroup.setId(-100);
			contactGroups.add(allContactsGroup);
		}
				
		groups = contactGroups;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		final ContactGroup group = groups.get(groupPosition);
		final List<Contact> contacts = group.getContacts();
		// An empty all-contacts or favorites group reports one child, the message row; any other
		// empty group reports no children.
		if (contacts.isEmpty()) {
			// 1 Special empty view to show message
			if (group.getId() == -100 || group.isFavorites()) {
				return 1;
			}
		} else {
			// Normal list
			return contacts.size();
		}

		return 0;
	}

	@Override
	public Object getGroup(final int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		return groups.get(groupPosition).getContacts().get(childPosition);
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groups.get(groupPosition).getId();
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		List <Contact> contacts = groups.get(groupPosition).getContacts();
		// The message row of an empty group has no contact, so it gets the fixed id -1000.
		if (contacts.isEmpty()) {
			// Special id for empty list
			return -1000L;
		} else {
			// Normal id
			return contacts.get(childPosition).getId();
		}
	}

	@Override
	public boolean hasStableIds() {
		// Declared stable because ids come from group and contact ids rather than from positions.
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
			final ViewGroup parent) {
		
		final GroupViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.addressbook_item_title, parent, false);
			holder = new GroupViewHolder();
			holder.layout = (RelativeLayout)convertView.findViewById(R.id.title_layout);
			holder.titleText = (TextView)convertView.findViewById(R.id.title);
			holder.favoriteIndicator = (ImageView)convertView.findViewById(R.id.favorite_indicator);
			holder.groupIndicator = (TintableImageView)convertView.findViewById(R.id.group_indicator);
			holder.overflowButton = (ImageView)convertView.findViewById(R.id.group_overflow);
			// Set the overflow icon here as it does not change
			final Drawable overflow = PresenceUi.getTintedDrawable(
					R.drawable.group_overflow_regular, R.color.PrimaryButton);
			holder.overflowButton.setImageDrawable(overflow);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder)convertView.getTag();
		}
		
		final ContactGroup group = groups.get(groupPosition);
		// The header text is the name plus the count in parentheses; for example, a group named
		// Work holding 3 contacts shows Work (3).
		StringBuffer sb = new StringBuffer(group.getName());
		sb.append(" (");
		sb.append(group.getContacts().size());
		sb.append(')');
		holder.titleText.setText(sb.toString());
				
		// Compared with equals against the stored favorites group, so only that group, or one
		// equal to it, shows the indicator.
		if (group.equals(favoritesGroup)) {
			holder.favoriteIndicator.setVisibility(View.VISIBLE);
		} else {
			holder.favoriteIndicator.setVisibility(View.GONE);
		}

		if (isExpanded) {
			holder.groupIndicator.setImageResource(R.drawable.group_indicator_arrow_expanded);
		} else {
			holder.groupIndicator.setImageResource(R.drawable.group_indicator_arrow);
		}
		
		// Hide overflow button for favorites, all contacts or when group management is disabled
		if (group.isFavorites() || group.getId() == -100
						|| !ClientCommonApplication.getInstance().isGroupManagementEnabled()) {
			holder.overflowButton.setVisibility(View.GONE);
		} else {
			holder.overflowButton.setVisibility(View.VISIBLE);
		}
			
		// Shows the overflow menu
		holder.overflowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes the adapter's context is a MainActivity; any other context fails this
				// cast when the button is tapped.
				MainActivity parent = (MainActivity)context;
				FragmentManager fm = ((MainActivity)parent).getSupportFragmentManager();
				GroupOverflowMenuFragment groupOverflow = new GroupOverflowMenuFragment();
				// Show overflow near the button
				int[] xy = new int[2];
				// The bundle carries the button's rectangle in window coordinates; for example, a
				// 48 by 48 button at (600, 200) gives left 600, top 200, right 648 and bottom 248.
				v.getLocationInWindow(xy);
				Bundle bundle = new Bundle();
		        bundle.putInt("LOC_LEFT", xy[0]);
		        bundle.putInt("LOC_TOP", xy[1]);
		        bundle.putInt("LOC_RIGHT", xy[0] + v.getMeasuredWidth());
		        bundle.putInt("LOC_BOTTOM", xy[1] + v.getMeasuredHeight());
		        groupOverflow.setArguments(bundle);
		        // The group captured at this bind is handed to the menu, and the listener is
		        // replaced on each bind, so a recycled header opens the menu for its current
		        // group.
		        groupOverflow.setGroup(group);
		        groupOverflow.show(fm, "GROUP_OVERFLOW_FRAGMENT_TAG");

			}
		});
		
		// Opens or closes a group when clicked
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the expanded state captured at the last bind; the adapter does not expand
				// or collapse anything itself, the listener does.
				if (isExpanded) {
					groupListener.onGroupCollapsed(groupPosition);
				}
				else {
					groupListener.onGroupExpanded(groupPosition);
				}
			}
		});
		
		// Opens or closes a group when enter, space or D-pad center is pressed.
		holder.layout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				boolean result = false;
				
				// The toggle fires on key release only.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER) 
							|| (keyCode == KeyEvent.KEYCODE_SPACE) 
							|| (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
						if (isExpanded) {
							groupListener.onGroupCollapsed(groupPosition);
						}
						else {
							groupListener.onGroupExpanded(groupPosition);
						}
						result = true;
					}
				} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// The matching key press is consumed as well, so the default handling of that
					// press does not run alongside the toggle.
					if ((keyCode == KeyEvent.KEYCODE_ENTER) 
							|| (keyCode == KeyEvent.KEYCODE_SPACE)
							|| (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) 
						result = true;
				}  
				return result;
			}
		});

		//Set accessibility information for group view.
		StringBuilder contentDescription = new StringBuilder();
		
		// Reads the title just set, so the spoken text includes the count, then the expanded or
		// collapsed label on a new line.
		contentDescription.append(holder.titleText.getText());
		contentDescription.append("\n");
		contentDescription.append(isExpanded? context.getString(R.string.accessibility_expanded):
				context.getString(R.string.accessibility_collapsed));
		convertView.setContentDescription(contentDescription.toString());
		
		return convertView;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
							 View convertView, final ViewGroup parent) {

		final ContactGroup group = groups.get(groupPosition);
		final List<? extends Contact> contacts = group.getContacts();	
		// An empty group gets a message row from its own layout; getChildType gives it type 0, so
		// this view is never recycled into a contact row.
		if (contacts.isEmpty()) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.empty_contacts_view, parent, false);
			}
			if (group.getId() == -100) {
				((TextView)convertView.findViewById(R.id.contactsEmptyText)).setText(context.getString(R.string.no_contacts));
			} else if (group.isFavorites()) {
				((TextView)convertView.findViewById(R.id.contactsEmptyText)).setText(context.getString(R.string.no_favorites));
			} else {
				((TextView)convertView.findViewById(R.id.contactsEmptyText)).setText(context.getString(R.string.empty_group));
			}
			
		} else {

			final Contact contact = contacts.get(childPosition);
			// Children must be either XmppContact or the extended Contact; any other Contact type
			// fails the cast in the else branch.
			if (contact instanceof XmppContact) {
				
				final XmppContact xmppContact = (XmppContact) contact;
				final ChildViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.chatlist_item, parent, false);
					holder = createChildHolder(convertView);
					convertView.setTag(holder);
					// New rows are made focusable so they can take focus.
					convertView.setFocusable(true);
				} else {
					holder = (ChildViewHolder)convertView.getTag();
				}
				bindDisplayName(holder, xmppContact.getDisplayName());
				// No extended contact exists in this branch, so null is passed; bindChildDetails
				// only forwards it to the name lookup for the avatar.
				bindChildDetails(holder, xmppContact, null);
				highlightSelected(convertView, xmppContact);
				// Click for actions
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Positions are captured per bind and the listener is replaced whenever
						// the row is rebound, so a recycled row reports its current position.
						groupListener.onChildClick(groupPosition, childPosition);
					}
				});
				// Long click to show menu
				convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
						// The adapter adds no menu items; it only reports the long press.
						groupListener.onChildLongClick(groupPosition, childPosition);
					}
					
				});

			} else {
				
				final com.belrito.xmpp.android.extended.Contact extendedContact = (com.belrito.xmpp.android.extended.Contact) contact;
				final ChildViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.chatlist_item, parent, false);
					holder = createChildHolder(convertView);
					convertView.setTag(holder);
					convertView.setFocusable(true);
				} else {
					holder = (ChildViewHolder)convertView.getTag();
				}
				bindDisplayName(holder, ContactNames.getFormattedName(extendedContact));
				final String jid;
				final XmppContact xmppContact;
				// Only the first jid is used to look up an XMPP contact; an entry with no jids is
				// treated as having none.
				if (!extendedContact.getJids().isEmpty()) {
					// User contact
					jid = (String) extendedContact.getJids().get(0);
					xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(jid);
				} else {
					xmppContact = null;
				}
				if (xmppContact == null) {
					// No XMPP contact for this entry
					holder.avatar.setTag(null);
					// Group picture or just initials
					if (extendedContact.getConferenceNumbers().isEmpty()) {
						AvatarHelper.showInitials(holder.avatar, ContactNames.getExtendedContactName(extendedContact));
					} else {
						holder.avatar.setImageDrawable(PresenceUi.getTintedDrawable(
								R.drawable.avatar_conference, R.color.PrimaryButton));
					}
					// Cleared so that a recycled row does not keep the previous contact's status
					// line; INVISIBLE keeps the presence view's space in the layout.
					holder.messageText.setText("");;
					holder.statusText.setVisibility(View.INVISIBLE);
				} else {
					// With an XMPP match, the extended contact is passed along for the avatar name
					// lookup.
					bindChildDetails(holder, xmppContact, extendedContact);
				}
				highlightSelected(convertView, extendedContact);
				// Click for actions
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						groupListener.onChildClick(groupPosition, childPosition);
					}
				});
				// Long click to show menu
				convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
						groupListener.onChildLongClick(groupPosition, childPosition);
					}
				});
			}
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}

	/**
	 * Updates the adapter when the contacts change
	 * 
	 * @param contacts
	 *            The contact list
	 * @param favoritesGroup
	 *            The favorites group
	 * @param contactGroups
	 *            The user groups
	 */
	public void updateData(final List<Contact> contacts, final ContactGroup favoritesGroup,
			final List<ContactGroup> contactGroups) {
		this.contacts = contacts;
		this.favoritesGroup = favoritesGroup;
		// New data always clears the search text, so names show without highlighting afterwards.
		this.searchText = "";
		buildGroups(contactGroups);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns 1 or 0. Special groups will have a message, others display contacts
	 * @return 0 for empty group, 1 for other groups
	 */
	@Override
	public int getChildType(final int groupPosition, final int childPosition) {
		// Must agree with getChildView: empty groups render the message layout and the others
		// render the contact layout, so recycling never hands one layout to the other.
		return groups.get(groupPosition).getContacts().isEmpty() ? 0 : 1;
	}
	
	@Override
	public int getChildTypeCount() {
		return 2;
	}

    /**
     * Sets the background depending on whether the contact is selected
     */
    private void highlightSelected(final View rowView, final Contact contact) {
        // Highlight selected item
        if (contact.equals(selectedContact)) {
            // equals with a null selectedContact is false, so every row gets the normal background
            // when nothing is selected.
            rowView.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            rowView.setBackgroundResource(R.drawable.listitem_background);
        }
    }

    /**
     * Creates the view holder for a contact row
     */
    private static ChildViewHolder createChildHolder(final View rowView) {
        final ChildViewHolder holder;
        holder = new ChildViewHolder();
        // The status view id is taken from the Google Play services R class, not from the app's
        // own resources.
        holder.statusText = (TextView) rowView.findViewById(com.google.android.gms.R.id.status_text);
        holder.messageText = (TextView) rowView.findViewById(R.id.message_text_view);
        holder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
        holder.contactName = (TextView) rowView.findViewById(R.id.contactname);
        return holder;
    }

    /**
     * Shows the name, highlighting the searched text if any
     */
    private void bindDisplayName(final ChildViewHolder holder, final String name) {
        // TextUtils.isEmpty treats null as empty, so a null search text also shows the plain name.
        if (TextUtils.isEmpty(searchText)) {
            holder.contactName.setText(name);
        } else {
            holder.contactName.setText(highlighter.highlight(name, searchText));
        }
    }

    /**
     * @param holder
     * @param xmppContact
     */
    private void bindChildDetails(final ChildViewHolder holder, final XmppContact xmppContact,
            final com.belrito.xmpp.android.extended.Contact extendedContact) {
        // Avatar
        final String avatarId = xmppContact.getUri();
        // The tag records which contact's avatar this view was given; rows without an XMPP contact
        // clear it.
        holder.avatar.setTag(avatarId);
        imageLoader.loadAvatar(avatarId, holder.avatar, ContactNames.getContactNameOrXmpp(
                extendedContact, xmppContact));

        // Presence
        PresenceUi.applyPresence(xmppContact, holder.statusText);

        // Geolocation or status message
        if (xmppContact.isAvailable() && !xmppContact.isChatDisabled()
                && ClientCommonApplication.getInstance().isPresenceEnabled()) {
            // A status line appears only for an available contact with chat enabled while presence
            // is on; in that case a non-empty geolocation address takes priority over the status
            // message.
            final GeoLocation location = xmppContact.getGeoLocation();
            if (location != null && !TextUtils.isEmpty(location.getAddress())) {
                holder.messageText.setText(location.getAddress());
            } else {
                holder.messageText.setText(xmppContact.getStatusMessage());
            }
        } else {
            // Clear the text
            holder.messageText.setText("");
        }
        
    }

    /**
     * Sets the currently selected contact.
     * @param contact
     */
    public void setSelectedContact(final Contact contact) {
        // Every row is rebound, so only the new contact keeps the selected background.
        selectedContact = contact;
        notifyDataSetChanged();
    }

    /**
     * To disable selection
     */
    public void clearSelection() {
        selectedContact = null;
        notifyDataSetChanged();
    }

}
