/*
 * Binds a list of Participant rows into a list view and reuses inflated rows through a ViewHolder
 * kept in each row's tag. Each row shows an avatar, the presence looked up by URI, and a display
 * name that is highlighted when a search string is set. The useCheckBoxes flag fixes the mode for
 * the adapter's lifetime. Selection mode shows a checkbox and an "already in the chat" note, and
 * role mode shows a role label with a badge. setParticipants swaps the list and search string
 * together and then redraws.
 */
package com.belrito.android.groupchat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.avatar.CachedAvatarLoader;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.view.text.SearchHighlighter;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;

public final class ContactSelectAdapter extends BaseAdapter
{
	/**
	 * Held by reference; getCount, getItem and getView all read this same list until
	 * setParticipants replaces it.
	 */
	private List<Participant> participants;
	/**
	 * Null until setParticipants is called; null or empty means names are shown without
	 * highlighting.
	 */
	private String searchString;
	private boolean useCheckBoxes;
	private LayoutInflater inflater;

	private SearchHighlighter nameHighlighter;
	private CachedAvatarLoader avatarLoader;

	/**
	 * Caches the child views found once per inflated row, so a recycled row is bound without
	 * calling findViewById again.
	 */
	private static final class ViewHolder
	{
		TextView messageText;
		ImageView avatar;
		TextView statusText;
		TextView nameText;
		CheckBox checkBox;
	}

	public ContactSelectAdapter(Context context, List<Participant> buddies, boolean useCheckBoxes)
	{
		this.useCheckBoxes = useCheckBoxes;
		this.participants = buddies;
		avatarLoader = ClientCommonApplication.getInstance().getCachedAvatarLoader();
		nameHighlighter = new SearchHighlighter(context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A null convertView means no row is available for reuse, so a fresh row is inflated and
		// its holder is stored as the tag that the else branch reads back.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.chatlist_item, parent, false);
			holder.messageText = (TextView)convertView.findViewById(R.id.message_text_view);
			holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
			holder.statusText = (TextView)convertView.findViewById(com.google.android.gms.R.id.status_text);
			holder.nameText = (TextView)convertView.findViewById(R.id.contactname);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.buddy_selected);

			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();

		Participant participant = participants.get(position);
		
		String contactUri = participant.getUri();
		// The avatar view's tag is set to the URI of the contact this row now shows, before the
		// avatar load starts.
		holder.avatar.setTag(contactUri);
		avatarLoader.loadAvatar(contactUri, holder.avatar, participant.getDisplayName());
		
		// Presence comes from the contact manager's entry for the URI, not from the XmppContact
		// stored in the Participant.
		PresenceUi.applyPresence(ClientCommonApplication.getInstance().getXmppContactManager().getContact(contactUri), holder.statusText);
		
		if (TextUtils.isEmpty(searchString))
			holder.nameText.setText(participant.getDisplayName());
		else
			holder.nameText.setText(nameHighlighter.highlight(participant.getDisplayName(), searchString));

		// Both branches set messageText's text, visibility and drawable in every case, because a
		// recycled row would otherwise keep values from the position it showed before.
		if (useCheckBoxes)
		{
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(participant.isSelected());
			
			// Clears any left, top, right or bottom drawable so that no badge appears next to the
			// note in selection mode.
			holder.messageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if (participant.isAlreadyInChat())
			{
				holder.messageText.setText(R.string.already_in_the_chat);
				holder.messageText.setVisibility(View.VISIBLE);
			}
			else
				holder.messageText.setVisibility(View.GONE);
			
		}
		else
		{
			String role = participant.getRole();
			// Owner is tested before moderator, and any other non-empty role gets the participant
			// badge with the label from getRoleLabel. A null or empty role hides the text and
			// clears the drawable.
			if (GroupChatBean.isOwnerRole(role))
			{
				holder.messageText.setText(Participant.getRoleLabel(role));
				holder.messageText.setVisibility(View.VISIBLE);
				holder.messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_owner, 0, 0, 0);
			}
			else if (GroupChatBean.isModeratorRole(role))
			{
				holder.messageText.setText(Participant.getRoleLabel(role));
				holder.messageText.setVisibility(View.VISIBLE);
				holder.messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_moderator, 0, 0, 0);
			}
			else if (!TextUtils.isEmpty(role))
			{
				holder.messageText.setVisibility(View.VISIBLE);
				holder.messageText.setText(Participant.getRoleLabel(role));
				holder.messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myroom_participant_badge, 0, 0, 0);
			}
			else
			{
				holder.messageText.setVisibility(View.GONE);
				holder.messageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}

		return convertView;
	}

	/**
	 * Flips only the checkbox widget inside the given row view; the Participant's selected flag is
	 * not touched here.
	 */
	public static void toggleCheckBox(View view)
	{
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.buddy_selected);
		checkBox.setChecked(!checkBox.isChecked());
	}

	/**
	 * The new list and search string are stored before notifyDataSetChanged, so the redraw sees
	 * both.
	 */
	public final void setParticipants(ArrayList<Participant> participants, String searchString)
	{
		this.participants = participants;
		this.searchString = searchString;
		this.notifyDataSetChanged();
	}

	public final int getCount()
	{
		return participants.size();
	}

	public final Object getItem(int position)
	{
		return participants.get(position);
	}

	/**
	 * The id is the position, so ids are not stable once the list changes.
	 */
	public final long getItemId(int position)
	{
		return position;
	}
}
