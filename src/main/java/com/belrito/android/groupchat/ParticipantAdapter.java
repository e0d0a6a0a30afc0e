/*
 * Builds one list with pending guests first and participants after them. getItem maps positions
 * onto the two collections. Guest rows show initials plus accept and decline buttons that hand the
 * guest to the XMPP manager. Participant rows show an avatar, presence from the participant's own
 * XmppContact, and a fixed participant label. setGuests replaces the guest stack and redraws, and
 * getCount and getItem include the guests only when that stack is non-null and non-empty.
 */
package com.belrito.android.groupchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Stack;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.avatar.AvatarHelper;
import com.belrito.android.common.avatar.CachedAvatarLoader;
import com.belrito.android.util.ContactUtils;
import com.belrito.xmpp.android.service.Guest;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;

public final class ParticipantAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<Participant> participants;
	private CachedAvatarLoader avatarLoader;

	/**
	 * Null until setGuests is called; a null or empty stack means only participants are listed.
	 */
	private Stack<Guest> guests;

	private static final class ViewHolder
	{
		TextView messageText;
		ImageView avatar;
		TextView statusText;
		TextView nameText;
		View acceptButton;
		View declineButton;
		View guestButtons;
	}

	public ParticipantAdapter(Context context, List<Participant> participants)
	{
		this.participants = participants;
		avatarLoader = ClientCommonApplication.getInstance().getCachedAvatarLoader();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// The item is fetched first so that the instanceof checks below choose how the shared row
		// layout is filled.
		final Object entity = getItem(position);

		ViewHolder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.chatlist_item, parent, false);

			holder = new ViewHolder();
			holder.messageText = (TextView)convertView.findViewById(R.id.message_text_view);
			holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
			holder.statusText = (TextView)convertView.findViewById(com.google.android.gms.R.id.status_text);
			holder.nameText = (TextView)convertView.findViewById(R.id.contactname);
			holder.guestButtons = convertView.findViewById(R.id.guest_buttons);
			holder.acceptButton = convertView.findViewById(R.id.guest_accept);
			holder.declineButton = convertView.findViewById(R.id.guest_decline);

			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();

		if (entity instanceof Participant)
		{
			Participant participant = (Participant)entity;

			String contactUri = participant.getUri();
			holder.avatar.setTag(contactUri);
			avatarLoader.loadAvatar(contactUri, holder.avatar, participant.getDisplayName());

			// Without an XmppContact the status view is hidden, since there is no presence to
			// show.
			if (participant.hasXmppContact())
				PresenceUi.applyPresence(participant.getXmppContact(), holder.statusText);
			else
				holder.statusText.setVisibility(View.GONE);
			
			holder.nameText.setText(participant.getDisplayName());
			
			// Participant rows hide the guest buttons and show the label. Every field is set in
			// both branches because rows are recycled between guests and participants.
			holder.guestButtons.setVisibility(View.GONE);
			holder.messageText.setVisibility(View.VISIBLE);
			
			holder.messageText.setText(R.string.participant);
			// Every participant row gets the same label and badge, whatever the participant's
			// role.
			holder.messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myroom_participant_badge, 0, 0, 0);
		}
		else if (entity instanceof Guest)
		{
			final Guest guest = (Guest)entity;
			
			// Guest rows skip the avatar loader and draw initials from the guest's name instead.
			AvatarHelper.showInitials(holder.avatar, guest.getName());
			
			holder.statusText.setVisibility(View.GONE);
			
			holder.nameText.setText(guest.getName());
			
			holder.guestButtons.setVisibility(View.VISIBLE);
			holder.messageText.setVisibility(View.GONE);
			
			// New listeners are attached on each bind and replace the ones from any earlier
			// position. Each captures this row's final guest, so a click acts on the guest shown.
			holder.acceptButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(View view)
				{
					ClientCommonApplication.getInstance().getXmppManager().acceptGuest(guest);
				}
			});
			holder.declineButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(View view)
				{
					ClientCommonApplication.getInstance().getXmppManager().rejectGuest(guest);
				}
			});
			
			// The accessibility text joins the action word and the guest name with a space.
			holder.acceptButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.accept) + " " + guest.getName());
			holder.declineButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.decline) +" " + guest.getName());
		}
		
		return convertView;
	}

	public final void setGuests(Stack<Guest> guests)
	{
		this.guests = guests;
		notifyDataSetChanged();
	}

	public final int getCount()
	{
		int count = participants.size();
		// For example, 2 guests and 3 participants give 5 rows.
		if (guests != null && !guests.empty())
			count += guests.size();
		return count;
	}

	public final Object getItem(int position)
	{
		// With 2 guests, position 1 returns guests.get(1), and position 3 returns
		// participants.get(1). Stack.get indexes from the bottom of the stack, so the first guest
		// pushed comes first.
		if (guests == null || guests.empty())
			return participants.get(position);
		else if (position < guests.size())
			return guests.get(position);
		else
			return participants.get(position - guests.size());
	}

	public final long getItemId(int position)
	{
		return position;
	}
}
