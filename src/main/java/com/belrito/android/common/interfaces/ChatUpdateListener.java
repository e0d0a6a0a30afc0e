/*
 * Declares a pair of callbacks, each given only a participant string, for the start and the end of
 * that participant's typing.
 */
package com.belrito.android.common.interfaces;

public interface ChatUpdateListener {

    void onUserTyping(String participant);

    void onUserStoppedTyping(String participant);
}
