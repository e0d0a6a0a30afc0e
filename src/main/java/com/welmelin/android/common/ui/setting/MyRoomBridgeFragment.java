/*
 * Shows four editable text fields for the My Room bridge and, on request, sends their stored
 * values on. onCreate builds the fields in code, each with its own input type, and each edit
 * updates that field's summary. saveRoomBridge later reads the same four keys back from the
 * default preferences.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.belrito.android.logging.Logger;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The call bridge of the user's My Room: dial-in number, conference id, moderator PIN and security
 * PIN. The values are kept in the default preferences; saveRoomBridge hands them to the My Room
 * data manager, which publishes the bridge.
 */
public class MyRoomBridgeFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static final String TAG = Logger.getTag(MyRoomBridgeFragment.class);

    /**
     * Package-visible so other classes in this package can read or clear the same entries.
     */
    static final String KEY_DIAL_NUMBER = "my_room_bridge_dial_number";
    static final String KEY_CONFERENCE_ID = "my_room_bridge_conference_id";
    static final String KEY_MODERATOR_PIN = "my_room_bridge_moderator_pin";
    static final String KEY_SECURITY_PIN = "my_room_bridge_security_pin";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        addField(screen, KEY_DIAL_NUMBER, R.string.dial_in_number, InputType.TYPE_CLASS_PHONE);
        // The conference id and both PINs get a number keypad; the dial-in number gets the phone
        // keypad, which also offers symbols such as +.
        addField(screen, KEY_CONFERENCE_ID, R.string.hintconferenceid, InputType.TYPE_CLASS_NUMBER);
        addField(screen, KEY_MODERATOR_PIN, R.string.moderator_pin, InputType.TYPE_CLASS_NUMBER);
        addField(screen, KEY_SECURITY_PIN, R.string.hintsecuritypin, InputType.TYPE_CLASS_NUMBER);
        setPreferenceScreen(screen);
    }

    private void addField(PreferenceScreen screen, String key, int titleId, int inputType) {
        EditTextPreference field = new EditTextPreference(screen.getContext());
        field.setKey(key);
        field.setTitle(titleId);
        field.setDialogTitle(titleId);
        field.getEditText().setInputType(inputType);
        field.setOnPreferenceChangeListener(this);
        screen.addPreference(field);
        // Set after addPreference, once the stored text is loaded, so the summary shows the saved
        // value; it is null when nothing is stored.
        field.setSummary(field.getText());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast holds because only addField's text fields register this listener; returning
        // true lets the value be stored.
        preference.setSummary((String) newValue);
        return true;
    }

    /** Publishes the bridge with the values entered. */
    public final void saveRoomBridge() {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Read through the application context, so no attached activity is needed here; missing
        // keys become empty strings.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        final String dial = prefs.getString(KEY_DIAL_NUMBER, "");
        final String id = prefs.getString(KEY_CONFERENCE_ID, "");
        final String pin = prefs.getString(KEY_MODERATOR_PIN, "");
        // The values are read here on the caller's thread and captured, so later edits don't
        // change what the thread sends.
        final String securityPin = prefs.getString(KEY_SECURITY_PIN, "");
        // The bridge goes out over XMPP and XSI, off the UI thread.
        new Thread("SaveMyRoomBridge") {
            @Override
            public void run() {
                Logger.log(TAG, "saveRoomBridge");
                app.getMyRoomManager().updateMyRoomBridgeData(dial, id, pin, securityPin);
            }
        }.start();
    }
}
