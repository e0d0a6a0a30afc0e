/*
 * Hosts pop-up alert dialogs of a few fixed types, requested by intents that carry the show-alert
 * action and a dialog type extra. Shown dialogs are kept in a static map keyed by type, shared by
 * every instance of the activity, and each button removes its own entry. After changes, the
 * activity reshows any stored dialog that is not on screen. It finishes itself once the map holds
 * no dialog, so it lives only while a dialog is pending. onDestroy dismisses and clears
 * everything.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.HashMap;

import com.belrito.android.logging.Logger;

import org.belrito.common.ui.R;

public class DialogActivity extends Activity
{

    private static final String TAG = Logger.getTag(DialogActivity.class);

    /**
     * Static, so it outlives any single activity instance. put replaces the value for an existing
     * type, so the map holds at most one dialog per type string.
     */
    static HashMap<String, ButtonDialog> activeDialogs = new HashMap<String, ButtonDialog>();

    /**
     * True while at least one dialog type has an entry, whether or not its dialog is on screen.
     */
    public static boolean hasActiveDialogs()
    {
        return !activeDialogs.isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "DialogActivity:onCreate");
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        handleIntent(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Logger.log(TAG, "DialogActivity:onNewIntent");
        // setIntent makes getIntent return the newest request, not the one that first created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so an activity resumed with an empty map finishes at once.
        showPendingDialogs();
    }

    private void handleIntent(Intent intent)
    {
        String action = intent.getAction();
        // The action match ignores case. Any other action, null included, only shows pending
        // dialogs.
        if ("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG".equalsIgnoreCase(action))
        {
            final String dialogType = intent.getStringExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE");
            // A null or empty type adds nothing. It only reshows what is pending, and finishes the
            // activity if the map is empty.
            if (TextUtils.isEmpty(dialogType))
            {
                showPendingDialogs();
            }
            else
            {
                ButtonDialog.Builder builder = new ButtonDialog.Builder(this);
                // Each known type sets its own title and message. Type strings are compared
                // exactly, unlike the action.
                if (dialogType.equals("ANYWHERE DIALOG"))
                {
                    String anywhereTitleStr;
                    // If formatting with the feature name throws, the title string is read
                    // unformatted instead. The summary below follows the same rule.
                    try
                    {
                        anywhereTitleStr =
                                getString(R.string.broadworks_anywhere_reminder_title,
                                        getString(R.string.callsettings_broadworks_anywhere));
                    }
                    catch (Exception mfe)
                    {
                        anywhereTitleStr = getString(R.string.broadworks_anywhere_reminder_title);
                    }
                    String anywhereSummaryStr;
                    try
                    {
                        anywhereSummaryStr =
                                getString(R.string.broadworks_anywhere_reminder,
                                        getString(R.string.callsettings_broadworks_anywhere));
                    }
                    catch (Exception mfe)
                    {
                        anywhereSummaryStr = getString(R.string.broadworks_anywhere_reminder);
                    }
                    builder.setTitle(anywhereTitleStr).setMessage(anywhereSummaryStr);
                }
                else if (dialogType.equals("EMERGENCY_DIALOG"))
                {
                    builder.setMessageById(R.string.emergency_warning_text_short).setTitleById(R.string.emergency_warning_title);
                }
                else if (dialogType.equals("WELCOME_DIALOG"))
                {
                    builder.setMessageById(R.string.welcome_text_short).setTitleById(R.string.welcome_title);
                }
                else if (dialogType.equals("WIFI_DIALOG"))
                {
                    // The Wi-Fi dialog sets only a message and no title.
                    builder.setMessageById(R.string.wifi_text_short);
                }
                // Only the Wi-Fi dialog gets a cancel button and a cancel listener. Every button
                // removes its type from the map before dismissing. An unrecognised type still gets
                // a dialog with only an OK button.
                if (!dialogType.equals("WIFI_DIALOG"))
                {
                    builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichOption)
                        {
                            removeDialog(dialogType, dialog);
                        }
                    });
                }
                else
                {
                    builder.setPositiveButton(R.string.wifi_btn_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichOption)
                        {
                            removeDialog(dialogType, dialog);
                        }
                    });
                    builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichOption)
                        {
                            removeDialog(dialogType, dialog);
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            removeDialog(dialogType, dialog);
                        }
                    });
                }
                ButtonDialog alertDialog = builder.create();
                alertDialog.show();
                // This is put after show(). A second request of the same type replaces the map
                // entry for that type and dismisses the earlier dialog.
                ButtonDialog previousDialog = activeDialogs.put(dialogType, alertDialog);
                if (previousDialog != null && previousDialog.isShowing())
                {
                    previousDialog.dismiss();
                }
            }
        }
        else
        {
            showPendingDialogs();
        }
    }

    /**
     * Drops the type's entry before dismissing, then calls showPendingDialogs, which finishes the
     * activity when this was the last dialog.
     */
    private void removeDialog(String dialogType, DialogInterface dialog)
    {
        activeDialogs.remove(dialogType);
        // Catching the exception lets showPendingDialogs still run after a dismiss that fails.
        try
        {
            dialog.dismiss();
        }
        catch (IllegalArgumentException e)
        {
            // The dialog's window may already be gone
        }
        showPendingDialogs();
    }
    
    /**
     * Calls finish() when the map is empty or every value in it is null. Otherwise it shows each
     * stored dialog that is not already showing.
     */
    final void showPendingDialogs()
    {
        // Check for Any active Dialogs here
        if(activeDialogs.isEmpty())
        {
            finish();
        }
        else
        {
            boolean hasShown = false;
            for (String key : activeDialogs.keySet())
            {
                ButtonDialog dialog = activeDialogs.get(key);
                if (dialog != null)
                {
                    hasShown= true;
                    if (!dialog.isShowing())
                    {
                        dialog.show();
                    }
                }
            }
            // hasShown becomes true once any non-null dialog is found, even one already on screen,
            // so only a map of null values reaches this finish.
            if(!hasShown)
            {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        Logger.log(TAG, "DialogActivity:onDestroy");
        // Dismisses on-screen dialogs and drops them from the map so their windows do not outlive
        // the activity.
        for (ButtonDialog dialog : activeDialogs.values())
        {
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
        activeDialogs.clear();
        super.onDestroy();
    }
}
