package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.avatar.AvatarHelper;
import com.belrito.android.common.avatar.CachedAvatarLoader;
import com.belrito.android.common.view.text.SearchHighlighter;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.service.model.Contact;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;

import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Simple list adapter
 */
public final class ContactListAdapter extends BaseAdapter {

	/**
	 * Heading rows fill only titleText, favoriteIndicator and overflowButton. Contact rows fill
	 * the other four fields. The two view types keep recycled rows from reaching the wrong branch
	 * of getView.
	 */
	private static final class ViewHolder {
		TextView titleText;
		TextView contactName;
		TextView messageText;
		TextView statusText;
		ImageView avatar;
		ImageView favoriteIndicator;
		ImageView overflowButton;
	}
	
	private LayoutInflater inflater;
	private List<Contact> contacts;
	private Context context;
	private CachedAvatarLoader imageLoader;
	private ContactGroup favoritesGroup;
	private String searchText;
	/** When not null this contact must be highlighted */
	private Contact selectedContact;
	/** To highlight searched parts of contact names */
	private SearchHighlighter highlighter;

	/**
	 * Creates a new instance with no group items
	 * 
	 * @param context the app context
	 * @param contacts the contacts
	 * @param searchText the search query
	 */
	public ContactListAdapter(final Context context, final List<Contact> contacts, String searchText) {
		// The public path always passes a null group, so positions map straight onto contacts with
		// no headings.
		this(context, contacts, null, searchText);
	}
	
