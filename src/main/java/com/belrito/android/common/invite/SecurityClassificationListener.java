package com.belrito.android.common.invite;

public interface SecurityClassificationListener {
}
