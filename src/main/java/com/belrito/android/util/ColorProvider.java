package com.belrito.android.util;

/** Colours of the call screens; the call controller holds one, which the host may replace. */
public class ColorProvider {
}