	/**
	 * Creates a new instance with the given group
	 * 
	 * @param context the app context
	 * @param contactGroup the contacts in a group
	 */
	private ContactListAdapter(final Context context, final List<Contact> contacts, final ContactGroup contactGroup, String searchText) {
		this.contacts = contacts;
		this.context = context;
		this.favoritesGroup = contactGroup;
		this.searchText = searchText;
		imageLoader = ClientCommonApplication.getInstance().getCachedAvatarLoader();
		highlighter = new SearchHighlighter(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemViewType(final int position) {
		// Headings are Strings. Giving them type 0 means a recycled heading view is never handed
		// to a contact row, whose holder would lack contactName and the other contact fields.
		return getItem(position) instanceof String ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {

		// Example with 3 contacts and 2 favorites: Favorites heading, 2 favorites, All contacts
		// heading, 3 contacts, total 7. With no favorites the total is 3 + 1 = 4. With no contacts
		// it is 0 even if favorites exist.
		int count = contacts.size();

		if (count != 0 && favoritesGroup != null) {
			count += 1; // Favorites heading

			if (!favoritesGroup.getContacts().isEmpty()) {
				count += favoritesGroup.getContacts().size() + 1; // +1 All contacts heading
			}
		}

		return count;
	}

	/**
	 * Returns a heading string or a contact for the given position
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(final int position) {

		if (favoritesGroup == null) {
			return contacts.get(position);
		} else {
			if (favoritesGroup.getContacts().isEmpty()) {
				// With empty favorites, position 0 is the heading and every contact shifts down by
				// one.
				return position == 0 ? context.getString(R.string.all_contacts) : contacts.get(position - 1);
			} else {
				if (position == 0) {
					return context.getString(R.string.favorites);
				} else if (position < 1 + favoritesGroup.getContacts().size()) {
					return favoritesGroup.getContacts().get(position - 1);
				} else if (position == getCount() - contacts.size() - 1) {
					return context.getString(R.string.all_contacts);
				} else {
					// Skips the favorites and both headings. With 2 favorites, position 4 maps to
					// contacts[0].
					return contacts.get(position - favoritesGroup.getContacts().size() - 2);
				}
			}
		}
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * Updates the adapter when the contacts change
	 * 
	 * @param contacts
	 *            The contact list
	 * @param searchText
	 *            The search query
	 */
	public void updateContacts(final List<Contact> contacts, final String searchText) {
		this.contacts = contacts;
		// Dropping the group turns the list back into plain contacts with no headings.
		this.favoritesGroup = null;
		this.searchText = searchText;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final Object item = getItem(position);

		if (item instanceof String) {
			
			final String title = (String) item;
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.addressbook_item_title, parent, false);
				holder = new ViewHolder();
				holder.titleText = (TextView)convertView.findViewById(R.id.title);
				holder.favoriteIndicator = (ImageView)convertView.findViewById(R.id.favorite_indicator);
				holder.overflowButton = (ImageView)convertView.findViewById(R.id.group_overflow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.titleText.setText(title);
			
			// The star shows only when the heading text equals the group's name. The headings are
			// string resources, so the group must carry that same text.
			if (favoritesGroup != null && favoritesGroup.getName().equals(title)) {
				holder.favoriteIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.favoriteIndicator.setVisibility(View.GONE);
			}
			// Heading rows in this list never offer the overflow menu.
			holder.overflowButton.setVisibility(View.GONE);
						
		} else if (item instanceof XmppContact) {
			
			final XmppContact contact = (XmppContact) item;
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chatlist_item, parent, false);
				holder = createHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			bindDisplayName(holder, contact.getDisplayName());
			bindSubtitle(holder, contact, null);
			bindAvatar(holder, contact, null);
			// The background is set on every bind because a recycled row keeps the previous
			// contact's background.
			highlightSelected(convertView, contact);
			
		} else {
			
			// Any item that is neither a String nor an XmppContact is cast to the address-book Contact.
			// Another Contact type throws ClassCastException here.
			final com.belrito.xmpp.android.extended.Contact contact = (com.belrito.xmpp.android.extended.Contact) item;
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chatlist_item, parent, false);
				holder = createHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			bindDisplayName(holder, ContactNames.getFormattedName(contact));
			final XmppContact xmppContact = ContactNames.getXmppContact(contact);
			bindSubtitle(holder, xmppContact, contact.getGroupName());
			// This clears the URI tag that bindAvatar sets, so the recycled row no longer carries
			// the previous contact's avatar id.
			if (xmppContact == null) {
				// No XMPP contact for this entry
				holder.avatar.setTag(null);
				// Group picture or just initials
				if (contact.getConferenceNumbers().isEmpty()) {
					AvatarHelper.showInitials(holder.avatar, ContactNames.getExtendedContactName(contact));
				} else {
					holder.avatar.setImageDrawable(PresenceUi.getTintedDrawable(
							R.drawable.avatar_conference, R.color.PrimaryButton));
				}
				// INVISIBLE keeps the status view's space, so the row layout does not shift
				// between contacts.
				holder.statusText.setVisibility(View.INVISIBLE);
			} else {
				bindAvatar(holder, xmppContact, contact);
			}
			highlightSelected(convertView, contact);
		}

		return convertView;
	}

	/**
	 * Creates the view holder for a contact row
	 */
	private static ViewHolder createHolder(final View rowView) {
		final ViewHolder holder;
		holder = new ViewHolder();
		// The status view is looked up by the Play services R id, not the app's R. The row layout
		// must use that id.
		holder.statusText = (TextView) rowView.findViewById(com.google.android.gms.R.id.status_text);
		holder.messageText = (TextView) rowView.findViewById(R.id.message_text_view);
		holder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
		holder.contactName = (TextView) rowView.findViewById(R.id.contactname);
		return holder;
	}

	/**
	 * Shows the name, highlighting the searched text if any
	 */
	private void bindDisplayName(ViewHolder holder, final String name) {
		// A null or empty query shows the plain name.
		if (TextUtils.isEmpty(searchText)) {
			holder.contactName.setText(name);
		} else {
			holder.contactName.setText(highlighter.highlight(name, searchText));
		}
	}

	/**
	 * Shows the avatar and the presence of the contact
	 */
	private void bindAvatar(ViewHolder holder, final XmppContact xmppContact, final com.belrito.xmpp.android.extended.Contact contact) {
		// xmppContact must be non-null. contact may be null, as XmppContact rows pass null.
		final String avatarId = xmppContact.getUri();
		holder.avatar.setTag(avatarId);
		imageLoader.loadAvatar(avatarId, holder.avatar, ContactNames.getContactNameOrXmpp(contact, xmppContact));
		PresenceUi.applyPresence(xmppContact, holder.statusText);
	}

	/**
	 * @param holder
	 * @param xmppContact
	 * @param personalGroup Personal group
	 */
	private void bindSubtitle(final ViewHolder holder, final XmppContact xmppContact, final String personalGroup) {
		// The group name replaces the status only when the feature is on and the name contains the
		// query. contains() is case-sensitive, so "Sales" does not match "sal".
		if (ClientCommonApplication.getInstance().getUcConfiguration().isGroupNameSearchEnabled()
					&& !TextUtils.isEmpty(personalGroup)
					&& !TextUtils.isEmpty(searchText)
					&& personalGroup.contains(searchText)) {
			holder.messageText.setText(highlighter.highlight(personalGroup, searchText));
		} else if (xmppContact != null && !xmppContact.isChatDisabled()
					&& ClientCommonApplication.getInstance().isPresenceEnabled()) {
			holder.messageText.setText(xmppContact.getStatusMessage());
		} else {
			// Clear the text
			holder.messageText.setText("");
		}
	}

	/**
	 * Sets the background depending on whether the contact is selected
	 */
	private void highlightSelected(final View rowView, final Contact contact) {
		// Highlight the selected item
		if (contact.equals(selectedContact)) {
			// equals(null) is false, so with no selection every row takes the plain background.
			rowView.setBackgroundResource(R.drawable.listitem_background_selected);
		} else {
			rowView.setBackgroundResource(R.drawable.listitem_background);
		}
	}

	/**
	 * Sets the currently selected contact.
	 * @param contact
	 */
	public void setSelectedContact(final Contact contact) {
		selectedContact = contact;
		// This redraws all rows so the previously selected one loses its highlight.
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
