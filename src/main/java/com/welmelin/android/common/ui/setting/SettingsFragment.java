/*
 * Builds the preferences screen in code from the UcConfiguration. Each name-order list appears
 * only if the configuration lets the user pick it, and the push check box appears only if push is
 * enabled. Every list goes through addList, which labels the choices and seeds the configured
 * default when nothing is stored; onPreferenceChange keeps the summary showing the chosen label.
 * The troubleshooting entry is always added last.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.belrito.android.common.config.UcConfiguration;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The preferences screen: the contact name orders the configuration lets the user choose (sort
 * order, display order, short names), stored under the keys PreferenceStore reads, whether a push
 * turns the own locations off, and the way to the troubleshooting screen.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        // Before login there is no configuration, and only troubleshooting is offered.
        UcConfiguration config = ClientCommonApplication.getInstance().getUcConfiguration();
        if (config != null) {
            // Values and labels pair by index: "first" is shown with name_order_first and "last"
            // with name_order_last. Both order lists share these arrays.
            String[] orderValues = {"first", "last"};
            int[] orderLabels = {R.string.name_order_first, R.string.name_order_last};
            if (config.isSortOrderUserDefined()) {
                addList(screen, "sort_name_order", R.string.sort_name_order, orderValues, orderLabels,
                    config.getSortOrder());
            }
            if (config.isNameDisplayOrderUserSelectable()) {
                addList(screen, "display_name_order", R.string.display_name_order, orderValues, orderLabels,
                    config.getDefaultNameDisplayOrder());
            }
            if (config.isShortNameOrderUserSelectable()) {
                addList(screen, "short_name", R.string.short_names,
                    new String[] {"fullname", "firstinit", "lastinit", "firstonly", "lastonly"},
                    new int[] {R.string.short_name_full, R.string.short_name_first_initial,
                        R.string.short_name_last_initial, R.string.short_name_first_only,
                        R.string.short_name_last_only},
                    config.getDefaultShortNameOrder());
            }
            // With push in use: the key BasePreferences.isDeactivateLocationsOnPush reads (J10: PushLocationManager).
            if (config.isPushNotificationEnabled()) {
                // No default is set, so the box starts unchecked until the user ticks it.
                CheckBoxPreference deactivateLocations = new CheckBoxPreference(context);
                deactivateLocations.setKey("deactivate_locations_on_push");
                deactivateLocations.setTitle(R.string.deactivate_locations_on_push);
                screen.addPreference(deactivateLocations);
            }
        }

        Preference troubleshooting = new Preference(context);
        troubleshooting.setTitle(R.string.troubleshooting);
        // Tapping it starts TroubleshootingActivity through the preference's intent, so no click
        // listener is needed.
        troubleshooting.setIntent(new Intent(context, TroubleshootingActivity.class));
        screen.addPreference(troubleshooting);

        setPreferenceScreen(screen);
    }

    private void addList(PreferenceScreen screen, String key, int titleId, String[] values, int[] labelIds,
            String defaultValue) {
        // Labels are resolved from resource ids here because ListPreference needs the text itself.
        String[] labels = new String[labelIds.length];
        for (int i = 0; i < labelIds.length; i++) {
            labels[i] = getString(labelIds[i]);
        }
        ListPreference list = new ListPreference(screen.getContext());
        list.setKey(key);
        list.setTitle(titleId);
        list.setDialogTitle(titleId);
        list.setEntries(labels);
        list.setEntryValues(values);
        // Applies only when the key has no stored value; the explicit setValue below covers the
        // same case.
        list.setDefaultValue(defaultValue);
        list.setOnPreferenceChangeListener(this);
        screen.addPreference(list);
        // getValue is null when nothing is stored. setValue then writes the default to the
        // preferences, so readers of the key see it even before the user opens the list.
        if (list.getValue() == null) {
            list.setValue(defaultValue);
        }
        // getEntry maps the value to its label; for example, a stored "last" shows the
        // name_order_last text. A value not in the list gives null.
        list.setSummary(list.getEntry());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference list = (ListPreference) preference;
        // Every listener here is on a ListPreference from addList, so the cast holds; an unknown
        // value gives index -1 and clears the summary.
        int index = list.findIndexOfValue((String) newValue);
        list.setSummary(index >= 0 ? list.getEntries()[index] : null);
        return true;
    }
}
