/*
 * Signs in through Session.login and drives MainActivity's dialer. One test waits for SIP
 * registration, types a number, presses the voice button and then ends the call. The other sends
 * hardware key events and checks the digits field. Both select tab index 1 and wait until the
 * digits field exists and is shown, since it may be absent or hidden before.
 */
package com.belrito.android.common.calls.controller;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;

import nz.co.spark.cloudphone.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class CallLoginJobsTest {

    @Test
    public void g1_g2_signInRegistersToSipAndTheDialerCalls() {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        CallController controller = CallController.getInstance();
        // Dialling is only tried once SIP is connected, so the voice button has a line to use.
        Session.until(controller::isSipConnected, 5);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select(); // call-tab position 2 of the configuration
        Session.until(() -> main.findViewById(R.id.digitsText) != null && main.findViewById(R.id.digitsText).isShown(), 5);
        ((TextView) main.findViewById(R.id.digitsText)).setText("+6495550102");
        // The click must produce an accepted current call; ending it must then clear the current
        // call.
        main.findViewById(R.id.voice_button).performClick();
        Session.until(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted(), 5);
        controller.endCall();
        Session.until(() -> controller.getCurrentCall() == null, 5);
    }

    @Test
    public void g2_dialerTakesHardwareKeyboardDigits() {
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select(); // the call tab
        Session.until(() -> main.findViewById(R.id.digitsText) != null && main.findViewById(R.id.digitsText).isShown(), 5);
        TextView digits = main.findViewById(R.id.digitsText);
        // Focus sends the key events to the digits field; one DOWN/UP pair must yield exactly "5".
        digits.requestFocus();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        assertEquals("5", digits.getText().toString());
    }
}
