/*
 * Drives the own-avatar flow of the presence screen and the buddy-list avatar through the app's
 * views. Results are checked on the local XMPP server by loading vCards over separate Smack
 * connections. redPng supplies the same image as gallery content and as a buddy's vCard photo. red
 * tells a shown photo apart from a drawn placeholder by reading its centre pixel. The own-avatar
 * test clears the photo first, so the later check for a photo proves the upload happened.
 */
package com.welmelin.android.common.calllog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.PresenceEditActivity;
import com.belrito.android.common.cropping.CropImageActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import nz.co.spark.cloudphone.android.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Servers;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class AvatarJobsTest {

    /** A small red PNG. */
    static byte[] redPng() {
        // 40 by 30 pixels filled red and written as PNG, which is lossless, so a decoded copy
        // keeps its red pixels.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Whether alice's vCard on the server holds a photo, once it matches the wish. */
    static void alicePhoto(boolean wanted) throws Exception {
        // A connection separate from the app's, with its own resource, opened only to read the
        // stored vCard.
        XMPPConnection alice = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "127.0.0.1"));
        alice.connect();
        alice.login("alice", "alice1234", "check");
        Session.until(() -> {
            VCard card = new VCard();
            try {
                // The card is loaded anew on each evaluation of the condition, so a save the app
                // makes later is seen.
                card.load(alice);
            } catch (Exception e) {
                // Rethrown unchecked, so a failed load surfaces as an error instead of a false
                // result.
                throw new IllegalStateException(e);
            }
            // True once having an avatar matches the wish: a photo present with wanted true, or
            // absent with wanted false.
            return (card.getAvatar() != null) == wanted;
        }, 15);
        alice.disconnect();
    }

    /** Taps the own avatar on the presence screen and picks the option with this text. */
    static void avatarOption(Activity presence, int option) {
        presence.findViewById(R.id.avatar).performClick();
        // The option list is the ListView inside the window of the most recent dialog.
        ListView options = Session.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // There is no break: every row whose text contains the option string is clicked.
        for (int i = 0; i < options.getCount(); i++) {
            if (ContactJobsTest.texts(options.getAdapter().getView(i, null, options)).contains(presence.getString(option))) {
                options.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void c9_ownAvatarFromGalleryThenClear() throws Exception {
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the PNG for this gallery URI, with a new stream on each
        // open.
        shadowOf(Session.app().getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(redPng()));
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        ListView drawer = main.findViewById(R.id.left_drawer_list_view);
        drawer.performItemClick(drawer.getChildAt(0), 0, 0); // the own-presence row
        Activity presence = Session.open(Session.next(PresenceEditActivity.class)).get();
        avatarOption(presence, R.string.avatar_menu_clear_profile_photo); // start from no photo
        alicePhoto(false);
        avatarOption(presence, R.string.avatar_menu_choose_existing_photo);
        // The intent taken here is answered just below as if the gallery had returned the photo
        // URI.
        Intent pick = Session.next();
        shadowOf(presence).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo)); // the gallery answers
        // The crop screen is opened from the intent that the presence screen started. Once it
        // finishes, its own result code and data are forwarded back to the presence screen.
        Intent asked = Session.next(CropImageActivity.class);
        Activity crop = Session.open(asked).get();
        Session.until(crop::isFinishing, 10);
        shadowOf(presence).receiveResult(asked, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        alicePhoto(true);
        avatarOption(presence, R.string.avatar_menu_clear_profile_photo);
        alicePhoto(false);
    }

    /** Whether the image view shows a red picture (bob's photo, not his initials). */
    static boolean red(ImageView view) {
        // Anything other than a BitmapDrawable, including a null view, counts as not red.
        Bitmap shown = view != null && view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        // Only the centre pixel is read, for example (20, 15) for the 40 by 30 image at its own
        // size.
        return shown != null && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.RED;
    }

    @Test
    public void c9_buddyListShowsContactPhoto() throws Exception {
        // bob's connection from the buddy setup saves the red PNG into his own vCard before alice
        // logs in.
        XMPPConnection peer = ContactJobsTest.buddies();
        VCard card = new VCard();
        card.load(peer);
        card.setAvatar(redPng());
        card.save(peer);
        MainActivity main = Session.login("alice@127.0.0.1", "alice1234").get();
        ExpandableListView list = ContactJobsTest.contacts(main).getView().findViewById(R.id.contactExpandableListView);
        Session.until(() -> ContactJobsTest.rows(list).contains("Bob Brown"), 10);
        int[] bob = ContactJobsTest.row(list, "Bob Brown");
        // A one-element array lets the lambda replace the view it holds.
        ImageView[] shown = {null}; // a fresh row each time, then its avatar once loaded
        // When the held view is not red, the row is rebuilt from the adapter and its avatar view
        // is kept for the next evaluation.
        Session.until(() -> red(shown[0]) || (shown[0] = list.getExpandableListAdapter()
                .getChildView(bob[0], bob[1], false, null, list).findViewById(R.id.avatar)) == null, 10);
        peer.disconnect();
    }
}
