package com.belrito.android.common.connection;

public interface SipConnection {
}
