/*
 * Logs alice in for calls before each test and ends every call after it, through the shared
 * CallController singleton. Tests reach the history list through its tab and find entries by
 * call-log id. They start call-backs by calling CallLogView's context-menu handler as a long press
 * would, then pick an item in the dialog it shows. Badges are read from each tab's custom view,
 * matched by the tab's tag.
 */
package com.welmelin.android.common.calllog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.fragments.ContactCardFragment;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.voipclient.BSVoIPClient;

import nz.co.spark.cloudphone.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Session;

/** I2, I3, I5, G10: the history tab of MainActivity and the badges of the call and history tabs. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryJobsTest {
    /**
     * Set anew before each test by signIn; tests reach the activity through get().
     */
    ActivityController<MainActivity> main;
    CallController controller;

    @Before
    public void signIn() {
        main = Session.loginForCalls("alice@127.0.0.1", "alice1234");
        controller = CallController.getInstance();
    }

    @After
    public void hangUpAll() {
        // hangUpAll also runs in the middle of a test, so each call-back starts with no call left
        // over from the one before.
        for (Call call : controller.getSipCallManager().getCallsList()) {
            controller.endCall(call.getId());
        }
        // Waits until the manager's list is empty rather than assuming endCall removes the call at
        // once.
        Session.until(() -> controller.getSipCallManager().getCallsList().isEmpty(), 5);
    }

    /** The history list once it shows the server's log; the position of the entry with this id. */
    int entry(ListView list, String callLogId) {
        // A one-element array lets the lambda record the position.
        int[] at = { -1 };
        Session.until(() -> {
            // The adapter is read again on each pass and may be null until the log has loaded.
            // Without a break, the last matching position wins.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (callLogId.equals(((CallRecord) list.getAdapter().getItem(i)).getCallId())) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        }, 10);
        // Stays -1 only if no item ever carried the id.
        return at[0];
    }

    /** The badge of the tab with this tag ("call", "history"). */
    TextView badge(String tag) {
        TabLayout tabs = main.get().findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tags are compared with equals on the given string, so a tab with no tag is skipped.
            if (tag.equals(tabs.getTabAt(i).getTag())) {
                return tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_badge);
            }
        }
        // Callers dereference the result directly, so an unknown tag ends in an exception there.
        return null;
    }

    ListView historyTab() {
        Session.selectTab(main.get(), "history");
        // Waits both for the view to exist and for it to be shown after the tab switch.
        Session.until(() -> main.get().findViewById(R.id.callloglist) != null && main.get().findViewById(R.id.callloglist).isShown(), 5);
        return main.get().findViewById(R.id.callloglist);
    }

    /** Long-presses an entry (the list hands its context menu to CallLogView) and picks an item of its menu (0 voice, 1 video, ...). */
    void menu(ListView list, int position, int item) {
        // Kept so the wait below notices a newer dialog and not an older one still recorded.
        Dialog before = ShadowDialog.getLatestDialog();
        list.setSelection(position); // scrolled to it
        // The child index is the position minus the first visible position. For example, position
        // 12 with row 9 at the top is child 3.
        Session.until(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null, 5);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        android.view.ViewParent owner = list.getParent();
        // Climbs from the list's parent until it reaches a CallLogView, so the list must sit
        // inside one.
        while (!(owner instanceof CallLogView)) {
            owner = owner.getParent();
        }
        ((CallLogView) owner).onCreateContextMenu(null, list,
                new AdapterView.AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position)));
        // The new dialog must also be showing before its list is read.
        Session.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5);
        // The menu's ListView is found inside the dialog's window and clicked through its shadow
        // at the given index.
        shadowOf(Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)).performItemClick(item);
    }

    @Test
    public void i2_i3_callBackVoiceAndVideoAndCallDetails() {
        ListView list = historyTab();
        menu(list, entry(list, "3001"), 0); // alice's placed call to Bob
        // Waits until a current call exists and has been accepted before its details are read.
        Session.until(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted(), 5);
        assertEquals("+6495550102", controller.getCurrentCall().getCallContactInfo().getNumber());
        // Item 0 places a voice call to the logged number.
        assertFalse(controller.getCurrentCall().isVideo());
        hangUpAll();

        // Same entry with menu item 1: the call-back must come up as video.
        menu(list, entry(list, "3001"), 1);
        Session.until(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted(), 5);
        assertTrue(controller.getCurrentCall().isVideo());
        hangUpAll();

        // A plain tap, not a long press, opens the contact card fragment under its tag.
        shadowOf(list).performItemClick(entry(list, "3001"));
        Session.until(() -> main.get().getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG") instanceof ContactCardFragment, 5);
    }

    @Test
    public void i5_missedCallNotificationOpensHistoryAndClears() throws Exception {
        NotificationManager notifications = (NotificationManager) Session.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Session.deliver(main);
        int call = BSVoIPClient.deliverIncomingCall("sip:+6495550104@127.0.0.1", false);
        Session.until(() -> controller.getSipCallManager().getCallsList().size() == 1, 5);
        BSVoIPClient.deliverRemoteHangUp(call); // the caller gives up
        // Id 8 is where this test reads the missed-call notification.
        Session.until(() -> shadowOf(notifications).getNotification(8) != null, 5);
        // No display name: the notification names the number; the history tab's badge counts the call.
        assertEquals("+6495550104", shadowOf(notifications).getNotification(8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The history badge must be visible and show, as text, the controller's count of new
        // missed calls.
        Session.until(() -> badge("history").isShown() && badge("history").getText().toString().equals("" + controller.getNewMissedCallsCount()), 5);
        // Sending the notification's content intent stands in for the user's tap.
        shadowOf(notifications).getNotification(8).contentIntent.send();
        Session.deliver(main);
        // Opening it must cancel the notification, reset the count to 0 and leave the history tab
        // selected.
        Session.until(() -> shadowOf(notifications).getNotification(8) == null, 5);
        assertEquals(0, controller.getNewMissedCallsCount());
        TabLayout tabs = main.get().findViewById(R.id.tab_layout);
        assertEquals("history", tabs.getTabAt(tabs.getSelectedTabPosition()).getTag());
    }

    @Test
    public void g10_voicemailBadgeFollowsTheMessageWaitingCount() {
        // The dialpad's button1 is the voicemail key, whose selected state must follow the count.
        View voicemailKey = main.get().findViewById(org.belrito.ui.dialpad.R.id.button1);
        for (int count : new int[] { 4, 1, 0 }) {
            // Only the first argument varies; the second stays 0.
            BSVoIPClient.deliverMessageWaiting(count, 0);
            // "isShown() == count > 0" parses as isShown() == (count > 0). For 4 and 1 the badge
            // shows "4" or "1"; for 0 it must hide while its text reads "0".
            Session.until(() -> badge("call").getText().toString().equals("" + count) && badge("call").isShown() == count > 0
                    && voicemailKey.isSelected() == count > 0, 5);
        }
    }
}
