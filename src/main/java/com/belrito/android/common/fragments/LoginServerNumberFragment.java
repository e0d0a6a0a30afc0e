/*
 * Collects the server profile and phone number used to log in. A spinner of server profiles,
 * hidden when there is only one, stores the chosen ServerProfile as the server field's tag; the
 * Continue button reads it from there. Manual profiles show editable server address and XSI path
 * fields, while others use the profile's own values. Text watchers keep Continue enabled only
 * while every shown, required field has text; the phone field is hidden and not required on
 * devices without telephony. Continue validates the URL, saves url, path, domain and phone to
 * PreferenceStore, then calls the host activity as an OnContinueListener with whether the server
 * text changed.
 */
package com.belrito.android.common.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapters.RegionAdapter;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.invite.ServerProfile;
import com.belrito.android.common.login2.LoginMenuProvider;
import com.belrito.android.xsilibrary.XsiClient;
import com.welmelin.android.common.helpers.ActivityHelper;

import java.util.List;

import nz.co.spark.cloudphone.android.R;

/**
 * Fragment for selecting the server and the phone number used to log in
 */
public class LoginServerNumberFragment extends Fragment {

    /**
     * Interface definition for a callback to be invoked when the user presses Continue button
     */
    public interface OnContinueListener {
        /**
         * Invoked when the user presses Continue button
         * @param serverChange true if the user changed the server address, false if didn't change
         */
        void onContinue(boolean serverChange);
    }

    /**
     * Set to true by the server field watcher once its text differs from the stored URL; nothing
     * here sets it back to false.
     */
    private boolean serverChanged;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_server_number_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without telephony the phone field and tooltip are hidden and Continue does not need a
        // phone number.
        final boolean noPhone = !ActivityHelper.canUseTelephony(getActivity());

        final Spinner regionSelector = (Spinner) view.findViewById(R.id.region_selector);
        final List<ServerProfile> loginMenuItems = LoginMenuProvider.getLoginMenuItems();
        final RegionAdapter loginInfoAdapter = new RegionAdapter(getActivity(), loginMenuItems);
        regionSelector.setAdapter(loginInfoAdapter);

        // The stored URL and path are wrapped in a ServerProfile so that the adapter can find the
        // matching spinner row for preselection.
        final String serverUrl = PreferenceStore.getXsiUrl();
        final String xsiPath = PreferenceStore.getXsiActionsPath();
        ServerProfile info = new ServerProfile();
        info.setLoginUrl(serverUrl);
        info.setXsiPath(xsiPath);

        final EditText serverEdit = (EditText) view.findViewById(R.id.login_server_address);
        final EditText xsiPathEdit = (EditText) view.findViewById(R.id.login_xsi_actions_path);
        final EditText phoneEdit = (EditText) view.findViewById(R.id.login_phone_number);
        final Button continueButton = (Button) view.findViewById(R.id.login_continue);
        final TextView tooltip = (TextView) view.findViewById(R.id.login_enter_number_tooltip);

        regionSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ServerProfile info = loginInfoAdapter.getRegion(position);
                // The chosen profile is kept on the server field as its tag; the Continue handler
                // reads it back from there.
                serverEdit.setTag(info);
                serverEdit.setText(info.getLoginUrl());
                xsiPathEdit.setText(info.getXsiPath());
                // Only manual profiles let the user edit the server address and XSI path.
                if (info.isManual()) {
                    serverEdit.setVisibility(View.VISIBLE);
                    xsiPathEdit.setVisibility(View.VISIBLE);
                } else {
                    serverEdit.setVisibility(View.GONE);
                    xsiPathEdit.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /* no-op */
            }
        });
        // With more than one profile the spinner is shown and preselects the stored one; with
        // exactly one, the spinner is hidden and that profile is set as the tag directly. With
        // none, neither branch runs.
        if (loginMenuItems.size() > 1) {
            regionSelector.setVisibility(View.VISIBLE);
            regionSelector.setSelection(loginInfoAdapter.getPosition(info));
        } else if (loginMenuItems.size() == 1) {
            regionSelector.setVisibility(View.GONE);
            info = loginMenuItems.get(0);
            serverEdit.setTag(info);
            serverEdit.setText(info.getLoginUrl());
            xsiPathEdit.setText(info.getXsiPath());
        }

        // A single fixed profile hides both server fields; in every other case the server field is
        // shown and the stored URL and path, when present, replace the profile's own text.
        if (loginMenuItems.size() == 1 && !loginMenuItems.get(0).isManual()) {
          serverEdit.setVisibility(View.GONE);
          xsiPathEdit.setVisibility(View.GONE);
        } else {

          serverEdit.setVisibility(View.VISIBLE);
          String storedXsiUrl = PreferenceStore.getXsiUrl();
          if (!TextUtils.isEmpty(storedXsiUrl)) {
            serverEdit.setText(storedXsiUrl);
            xsiPathEdit.setText(xsiPath);
          }

          serverEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
              // With server text present, Continue is enabled if no phone is needed or the phone
              // field has non-blank text; an empty server field always disables it.
              if (s.length() != 0) {
                if (noPhone) {
                  continueButton.setEnabled(true);
                } else {
                  if (!TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                    continueButton.setEnabled(true);
                  } else {
                    continueButton.setEnabled(false);
                  }
                }
              } else {
                continueButton.setEnabled(false);
              }
            }

            @Override
            public void afterTextChanged(final Editable s) {
              // The comparison ignores case, so a stored "Host" and a typed "host" count as
              // unchanged.
              if (!serverUrl.equalsIgnoreCase(serverEdit.getText().toString())) {
                serverChanged = true;
              }
            }
          });
        }

        if (noPhone) {
            phoneEdit.setVisibility(View.GONE);
            tooltip.setVisibility(View.GONE);
        } else {
            final String phone = PreferenceStore.getPhoneNumber();
            phoneEdit.setText(phone);
            phoneEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start,
                        final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before,
                        final int count) {
                    boolean phoneEnabled;
                    // The tooltip shows only while the phone field is empty.
                    if (s.length() != 0) {
                        tooltip.setVisibility(View.GONE);
                        phoneEnabled = true;
                    } else {
                        tooltip.setVisibility(View.VISIBLE);
                        phoneEnabled = false;
                    }
                    if (phoneEnabled) {//Phone number entered
                      // With a single fixed profile the server field is hidden, so a phone number
                      // alone enables Continue; otherwise the server text must also be non-blank.
                      if (loginMenuItems.size() == 1 && !loginMenuItems.get(0).isManual()) {
                        continueButton.setEnabled(true);
                      } else {
                        //Check if server address is entered
                        if (!TextUtils.isEmpty(serverEdit.getText().toString().trim())) {
                          continueButton.setEnabled(true);
                        } else {
                          continueButton.setEnabled(false);
                        }
                      }
                    } else {//No phone number entered
                        continueButton.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(final Editable s) {

                }
            });
            // Sets the initial tooltip state from the saved number, since the watcher only reacts
            // to later edits.
            if (TextUtils.isEmpty(phone)) {
                tooltip.setVisibility(View.VISIBLE);
            } else {
                tooltip.setVisibility(View.GONE);
            }
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was set either by the spinner listener or by the single-profile branch
                // above.
                ServerProfile info = (ServerProfile) serverEdit.getTag();
                String url = info.getLoginUrl();
                String path = info.getXsiPath();
                // Manual profiles use the typed values; other profiles use their own URL and path
                // whatever the fields show.
                if (info.isManual()) {
                    url = serverEdit.getText().toString();
                    path = xsiPathEdit.getText().toString();
                }
                // Only the URL is trimmed; the XSI path is saved as given.
                url = url.trim();
                // An invalid URL shows a toast and saves nothing.
                if (XsiClient.isValidServerUrl(url)) {
                    PreferenceStore.setXsiUrl(url);
                    PreferenceStore.setXsiActionsPath(path);
                    PreferenceStore.setXsiDomain(info.getDomain());
                    // When the phone field is hidden this saves whatever text the field holds,
                    // trimmed.
                    PreferenceStore.setPhoneNumber(phoneEdit.getText().toString().trim());
                    ActivityHelper.hideKeyboard(getActivity(), continueButton);
                    ((OnContinueListener) getActivity()).onContinue(serverChanged);
                } else {
                    Toast.makeText(getActivity(), R.string.invalidcontactname, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Initial state: the server text must be non-empty, and the phone text too unless there is
        // no telephony. These checks use the raw text without trimming.
        continueButton.setEnabled(
                (noPhone || !TextUtils.isEmpty(phoneEdit.getText().toString()))
                        && !TextUtils.isEmpty(serverEdit.getText().toString())
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        LoginMenuProvider.refreshUserDefinedItem();
    }

}
