package com.belrito.android.common.invite;

public class SecurityConfig {
}
