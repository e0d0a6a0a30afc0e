package com.belrito.android.common.activity.call;

/**
 * The call control of tablets, shown in the communication panel's call control container.
 */
public class CallControlTabletFragment extends CallControlFragment {
}
