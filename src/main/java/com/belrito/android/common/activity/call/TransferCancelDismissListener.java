/*
 * When the transfer-to-mobile dialog is cancelled without a button, hides the soft keyboard of its
 * number field through the fragment's activity.
 */
package com.belrito.android.common.activity.call;

import android.content.DialogInterface;

import com.belrito.android.common.activity.view.PhoneNumberEditText;
import com.belrito.android.util.ContactUtils;

/**
 * The transfer-to-mobile dialog closed without a button: the keyboard is hidden.
 */
final class TransferCancelDismissListener implements DialogInterface.OnCancelListener
{

    final CallFragment fragment;
    final PhoneNumberEditText numberField;

    TransferCancelDismissListener(final CallFragment _callFragment, final PhoneNumberEditText _numberField)
    {
        fragment = _callFragment;
        numberField = _numberField;
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        // The activity is looked up from the fragment when the cancel happens, not stored.
        ContactUtils.hideKeyboard(fragment.getActivity(), numberField);
    }
}
