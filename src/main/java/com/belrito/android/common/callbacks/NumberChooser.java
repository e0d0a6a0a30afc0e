/*
 * Receives the phone number the user picked.
 */
package com.belrito.android.common.callbacks;

public interface NumberChooser {

    void onNumberChosen(String number);
}
