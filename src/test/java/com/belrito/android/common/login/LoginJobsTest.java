package com.belrito.android.common.login;

import static org.junit.Assert.assertNotNull;

import com.belrito.android.common.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Test
    public void a2_signInWithServerUserAndPassword() {
        ActivityController<MainActivity> main = Session.login("alice@127.0.0.1", "alice1234");
        assertNotNull(main.get());
    }
}
