/*
 * Adds nothing to SingleChatChooserListener, so an implementer supplies only
 * onBuddySelected(String).
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.listener.SingleChatChooserListener;

public interface BuddyChooserListener extends SingleChatChooserListener {
}
