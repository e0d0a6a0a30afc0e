package com.belrito.uss;

/**
 * Receives the events of a screen-sharing session started with UnifiedScreenSharing.start.
 */
public interface IUssCallbacksListener {
}
