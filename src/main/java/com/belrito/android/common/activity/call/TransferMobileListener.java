/*
 * Transfer button of the transfer-to-mobile dialog. It hides the keyboard, reads and trims the
 * typed number, and closes the dialog through CallController. When the number isn't empty, it then
 * starts a direct transfer to it with the stored activity.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.belrito.android.common.activity.view.PhoneNumberEditText;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ContactUtils;

/**
 * Transfer button of the transfer-to-mobile dialog: the current call is transferred directly to
 * the number in the field.
 */
final class TransferMobileListener implements DialogInterface.OnClickListener
{

    final CallFragment fragment;
    final PhoneNumberEditText numberField;
    final Activity activity;

    TransferMobileListener(final CallFragment _callFragment, final PhoneNumberEditText _numberField,
            final Activity _activity)
    {
        fragment = _callFragment;
        numberField = _numberField;
        activity = _activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        ContactUtils.hideKeyboard(activity, numberField);
        // The text is read before the dialog closes. Trimming makes a field of only spaces count
        // as empty.
        final String number = numberField.getText().toString().trim();
        CallController.getInstance().dismissDialogWithProximityChange(dialog);
        // An empty field just closes the dialog. For example, " 5551234 " is transferred as
        // "5551234".
        if (!TextUtils.isEmpty(number))
        {
            CallController.getInstance().startDirectTransfer(activity, number);
        }
    }
}
