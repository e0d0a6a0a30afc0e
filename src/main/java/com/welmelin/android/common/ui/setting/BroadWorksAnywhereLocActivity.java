/*
 * Edits a single Anywhere location through a preference screen and sends it to the XSI server.
 * LocationFragment binds each field to an alertloc_* key in the default preferences. The options
 * menu always offers Save, and offers Remove only when an existing number was passed in. save()
 * and delete() read those keys or the edited number and go through runOnServer, which makes the
 * XSI call on a new thread and finishes the activity once the call returns without an
 * XsiException.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.belrito.android.logging.Toaster;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.XsiErrors;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Adds or edits one Anywhere location. The Anywhere screen leaves the location's values in the
 * default preferences (the alertloc_* keys) and, when editing, passes its number as the
 * "alertloc_tn" extra. Save sends the location to the server; Delete removes an edited one.
 */
public class BroadWorksAnywhereLocActivity extends AppCompatActivity {

    /**
     * Menu item ids, matched in onOptionsItemSelected; any other id goes to the superclass.
     */
    private static final int MENU_SAVE = 1;
    private static final int MENU_DELETE = 2;

    /** The number of the edited location; null for a new one. */
    private String editedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE: keeps the window contents out of screenshots
        getWindow().setFlags(8192, 8192);
        // A missing extra gives null, which switches the menu, save() and delete() into
        // new-location mode.
        editedNumber = getIntent().getStringExtra("alertloc_tn");
        setTitle(R.string.callsettings_broadworks_anywhere);
        // After a rotation the FragmentManager restores LocationFragment itself, so it is only
        // created on a fresh start; creating it again would put a second instance over the
        // restored one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new LocationFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Remove is offered only for an edited location, since delete() needs editedNumber.
        if (editedNumber != null) {
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.remove);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            save();
            return true;
        } else if (item.getItemId() == MENU_DELETE) {
            delete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final AnywhereLocation location = new AnywhereLocation();
        // The boolean defaults mirror the check boxes' defaults in LocationFragment; for example,
        // an unset alertloc_active reads as true, as its check box shows.
        location.setPhoneNumber(prefs.getString("alertloc_tn", ""));
        location.setDescription(prefs.getString("alertloc_description", ""));
        location.setOutboundAlternateNumber(prefs.getString("alertloc_outbound_alternative_number", ""));
        location.setActive(prefs.getBoolean("alertloc_active", true));
        location.setCallControl(prefs.getBoolean("alertloc_call_control", false));
        location.setUseDiversionInhibitor(prefs.getBoolean("alertloc_diversion_inhibitor", false));
        location.setAnswerConfirmationRequired(prefs.getBoolean("alertloc_answer_confirmation", false));
        // An empty or missing number stops the save with a toast before any server call; the
        // description and the other fields may be empty.
        if (TextUtils.isEmpty(location.getPhoneNumber())) {
            Toaster.show(this, getString(R.string.nophonenumber));
            return;
        }
        runOnServer(new ServerCall() {
            @Override
            public void run(XsiClient xsi) throws XsiException {
                // New locations go through updateLocations. An edited one is sent with its
                // previous number as the key and the form's number inside location, and the two
                // may differ.
                if (editedNumber == null) {
                    xsi.updateLocations(location);
                } else {
                    xsi.setLocation(editedNumber, location);
                }
            }
        });
    }

    private void delete() {
        runOnServer(new ServerCall() {
            @Override
            public void run(XsiClient xsi) throws XsiException {
                xsi.deleteLocation(editedNumber);
            }
        });
    }

    private interface ServerCall {
        void run(XsiClient xsi) throws XsiException;
    }

    /** Runs the request off the UI thread and closes the screen when it succeeds. */
    private void runOnServer(final ServerCall call) {
        final Activity activity = this;
        // Network calls must stay off the UI thread; each Save or Remove press starts its own
        // thread.
        new Thread("AnywhereLocation") {
            @Override
            public void run() {
                try {
                    call.run(ClientCommonApplication.getInstance().getXsiClient());
                    // Reached only if the call threw no XsiException, so a failed save leaves the
                    // form open with its values for another try.
                    activity.finish();
                } catch (XsiException e) {
                    XsiErrors.showXsiError(activity, e);
                }
            }
        }.start();
    }

    /** The location's fields, bound to the alertloc_* preferences. */
    public static class LocationFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        /**
         * Builds the screen in code; the keys must match those save() reads, or edits made here
         * are not what gets sent.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Context context = getActivity();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            addText(screen, "alertloc_tn", R.string.phonenumber, InputType.TYPE_CLASS_PHONE);
            addText(screen, "alertloc_description", R.string.description, InputType.TYPE_CLASS_TEXT);
            addCheck(screen, "alertloc_active", R.string.location_active, true);
            addText(screen, "alertloc_outbound_alternative_number", R.string.outbound_alternate_number,
                InputType.TYPE_CLASS_PHONE);
            addCheck(screen, "alertloc_call_control", R.string.call_control, false);
            addCheck(screen, "alertloc_diversion_inhibitor", R.string.diversion_inhibitor, false);
            addCheck(screen, "alertloc_answer_confirmation", R.string.answer_confirmation, false);
            setPreferenceScreen(screen);
        }

        private void addText(PreferenceScreen screen, String key, int titleId, int inputType) {
            EditTextPreference text = new EditTextPreference(screen.getContext());
            text.setKey(key);
            text.setTitle(titleId);
            text.setDialogTitle(titleId);
            text.getEditText().setInputType(inputType);
            text.setOnPreferenceChangeListener(this);
            screen.addPreference(text);
            // Set after addPreference because the stored text is only loaded once the preference
            // joins the screen; set earlier, it would be null.
            text.setSummary(text.getText());
        }

        private void addCheck(PreferenceScreen screen, String key, int titleId, boolean defaultValue) {
            CheckBoxPreference check = new CheckBoxPreference(screen.getContext());
            check.setKey(key);
            check.setTitle(titleId);
            // Used only when the key has no stored value yet; active defaults to true, the others
            // to false.
            check.setDefaultValue(defaultValue);
            screen.addPreference(check);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only text fields register this listener, so newValue is a String; returning true
            // lets the new value be stored.
            preference.setSummary((String) newValue);
            return true;
        }
    }
}
