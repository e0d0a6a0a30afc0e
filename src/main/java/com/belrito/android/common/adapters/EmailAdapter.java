/*
 * Lists a contact's email addresses, each shown as a label, the address and a button that passes
 * the address to a ContactActionListener. It reuses a contact row layout whose view ids name phone
 * numbers, turning its voice call button into an email button when a row is first inflated.
 * Long-pressing an address goes to one shared CopyOnLongClickListener.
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

import com.belrito.android.common.listeners.ContactActionListener;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import com.welmelin.android.common.helpers.CopyOnLongClickListener;
import com.belrito.android.xsilibrary.core.EmailAddress;

public final class EmailAdapter extends BaseAdapter
{

    private static final class ViewHolder
    {

        TextView labelView;
        TextView valueView;
        ImageView callButton;

    }

    /**
     * A single instance serves the address view of every row.
     */
    private final CopyOnLongClickListener longClickListener;
    private ArrayList<EmailAddress> emails;
    private ContactActionListener listener;
    private Context context;

    public EmailAdapter(final Context context, final ArrayList<EmailAddress> emails,
            final ContactActionListener listener)
    {
        this.longClickListener = new CopyOnLongClickListener();
        this.emails = emails;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return emails.size();
    }

    @Override
    public Object getItem(final int position)
    {
        return emails.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        ViewHolder holder;
        View view = convertView;
        if (view == null)
        {
            // Setup that never changes (the long-click listener, the visible button bar, the email
            // icon and its description) happens only on first inflation, and recycled rows keep
            // it.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService("layout_inflater");
            view = inflater.inflate(R.layout.xmppbuddy_contact_item_layout, null);
            holder = new ViewHolder();
            holder.labelView = (TextView) view.findViewById(R.id.phone_number_label);
            holder.valueView = (TextView) view.findViewById(R.id.phone_number_text);
            holder.valueView.setOnLongClickListener(longClickListener);
            View buttons = view.findViewById(R.id.buttons_layout);
            buttons.setVisibility(View.VISIBLE);
            holder.callButton = (ImageView) view.findViewById(R.id.voice_call_button);
            holder.callButton.setImageResource(R.drawable.contactcard_email);
            // The content description is read through the application instance, not through the
            // adapter's context.
            holder.callButton.setContentDescription(
                    ClientCommonApplication.getInstance().getString(R.string.accessibility_email));
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        final EmailAddress email = emails.get(position);
        // With no label the row shows only the email string; otherwise the label is appended, so
        // label "Work" gives the email string, then " - ", then "Work".
        String label = email.getLabel();
        if (TextUtils.isEmpty(label))
        {
            holder.labelView.setText(R.string.email);
        }
        else
        {
            holder.labelView.setText(context.getString(R.string.email) + " - " + label);
        }

        holder.valueView.setText(email.getAddress());

        // A new click listener replaces the old one on every bind, so a recycled button sends the
        // address of the row it now shows; it captures the final email of this call.
        holder.callButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // With a null listener the button does nothing.
                if (listener != null)
                {
                    listener.sendEmail(email.getAddress());
                }
            }
        });
        return view;
    }

}
