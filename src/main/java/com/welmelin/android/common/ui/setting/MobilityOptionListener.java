/*
 * Stores the dialing option chosen in the outgoing call dialog into the fragment's CallSettings,
 * then rebuilds the fragment's list. The radio ids map to the numbers the fragment reads: call
 * through 0, call back 1, mobile 2, VoIP 3, ask 4.
 */
package com.welmelin.android.common.ui.setting;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import nz.co.spark.cloudphone.android.R;

/**
 * A listener for the mobility configuration dialog. Updates the mobility configuration
 * settings depending on the state of the given radio group.
 */
final class MobilityOptionListener implements DialogInterface.OnClickListener {

    final CallSettingsFragment _this;

    final RadioGroup group;

    MobilityOptionListener(CallSettingsFragment c, RadioGroup r) {
        _this = c;
        group = r;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        int checkedId = group.getCheckedRadioButtonId();
        if (checkedId == R.id.mobility_mobile) {
            _this.callSettings.setOutgoingCallOption(2);
        } else if (checkedId == R.id.mobility_callback) {
            _this.callSettings.setOutgoingCallOption(1);
        } else if (checkedId == R.id.mobility_voip) {
            _this.callSettings.setOutgoingCallOption(3);
        } else if (checkedId == R.id.mobility_callthrough) {
            _this.callSettings.setOutgoingCallOption(0);
        } else {
            // Any other id, including -1 when nothing is checked, stores 4 (ask).
            _this.callSettings.setOutgoingCallOption(4);
        }
        dialog.dismiss();
        _this.buildSettingsList();
    }
}
