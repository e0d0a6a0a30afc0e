/*
 * Cancel button of the transfer-to-mobile dialog: hides the number field's keyboard, then closes
 * the dialog through CallController instead of dismissing it directly.
 */
package com.belrito.android.common.activity.call;

import android.content.DialogInterface;

import com.belrito.android.common.activity.view.PhoneNumberEditText;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ContactUtils;

/**
 * Cancel button of the transfer-to-mobile dialog: the keyboard is hidden and the dialog closed.
 */
final class TransferCancelListener implements DialogInterface.OnClickListener
{

    final CallFragment fragment;
    final PhoneNumberEditText numberField;

    TransferCancelListener(final CallFragment _callFragment, final PhoneNumberEditText _numberField)
    {
        fragment = _callFragment;
        numberField = _numberField;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        ContactUtils.hideKeyboard(fragment.getActivity(), numberField);
        // The keyboard is hidden first, while the dialog with the field is still showing.
        CallController.getInstance().dismissDialogWithProximityChange(dialog);
    }
}
