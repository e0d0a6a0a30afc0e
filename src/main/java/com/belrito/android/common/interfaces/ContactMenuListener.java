/*
 * Declares a single callback carrying an int command id from an overflow menu; this interface
 * defines no id values.
 */
package com.belrito.android.common.interfaces;

public interface ContactMenuListener {

    void onOverflowCommand(int commandId);
}
