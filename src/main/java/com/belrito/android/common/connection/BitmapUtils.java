package com.belrito.android.common.connection;

public class BitmapUtils {
}
