/*
 * Shows contact search results as rows with the contact's name, a second line holding either the
 * display name or the callable number, a number-type label, an avatar and a selection background.
 * The name and the second line pass through a search highlighter with the current search string.
 * setSelectedContact and clearSelection store the marked contact and trigger a redraw, during
 * which getView compares each row's contact with it to pick the background.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.avatar.ContactPhotoLoader;
import com.belrito.android.common.contacts.NumberTypeLabels;
import com.belrito.android.common.view.text.SearchHighlighter;
import com.belrito.android.xsilibrary.model.Contact;
import com.belrito.android.xsilibrary.model.UcPhoneNumber;
import com.welmelin.android.common.helpers.ContactNames;

public final class ContactSearchAdapter extends BaseAdapter
{

    /**
     * Holds a row's four views for reuse; in this adapter timeView shows the number's type label.
     */
    private static final class ViewHolder
    {

        TextView nameView;
        TextView messageView;
        TextView timeView;
        ImageView avatarView;

    }

    private LayoutInflater inflater;
    private ArrayList<Contact> contacts;
    private ContactPhotoLoader imageLoader;
    private String searchString;
    private Contact selectedContact;
    private SearchHighlighter highlighter;

    public ContactSearchAdapter(final Context context, final ArrayList<Contact> results, final String searchString)
    {
        imageLoader = ClientCommonApplication.getInstance().getContactPhotoLoader();
        this.contacts = results;
        this.inflater = LayoutInflater.from(context);
        this.searchString = searchString;
        this.highlighter = new SearchHighlighter(context);
    }

    /**
     * Only stores the new list and query; nothing in this method notifies observers.
     */
    public void updateResults(final ArrayList<Contact> results, final String searchString)
    {
        this.contacts = results;
        this.searchString = searchString;
    }

    @Override
    public int getCount()
    {
        return this.contacts.size();
    }

    @Override
    public Object getItem(final int position)
    {
        return this.contacts.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.chatlist_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.contactname);
            holder.messageView = (TextView) convertView.findViewById(R.id.message_text_view);
            holder.timeView = (TextView) convertView.findViewById(R.id.lastmessage_time);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        final Contact contactInfo = this.contacts.get(position);

        String name = ContactNames.getDirectoryContactName(contactInfo);

        holder.nameView.setText(highlighter.highlight(name, searchString));

        final UcPhoneNumber number = contactInfo.getCallableNumber();

        final String presence = contactInfo.getDisplayName();

        // The display name replaces the number only when group-name search is enabled in the
        // configuration, the display name is non-empty and it contains the search text as a
        // case-sensitive substring, in which case the label line is hidden; for example, display
        // name "Support Team" with search "Team" takes this branch, but with search "team" it does
        // not.
        if (ClientCommonApplication.getInstance().getUcConfiguration().isGroupNameSearchEnabled() && !TextUtils.isEmpty(presence)
            && presence.contains(searchString))
        {
            holder.messageView.setText(highlighter.highlight(presence, searchString));
            holder.timeView.setVisibility(View.GONE);
        }
        else
        {
            // Otherwise the callable number is shown and the label line is made visible again,
            // which also undoes a GONE left on a recycled row.
            holder.messageView.setText(highlighter.highlight(number.getNumber(), searchString));
            holder.timeView.setVisibility(View.VISIBLE);
        }

        final String key = contactInfo.getKey();
        holder.avatarView.setTag(key);
        if (contactInfo.isFromLocal())
        {
            imageLoader.loadAvatar(key, holder.avatarView, ContactNames.getDirectoryContactName(contactInfo));
        }
        else
        {
            ClientCommonApplication.getInstance().getContactPhotoLoader()
                    .loadAvatar(key, holder.avatarView, ContactNames.getDirectoryContactName(contactInfo));
        }

        // A label id of 0 means there is no string resource for the number type, so the number's
        // own label text is shown instead.
        final int labelId = NumberTypeLabels.getNumberTypeLabel(number);
        if (labelId == 0)
        {
            holder.timeView.setText(number.getLabel());
        }
        else
        {
            holder.timeView.setText(labelId);
        }

        // Marks the row when its contact equals the selected one; for local contacts the local
        // numbers must also match, so two local entries that compare equal but carry different
        // local numbers are not both marked.
        if (contactInfo.equals(this.selectedContact)
            && (!contactInfo.isFromLocal() || (contactInfo.isFromLocal() && contactInfo
                    .getLocalNumber().equals(this.selectedContact.getLocalNumber()))))
        {
            // Both branches set the background, so a recycled row does not keep the previous row's
            // selected look.
            convertView.setBackgroundResource(R.drawable.listitem_background_selected);
        }
        else
        {
            convertView.setBackgroundResource(R.drawable.listitem_background);
        }
        return convertView;
    }

    /**
     * Stores the contact to mark and redraws so that getView repaints every visible row's
     * background.
     */
    public void setSelectedContact(final Contact selectedContact)
    {
        this.selectedContact = selectedContact;
        notifyDataSetChanged();
    }

    public void clearSelection()
    {
        this.selectedContact = null;
        notifyDataSetChanged();
    }

}
