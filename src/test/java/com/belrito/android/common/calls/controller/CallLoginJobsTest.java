package com.belrito.android.common.calls.controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class CallLoginJobsTest {

    @Test
    public void g1_signInRegistersToSip() {
        Session.login("alice@127.0.0.1", "alice1234");
        Session.until(() -> CallController.getInstance().isSipConnected(), 5);
    }
}
