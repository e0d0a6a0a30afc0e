/*
 * Static helpers for activities: hiding the soft keyboard, picking and texting one of a contact's
 * numbers, reading dimensions, checking telephony support and opening the configured help page.
 * showNumberChooser and sendSms work as a pair: the chooser either texts the only number at once
 * or shows a dialog whose taps feed sendSms. When no installed app can handle a launch, the user
 * gets a "feature not supported" toast instead of an exception.
 */
package com.welmelin.android.common.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.config.AppConfig;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.logging.Toaster;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

public final class ActivityHelper
{
    public static void hideKeyboard(final Context context, final View view)
    {
        // A null context or view makes this a no-op; the view's window token tells the input
        // method which window to close the keyboard for.
        if (context != null && view != null)
        {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showNumberChooser(final Activity activity, final ArrayList<String> numbers, final String contactName)
    {
        // An empty list does nothing, a single number is texted straight away with no dialog, and
        // two or more numbers are listed in a dialog titled with the contact name.
        if (!numbers.isEmpty())
        {
            if (numbers.size() > 1)
            {
                final ArrayList<OptionItem> list = new ArrayList<OptionItem>();
                for (final String s : numbers)
                {
                    list.add(new OptionItem(s));
                }
                final OptionsAdapter adapter = new OptionsAdapter(activity, list);

                final ListView listView = new ListView(activity);
                listView.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
                listView.setDividerHeight(1);
                listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
                listView.setAdapter(adapter);

                final ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
                builder.setTitle(contactName).setCustomView(listView).setCancelable(true).setCanceledOnTouchOutside();

                final ButtonDialog buttonDialog = builder.create();

                // The listener is attached after create() so the click handler can capture
                // buttonDialog and close it once the chosen label has been handed to sendSms.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
                    {
                        sendSms(activity, adapter.getItem(position).getLabel());
                        buttonDialog.dismiss();
                    }
                });

                buttonDialog.show();
            }
            else
            {
                sendSms(activity, numbers.get(0));
            }
        }
    }

    public static void sendSms(final Activity activity, final String number)
    {
        if (!TextUtils.isEmpty(number))
        {
            // ACTION_SENDTO with an smsto: URI targets messaging apps, and the number is
            // URI-encoded so characters such as '+' or '#' survive parsing; a null or empty number
            // is ignored.
            final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("smsto:" + Uri.encode(number)));

            try
            {
                activity.startActivity(sendIntent);
            }
            catch (final ActivityNotFoundException e)
            {
                Toaster.show(activity, activity.getString(R.string.feature_not_supported));
            }
        }
    }

    public static int getPixelOffset(final Context context, final int resourceId)
    {
        // Converts the dimension resource to pixels for the current density, dropping the fraction
        // to give an int.
        return context.getResources().getDimensionPixelOffset(resourceId);
    }

    public static boolean hasTelephony(final Context ctx)
    {
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Any phone type other than PHONE_TYPE_NONE counts as telephony, so a device without a
        // phone radio returns false.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean canUseTelephony(final Context ctx)
    {
        // Both must hold, so the AppConfig flag alone cannot enable telephony on a device without
        // a radio.
        return hasTelephony(ctx) && AppConfig.showPhoneNumberOnLogin;
    }

    public static void openHelpUrl(final Activity activity)
    {
        String url = PreferenceStore.getConfigHelpUrl();
        if (url.isEmpty())
        {
            Toaster.show(activity, activity.getString(R.string.feature_not_supported));
        }
        else
        {
            String fullPathUrl = url.toLowerCase();
            if (!(fullPathUrl.startsWith("http://") || fullPathUrl.startsWith("https://")))
            {
                url = "https://" + url;
            }
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try
            {
                activity.startActivity(intent);
            }
            catch (final ActivityNotFoundException e)
            {
                Toaster.show(activity, activity.getString(R.string.feature_not_supported));
            }
        }
    }
}
