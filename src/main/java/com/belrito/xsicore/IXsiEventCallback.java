package com.belrito.xsicore;

import com.belrito.rest.Variant;

/**
 * Told about the XSI Events channel of an XsiManager and the events that come through it.
 */
public interface IXsiEventCallback {
    void onEventChannelOpened();

    void onEventChannelClosed();

    void onEventChannelOpenFailed();

    void onEventReceived(String eventName, Variant eventData);
}
