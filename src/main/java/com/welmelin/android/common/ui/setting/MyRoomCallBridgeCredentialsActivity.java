/*
 * Hosts the My Room call bridge settings screen: a toolbar plus a MyRoomBridgeFragment in
 * content_frame. Every way back out, the system back key or the toolbar's navigation icon, goes
 * through onBackPressed, which saves the bridge before the activity closes.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.common.activity.BaseActivity;

import nz.co.spark.cloudphone.android.R;

public class MyRoomCallBridgeCredentialsActivity extends BaseActivity {
    private Toolbar toolbar;
    /**
     * Kept in a field so onBackPressed can reach the same fragment instance that onCreate placed,
     * and ask it to save.
     */
    public MyRoomBridgeFragment credentialsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE: keeps the window contents out of screenshots
        getWindow().setFlags(8192, 8192);
        setContentView(R.layout.my_room_callbridge_credentials);
        // The toolbar id is taken from the com.google.android.gms.R class rather than the app's
        // own R, so the layout's toolbar must carry that id or the toolbar setup is skipped.
        this.toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        if (this.toolbar != null) {
            this.toolbar.setTitle(R.string.my_room);
            this.toolbar.collapseActionView();
            setSupportActionBar(this.toolbar);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MyRoomCallBridgeCredentialsActivity.this.onBackPressed();
                }
            });
        }
        this.credentialsFragment = new MyRoomBridgeFragment();
        // Replace runs on every onCreate, so a recreated activity gets a new fragment in place of
        // any restored one.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, this.credentialsFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.toolbar != null) {
            // The title is announced on each resume, so accessibility users hear it again when
            // they return to the screen.
            AccessibilityAnnouncer.announceTitle(this, findViewById(android.R.id.content), this.toolbar.getTitle());
        }
    }

    @Override
    public void onBackPressed() {
        // The room bridge is saved first, then default back handling runs. This happens on every
        // back press, including one from the toolbar's navigation icon.
        MyRoomBridgeFragment myRoomBridgeFragment = this.credentialsFragment;
        if (myRoomBridgeFragment != null) {
            myRoomBridgeFragment.saveRoomBridge();
        }
        super.onBackPressed();
    }
}
