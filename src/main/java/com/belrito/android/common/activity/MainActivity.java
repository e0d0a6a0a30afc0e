/*
 * Runs the signed-in main screen. It shows a toolbar with up to five tabs (contacts, call, im,
 * history, rooms) over a ViewPager, a side drawer with the own-presence header and the settings
 * entries, a strip of current calls and, on tablets, a right panel that FragmentNavigator manages.
 * onCreate builds the views, builds the tabs through setupTabs and registers the activity with the
 * connection, XMPP, avatar, presence, screen-sharing and chat-notification sources, and onDestroy
 * removes those registrations. Callbacks from worker threads move to the UI thread through
 * runOnUiThread, while chat opening, chooser refreshes and screen-sharing requests pass through
 * messageHandler, which onPause pauses and onPostResume resumes. Chooser mode comes from the call
 * controller: it drops the im and rooms tabs and sends contact, number and call-log picks to
 * ContactChooserFragment instead of the contact card.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapters.DrawerAdapter;
import com.belrito.android.common.adapters.TabsAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ChooserMode;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.config.AppConfig;
import com.belrito.android.common.config.GetTabResponseEntry;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.fragments.AbstractChatFragment;
import com.belrito.android.common.fragments.ColorizedToolbar;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.ContactCardFragment;
import com.belrito.android.common.fragments.ContactChooserFragment;
import com.belrito.android.common.fragments.DialpadOverflowFragment;
import com.belrito.android.common.fragments.FragmentNavigator;
import com.belrito.android.common.fragments.ReshowSoftKeyboard;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.invite.InvitationQueue;
import com.belrito.android.common.invite.InviteListener;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.invite.UrlCallRequest;
import com.belrito.android.common.listeners.BuddyChooserListener;
import com.belrito.android.common.listeners.BuddyRequestHost;
import com.belrito.android.common.listeners.CallLogChangedListener;
import com.belrito.android.common.listeners.ChatHost;
import com.belrito.android.common.listeners.ChatPagerHost;
import com.belrito.android.common.listeners.ConferenceReceiveEventListener;
import com.belrito.android.common.listeners.ContactDetailPagerHost;
import com.belrito.android.common.listeners.ContactDetailsHost;
import com.belrito.android.common.listeners.ContactGroupStoreChangeListener;
import com.belrito.android.common.listeners.ContactListener;
import com.belrito.android.common.listeners.ContactsHost;
import com.belrito.android.common.listeners.DuplicateContactsListener;
import com.belrito.android.common.listeners.GroupCreationListener;
import com.belrito.android.common.listeners.GroupOverflowListener;
import com.belrito.android.common.listeners.ReadyCallback;
import com.belrito.android.common.listeners.VCardClientEventListener;
import com.belrito.android.common.listeners.XmppConnectionListener;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.avatar.AvatarManager;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.push.PushLocationManager;
import com.belrito.android.common.view.state.ConnectivityStateListener;
import com.belrito.android.display.ScalingUtilities;
import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.util.PausableHandler;
import com.belrito.android.util.StringUtils;
import com.belrito.android.groupchat.ConnectionErrorListener;
import com.belrito.android.groupchat.ConnectionStateListener;
import com.belrito.android.xmpp.ChatBeanListener;
import com.belrito.android.xmpp.DefaultXmppListener;
import com.belrito.android.groupchat.PresenceManager;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ContactStore;
import com.belrito.xmpp.android.model.contacts.AbstractContact;
import com.belrito.xmpp.android.service.ChatRoom;
import com.belrito.xmpp.android.service.model.Contact;
import com.welmelin.android.common.calllog.CallLogFragment;
import com.welmelin.android.common.calllog.ChatListFragment;
import com.welmelin.android.common.calllog.ContactsFragment;
import com.welmelin.android.common.calllog.DialerFragment;
import com.welmelin.android.common.calllog.RoomsLandingFragment;
import com.welmelin.android.common.calllog.TabContent;
import com.welmelin.android.common.helpers.ActivityHelper;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;
import com.welmelin.android.common.helpers.SmileyHtml;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;

import java.util.ArrayList;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.GroupChatInvitation;

public class MainActivity extends BaseActivity implements MainHost, ContactDetailPagerHost, ContactDetailsHost, BuddyRequestHost, ChatHost,
    ChatPagerHost, XmppConnectionListener, ContactGroupStoreChangeListener,
    ContactListener, ConferenceReceiveEventListener, GroupCreationListener, DuplicateContactsListener, GroupOverflowListener,
    VCardClientEventListener, BuddyChooserListener, ChatBeanListener, DialpadOverflowFragment.OnDialpadOverflowEventListener, ConnectivityStateListener,
    ConnectionStateListener, ConnectionErrorListener, ContactsFragment.ContactSelectListener,
    com.belrito.android.common.interfaces.ContactAddHost {

    static final String LOG_TAG = Logger.getTag(MainActivity.class);
    /**
     * Application singleton, read when the activity object is constructed; the connectionManager,
     * avatarManager and personalStatus fields below are taken from it in field initializers, so
     * they exist before onCreate runs.
     */
    ClientCommonApplication app = ClientCommonApplication.getInstance();

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Strip of ongoing calls. The chooser-refresh branch of messageHandler gives it a
     * CurrentCallsAdapter the first time calls exist and later only refreshes that adapter;
     * onCallUpdated and onCallsCleared do nothing until the adapter exists.
     */
    ListView currentCallsList;
    CurrentCallsAdapter currentCallsAdapter;
    LinearLayout currentCallsLayout;

    private RelativeLayout connectivityBar;
    private TextView connectivityLabel;

    DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private ImageView ownAvatarView;
    private TextView ownNameView;
    private TextView ownStatusView;
    private TextView ownLocationView;
    private TextView ownMessageView;

    private RelativeLayout tabletHeader;
    private TextView headerStatusText;
    private ImageView headerBadge;
    private TextView headerTitle;
    private TextView headerCount;

    /**
     * Non-cancelable "connecting" dialog from showConnectingProgress; dismissProgressDialogs
     * closes it and sets the field to null.
     */
    ProgressDialog progressDialog;
    /**
     * Non-cancelable "disconnecting" dialog shown by disconnectFromServer just before
     * LoginActivity is started and this activity finishes.
     */
    ProgressDialog secondaryProgressDialog;

    private ImageButton fullScreenButton;

    private View leftDrawer;
    private View signOutView;

    /**
     * Tag of the tab that setupTabs selects first. It starts as the configured default tab and
     * falls back to defaultTabTag when addChatTab, addHistoryTab or addRoomsTab declines to add
     * the tab it names; TabChangeListener also reads it while tabs are being rebuilt.
     */
    private String savedTabTag;
    /**
     * Tag of the first tab actually added in the current setupTabs pass; setupTabs sets it to null
     * before adding, and each add method fills it only while it is still null.
     */
    private String defaultTabTag;

    private ListView drawerListView;
    private DrawerAdapter drawerAdapter;

    /**
     * Replaced by a new adapter on every setupTabs call; getFragment, getTab and selectTab with a
     * tag that was not added in the last pass find nothing, which is why most callers below check
     * for null.
     */
    TabsAdapter tabsAdapter;

    private ConnectionManager connectionManager = app.getConnectionManager();
    private AvatarManager avatarManager = app.getAvatarManager();
    /**
     * The same PresenceManager that app.getPresenceManager() returns; updateOwnPresence reads the
     * own location and status message from it.
     */
    private PresenceManager personalStatus = app.getPresenceManager();

    /**
     * False from the start of setupTabs until all tabs are added, so the selection callbacks fired
     * while tabs are removed and re-added can tell a rebuild from a user selection.
     */
    private boolean tabsReady;

    /**
     * Request from the call controller, read in onCreate and for the number-request intent, and
     * replaced by a fresh ChooserMode in resetChooserMode; isChooserMode treats null as not being
     * in chooser mode.
     */
    private ICallRequestMode chooserMode;

    /**
     * Gets the first chance at every back press; fragments install it with setBackPressListener
     * and remove it with clearBackPressListener, and when it answers true onBackPressed does
     * nothing more.
     */
    private ContactsHost backPressHandler;

    /**
     * Manages fragments by tag in the left and right panels; the last constructor argument is true
     * on phones, where only one panel is used.
     */
    private FragmentNavigator fragmentHelper;

    /**
     * Keeps the calls UI in step with the activity lifecycle; it is created in onCreate,
     * registered with CallController in onResume and unregistered in onDestroy.
     */
    private ActiveCallsUiController callUiHelper;

    private Handler handler = new Handler();

    private Runnable focusLogRunnable = new Runnable() {
        @Override
        public void run() {
            View view = getCurrentFocus();
            if (view != null) {
                Logger.verbose("CURRENT FOCUS", view.toString());
            }
            handler.postDelayed(focusLogRunnable, 1000);

        }
    };

    /**
     * Message codes handled here: 5 opens the chat whose id is in obj, 8 and 10 select the im tab,
     * 19 shows screen-sharing info for the chat id in obj, and 13 refreshes the screen after a
     * chooser-mode change. onPause pauses the handler and onPostResume resumes it.
     */
    private PausableHandler messageHandler = new PausableHandler() {

        @Override
        protected boolean shouldQueue(Message msg) {
            // Code 13, the chooser refresh sent by onChooserModeChanged, is the only code that
            // answers false here; codes 5, 8, 10 and 19 all answer true.
            return !(msg.what == 13);
        }

        @Override
        protected void processMessage(Message msg) {
            if (msg.what == 5) {
                // obj carries a chat id, sent by showChat and by the tablet branch of onNewIntent,
                // where the message is delayed by 100 ms.
                String userId = (String) msg.obj;
                openChatFromUri(userId);
            } else if (msg.what == 8) {
                selectChatTab();
            } else if (msg.what == 10) {
                showChatListTab();
            } else if (msg.what == 19) {
                // Sent by onScreenSharingInfoReceived; when XMPP is not connected by the time the
                // message is handled, the info is dropped rather than kept for later.
                String sessionId = (String) msg.obj;
                if (app.isXmppConnected()) {
                    showScreenSharingInfo(sessionId);
                }
            } else if (msg.what == 13) {
                // Fragment and view updates below must run on the UI thread. The first step pushes
                // the current chooser flag into each of the contacts, dialer and history fragments
                // that exist in the current adapter.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        final boolean inChooserMode = isChooserMode();

                        ContactsFragment cf = (ContactsFragment) tabsAdapter.getFragment("contacts");
                        if (cf != null) {
                            cf.setModeChooser(inChooserMode);
                        }
                        DialerFragment df = (DialerFragment) tabsAdapter.getFragment("call");
                        if (df != null) {
                            df.updateForMode(inChooserMode);
                        }
                        CallLogFragment log = (CallLogFragment) tabsAdapter.getFragment("history");
                        if (log != null) {
                            log.setChooserMode(inChooserMode);
                        }
                        // With calls present, the strip is created or refreshed and then shown
                        // outside chooser mode but hidden inside it; with no calls it is always
                        // hidden.
                        ArrayList<Call> calls = app.getCallController().getAllCalls();
                        if (!calls.isEmpty()) {
                            if (currentCallsAdapter == null) {
                                currentCallsAdapter = new CurrentCallsAdapter(MainActivity.this);
                                currentCallsList.setAdapter(currentCallsAdapter);
                                currentCallsList.setOnItemClickListener(currentCallsAdapter);
                            } else {
                                currentCallsAdapter.refresh();
                            }
                            if (!inChooserMode) {
                                currentCallsLayout.setVisibility(View.VISIBLE);
                            } else {
                                currentCallsLayout.setVisibility(View.GONE);
                            }
                        } else {
                            currentCallsLayout.setVisibility(View.GONE);

                        }
                        // Drops the chooser request when either test holds. Example: call type 2,
                        // request type 1 and two entries in calls make the first test true; with
                        // call type 2 and request type 3, the second test checks whether
                        // chooserMode.getCallId() is still one of the controller's current calls.
                        if (inChooserMode && chooserMode.getCallType() == 2) {
                            boolean isNewCallRequestWithMoreThanOneCall = chooserMode.getRequestType() == 1 && calls.size() > 1;
                            boolean isOtherRequestAndNotCurrentCall = chooserMode.getRequestType() != 1
                                && !app.getCallController().isCurrentCall(chooserMode.getCallId());

                            if (isNewCallRequestWithMoreThanOneCall || isOtherRequestAndNotCurrentCall) {
                                resetChooserMode();
                                // On tablets the chooser fragment is removed from its panel. On
                                // phones the chooser is dismissed and, when a current call
                                // remains, the in-call flags are set before showCall brings the
                                // call screen back without moving focus.
                                if (app.isTablet()) {
                                    fragmentHelper.removeTag("CONTACT_CHOOSER_FRAGMENT_TAG");
                                } else {
                                    ContactChooserFragment.dismissChooser();
                                    Call currentCall = app.getCallController().getCurrentCall();
                                    if (currentCall != null) {
                                        callUiHelper.setInCallFlags();

                                        showCall(currentCall, false);
                                    }
                                }

                            }

                        }
                    }
                });

            }
        }
    };

    private void openPreferences() {
        startActivity(new Intent(this, PreferencesActivity.class));
    }

    private void openAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Opens the Wi-Fi settings URL from the configuration with ACTION_VIEW; when no installed app
     * handles it, a long toast says the feature is unsupported instead of the activity crashing.
     */
    private void openWifiSettings() {
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse(app.getUcConfiguration().getWifiSettingsUrl()));
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.feature_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only while the communication fragment is on top of the navigator. addFragment with only
     * a tag brings back the fragment already registered under it, and the chat found for the
     * session id, possibly null, is then handed to the fragment.
     */
    private void showScreenSharingInfo(String sessionId) {
        ChatBean chatBean = ChatManager.getInstance().findChat(sessionId);
        Logger.info(LOG_TAG, "[screen-sharing] onScreenSharingInfoReceived " + sessionId);
        if (fragmentHelper.isTop("COMMUNICATION_FRAGMENT_TAG")) {
            CommunicationFragment communicationFragment = getCommunicationFragment();
            if (communicationFragment != null) {
                fragmentHelper.addFragment("COMMUNICATION_FRAGMENT_TAG");
                communicationFragment.handleScreenSharingInfo(chatBean);
            }
        }
    }

    private void openContactGroupsForPresence() {
        startActivity(new Intent(this, PresenceEditActivity.class));
    }

    /**
     * Asks before sign-out. When Anywhere, mobility or remote office of the own number is
     * provisioned but inactive, it offers to enable them so calls still reach this phone.
     */
    private void showSignOutPrompt(final boolean anywhereEnabled, final boolean mobilityEnabled,
            final boolean remoteOfficeEnabled, final AnywhereLocation anywhereLocation,
            final MobileIdentity mobileIdentity, final MobilityData mobilityData,
            final CallForwardData callForwardData) {
        // Closes the progress screen that the sign-out click in onCreate opened while the services
        // were being looked up.
        ProgressActivity.hideProgress(MainActivity.this);

        // The message depends on which flags are set: all three use the enable_all string with
        // three labels, any two use enable_both with those two labels, one uses enable_one, and
        // none uses the plain exit confirmation. When formatting with the labels throws, the same
        // string is used without arguments. Example: anywhereEnabled and remoteOfficeEnabled only
        // give enable_both with the Anywhere and remote office labels.
        final StringBuilder exitconfirm = new StringBuilder();
        if (anywhereEnabled && mobilityEnabled && remoteOfficeEnabled) {
            try {
                exitconfirm
                        .append(MainActivity.this
                                .getString(R.string.push_notification_logout_enable_all,
                                        MainActivity.this.getString(R.string.callsettings_broadworks_anywhere),
                                        MainActivity.this.getString(R.string.mobility_enabled),
                                        MainActivity.this.getString(R.string.callsettings_remote_office)));
            } catch (final Exception e) {
                exitconfirm
                        .append(MainActivity.this
                                .getString(R.string.push_notification_logout_enable_all));
            }
        } else if (anywhereEnabled && mobilityEnabled) {
            try {
                exitconfirm
                        .append(MainActivity.this
                                .getString(R.string.push_notification_logout_enable_both,
                                        MainActivity.this.getString(R.string.callsettings_broadworks_anywhere),
                                        MainActivity.this.getString(R.string.mobility_enabled)));
            } catch (final Exception e) {
                exitconfirm
                        .append(MainActivity.this
                                .getString(R.string.push_notification_logout_enable_both));
            }
        } else if (anywhereEnabled && remoteOfficeEnabled) {
            try {
                exitconfirm
                        .append(MainActivity.this
                                .getString(R.string.push_notification_logout_enable_both,
                                        MainActivity.this.getString(R.string.callsettings_broadworks_anywhere),
                                        MainActivity.this.getString(R.string.callsettings_remote_office)));
            } catch (final Exception e) {
                exitconfirm
                        .append(MainActivity.this
                                .getString(R.string.push_notification_logout_enable_both));
            }
        } else if (mobilityEnabled && remoteOfficeEnabled) {
            try {
                exitconfirm.append(MainActivity.this
                        .getString(R.string.push_notification_logout_enable_both,
                                MainActivity.this.getString(R.string.mobility_enabled),
                                MainActivity.this.getString(R.string.callsettings_remote_office)));
            } catch (final Exception e) {
                exitconfirm
                        .append(MainActivity.this
                                .getString(R.string.push_notification_logout_enable_both));
            }
        } else if (anywhereEnabled) {
            try {
                exitconfirm.append(MainActivity.this
                        .getString(R.string.push_notification_logout_enable_one,
                                MainActivity.this.getString(R.string.callsettings_broadworks_anywhere)));
            } catch (final Exception e) {
                exitconfirm
                        .append(MainActivity.this
                                .getString(R.string.push_notification_logout_enable_one));
            }
        } else if (mobilityEnabled) {
            try {
                exitconfirm.append(MainActivity.this
                        .getString(R.string.push_notification_logout_enable_one,
                                MainActivity.this.getString(R.string.mobility_enabled)));
            } catch (final Exception e) {
                exitconfirm
                        .append(MainActivity.this
                                .getString(R.string.push_notification_logout_enable_one));
            }

        } else if (remoteOfficeEnabled) {
            try {
                exitconfirm.append(MainActivity.this
                        .getString(R.string.push_notification_logout_enable_one,
                                MainActivity.this.getString(R.string.callsettings_remote_office)));
            } catch (final Exception e) {
                exitconfirm
                        .append(MainActivity.this
                                .getString(R.string.push_notification_logout_enable_one));
            }
        } else {
            exitconfirm.append(MainActivity.this
                    .getString(R.string.exitconfirm));
        }

        final ButtonDialog.Builder builder = new ButtonDialog.Builder(
                MainActivity.this);
        // Signs out without touching any service. It is the OK button when nothing is offered and
        // the deny button when services are offered.
        final DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
                disconnectFromServer();
            }
        };

        // Nothing to offer gives an OK/Cancel dialog; otherwise the dialog has three buttons:
        // enable and sign out, sign out only, and cancel.
        if (!anywhereEnabled && !mobilityEnabled && !remoteOfficeEnabled) {
            builder.setPositiveButton(R.string.call_ok,
                    logoutListener).setNegativeButton(
                    R.string.call_cancel, null);
        } else {
            // Enables every offered service, then signs out. The dialog is dismissed right after
            // the worker thread starts, without waiting for the server calls.
            final DialogInterface.OnClickListener pushNotificationLogoutListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // The XsiClient calls run on a worker thread. Each service is tried on its
                    // own, so a failure is logged and the next service is still attempted.
                    new Thread() {
                        @Override
                        public void run() {
                            final XsiClient xsiManager = ClientCommonApplication
                                    .getInstance().getXsiClient();
                            if (anywhereEnabled) {
                                try {
                                    // Marks the looked-up location active and writes it back keyed
                                    // by its own phone number; the AnywhereLocation object passed
                                    // into this method is changed.
                                    anywhereLocation.setActive(true);
                                    xsiManager
                                            .setLocation(
                                                    anywhereLocation
                                                            .getPhoneNumber(),
                                                    anywhereLocation);
                                } catch (final Exception e) {
                                    Logger
                                            .error(MainActivity.LOG_TAG, "", e);
                                }
                            }

                            if (mobilityEnabled) {
                                try {
                                    // When CallSettings passes the above-21 version check,
                                    // alerting is switched on for the mobile identity's URL;
                                    // otherwise the mobility data is marked active and sent, with
                                    // the above-20 check passed as the second argument.
                                    if (CallSettings
                                            .getInstance()
                                            .isBroadWorksVersionAbove21()) {
                                        xsiManager
                                                .setAlertingEnabled(
                                                        mobileIdentity
                                                                .getUrl(),
                                                        true);
                                    } else {
                                        mobilityData.setActive(true);
                                        xsiManager
                                                .setMobilityData(
                                                        mobilityData,
                                                        CallSettings
                                                                .getInstance()
                                                                .isBroadWorksVersionAbove20());
                                    }
                                } catch (final Exception e) {
                                    Logger
                                            .error(MainActivity.LOG_TAG, "", e);
                                }
                            }

                            if (remoteOfficeEnabled) {
                                try {
                                    // Builds a new remote office setting that is active and copies
                                    // the number, ring splash flag and number of rings from the
                                    // looked-up data.
                                    final CallForwardData enabledDataSet = new CallForwardData(
                                            true, callForwardData.getNumber(),
                                            callForwardData.isRingSplash(),
                                            callForwardData.getNumberOfRings());
                                    // 205 identifies the remote office service
                                    xsiManager.setServiceSettings(
                                            205,
                                            enabledDataSet);
                                } catch (final XsiException e) {
                                    Logger
                                            .error(MainActivity.LOG_TAG,
                                                    "Can't handle remote office data",
                                                    e);
                                }
                            }

                            // Sign-out is posted back to the UI thread after all three attempts,
                            // whether or not they succeeded, because disconnectFromServer shows a
                            // dialog and starts an activity.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    disconnectFromServer();
                                }
                            });
                        }

                    }.start();
                    dialog.dismiss();
                }
            };

            builder.setPositiveButton(
                    R.string.push_notification_enable_confirm,
                    pushNotificationLogoutListener)
                    .setNegativeButton(R.string.push_notification_enable_deny,
                            logoutListener)
                    .setNeutralButton(R.string.call_cancel, null);
        }

        builder.setMessage(exitconfirm.toString());
        builder.setTitleById(R.string.signout);

        // The dialog is not shown when the activity is already finishing, so no window is attached
        // to a closing activity.
        if (!MainActivity.this.isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * The connecting dialog, shown while a stored session is restored. XMPP state changes dismiss
     * it.
     */
    private void showConnectingProgress() {
        // Any earlier progress dialog is closed first, so repeated calls from onCreate,
        // onNewIntent and onResume leave only one connecting dialog open.
        dismissProgressDialogs();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog
                .setMessage(getString(R.string.connecting));
        progressDialog.show();
    }

    /**
     * Sign-out hand-off: cleanup of the current tabs is posted, open progress dialogs are closed,
     * a disconnecting dialog is shown, LoginActivity is started with the logout action, and this
     * activity finishes.
     */
    private void disconnectFromServer() {
        Logger.info(LOG_TAG, "[reconnect] disconnectFromServer");
        if (tabsAdapter != null) {
            // Runs onTabReselected on each tab fragment of the adapter as it is now;
            // refreshAllTabs posts that work to the UI thread.
            refreshAllTabs(tabsAdapter);
        }
        dismissProgressDialogs();

        secondaryProgressDialog = new ProgressDialog(this);
        secondaryProgressDialog.setCancelable(false);
        secondaryProgressDialog.setMessage(getString(R.string.disconnecting));
        secondaryProgressDialog.show();
        Intent intent = IntentFactory.createIntent(this, LoginActivity.class);
        // LoginActivity receives this action string to carry out the logout; finish then closes
        // this screen so it is not left underneath.
        intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
        startActivity(intent);
        finish();
        Logger.info(LOG_TAG, "[reconnect] disconnectFromServer finish");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Saved state is intentionally not restored.
    }

    /**
     * Only one handler is kept; a later call replaces the earlier one.
     */
    public final void setBackPressListener(ContactsHost listener) {
        backPressHandler = listener;
    }

    public final void clearBackPressListener() {
        backPressHandler = null;
    }

    private void setupTabs() {
        // Cleared first so TabChangeListener can tell that the selection events fired by
        // removeAllTabs and addTab below belong to the rebuild.
        tabsReady = false;
        UcConfiguration config = app.getUcConfiguration();
        // The old tabs are removed before the new adapter is created, so the tab layout never
        // shows tabs of two adapters at once.
        tabLayout.removeAllTabs();
        if (tabsAdapter != null) {
            // The old adapter is handed over as a parameter. The posted cleanup therefore runs
            // against the tabs being replaced, not the new adapter assigned below.
            refreshAllTabs(tabsAdapter);
            tabsAdapter.clear();
        }
        tabsAdapter = new TabsAdapter(this, tabLayout, viewPager);
        // Starts from the configured default tab; defaultTabTag is reset so the first add method
        // that actually adds a tab claims it.
        savedTabTag = config.getDefaultTab();
        defaultTabTag = null;
        // Tabs follow the configured order. Unknown names are ignored, and im and rooms are
        // skipped entirely in chooser mode.
        ArrayList<GetTabResponseEntry> enabledTabs = config.getOrderedTabs();
        if (enabledTabs != null) {
            for (GetTabResponseEntry entry : enabledTabs) {
                if ("contacts".equals(entry.getName())) {
                    addContactsTab();
                } else if ("call".equals(entry.getName())) {
                    addCallTab();
                } else if ("im".equals(entry.getName()) && !isChooserMode()) {
                    addChatTab();
                } else if ("history".equals(entry.getName())) {
                    addHistoryTab();
                } else if ("rooms".equals(entry.getName()) && !isChooserMode()) {
                    addRoomsTab();
                }
            }
        } else {

            addContactsTab();
            addCallTab();
            if (!isChooserMode()) {
                addChatTab();
            }
            addHistoryTab();
            if (!isChooserMode()) {
                addRoomsTab();
            }
        }
        tabsReady = true;
        // Example: with the order im, contacts, IM disabled and a default of "im", addChatTab sets
        // savedTabTag to the null defaultTabTag, contacts then becomes defaultTabTag, and this
        // check turns the empty savedTabTag into "contacts".
        if (TextUtils.isEmpty(savedTabTag)) {
            savedTabTag = defaultTabTag;
        }
        // The initial tab is set before notifyTabsChanged so the adapter knows which tab to select
        // when it applies the new set of tabs.
        tabsAdapter.setInitialTab(savedTabTag);
        tabsAdapter.notifyTabsChanged();

    }

    private void showWifiPolicyDialog() {
        ButtonDialog.Builder builder = new ButtonDialog.Builder(this);
        builder.setTitle((CharSequence) getString(R.string.wifi_sleep_policy));
        builder.setMessage(getString(R.string.wifi_sleep_policy_body_message));
        // Tries the Wi-Fi IP settings screen first and falls back to the general Wi-Fi settings;
        // when neither exists the dialog just closes.
        builder.setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener()

            {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS));
                    } catch (android.content.ActivityNotFoundException e) {
                        try {
                            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        } catch (android.content.ActivityNotFoundException fe) {
                        }
                    }
                    dialog.dismiss();
                }

            });
        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.create().show();
        // The flag is stored when the dialog is shown, whatever button is pressed later, so
        // onCreate never shows it again; commit writes it synchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("IS_WIFI_POLICY_DIALOG_SHOWN", true);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "onCreate()#started this=" + this.toString());
        // Saved state is ignored; the screen is always built from scratch.
        super.onCreate(null);
        // Not logged in or not initialized: without restore information the launcher takes over
        // and this activity stops here; with it, a connection starts and the connecting dialog is
        // shown while the screen is still built below.
        if (!app.isLoggedIn() || !app.isInitialized()) {
            if (!PreferenceStore.isRestoreInfoAvailable()) {
                Intent intent = IntentFactory.createIntent(this, LauncherActivity.class);
                startActivity(intent);
                finish();
                return;
            } else {
                connectionManager.addListener(this);
                connectionManager.startConnection();
                showConnectingProgress();
            }
        }
        // FLAG_SECURE makes the system treat the window as secure, which blocks screenshots and
        // display on non-secure outputs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        connectionManager.addListener(this);
        // The activity becomes the XMPP listener; onDestroy puts DefaultXmppListener back in its
        // place.
        app.getXmppManager().setXmppListener(this);
        // Smiley data is loaded on a worker thread so onCreate does not wait for it.
        PreloadThread task = new PreloadThread();
        task.start();
        // Dialogs still pending in DialogActivity are brought back to the front on top of this
        // screen.
        if (DialogActivity.hasActiveDialogs()) {
            Logger.info(LOG_TAG, "MainActivity:start dialog activity");
            Intent serviceIntent = new Intent(this, DialogActivity.class);
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(serviceIntent);
        }

        setContentView(R.layout.main);
        callUiHelper = new ActiveCallsUiController(this);
        // Read before setupTabs runs further down, because setupTabs and the add methods ask
        // isChooserMode which tabs to leave out.
        chooserMode = app.getCallController().getChooserMode();
        View tabContainerView = null;

        fragmentHelper = new FragmentNavigator(getSupportFragmentManager(), findViewById(R.id.left_panel), findViewById(R.id.right_panel),
            !ClientCommonApplication.getInstance().isTablet());
        // Tablets show the right panel with the welcome fragment; phones hide the right panel and
        // its separator, so only the left panel is used.
        if (app.isTablet()) {
            findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
            fragmentHelper.addFragment("WELCOME_FRAGMENT_TAG");
        } else {

            findViewById(R.id.right_separator).setVisibility(View.GONE);
            findViewById(R.id.right_panel).setVisibility(View.GONE);
        }

        ChatManager.getInstance().addScreenSharingListener(this);

        connectivityBar = (RelativeLayout) findViewById(R.id.connectivity_bar);
        connectivityLabel = (TextView) findViewById(R.id.connectivity_label);
        currentCallsLayout = (LinearLayout) findViewById(R.id.current_calls_layout);
        currentCallsList = (ListView) findViewById(R.id.current_calls);
        // Tablets use a separate toolbar whose custom view holds the tab layout, the full-screen
        // button and the conversation header, and the phone toolbar and tab layout are hidden.
        if (app.isTablet()) {
            findViewById(R.id.main_tool_bar).setVisibility(View.GONE);
            findViewById(R.id.tab_layout).setVisibility(View.GONE);
            toolbar = (Toolbar) findViewById(R.id.main_tablet_tool_bar);
            toolbar.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            tabContainerView = inflater.inflate(R.layout.tablet_action_bar_custom_view, null);
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
            toolbar.addView(tabContainerView, params);
            tabLayout = (TabLayout) tabContainerView.findViewById(R.id.tab_layout);
            fullScreenButton = (ImageButton) tabContainerView.findViewById(R.id.full_screen_button);
            // The description reads "off" while the left panel is visible and "on" while it is
            // hidden, matching the state the button toggles out of.
            final String fullscreenOff = (getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_off));
            final String fullscreenOn = (getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_on));
            if (findViewById(R.id.left_panel).getVisibility() == View.VISIBLE) {
                fullScreenButton.setContentDescription(fullscreenOff);
            } else {
                fullScreenButton.setContentDescription(fullscreenOn);
            }
            // Toggles full-screen: a visible left panel and separator are hidden and the icon
            // switches to the shrink image; a hidden panel is shown again with the expand image.
            // showDialpad and onTabSelected depend on this same state.
            fullScreenButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View leftPanel = findViewById(R.id.left_panel);
                    if (leftPanel.getVisibility() == View.VISIBLE) {
                        leftPanel.setVisibility(View.GONE);
                        findViewById(R.id.right_separator).setVisibility(View.GONE);
                        fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
                        fullScreenButton.setContentDescription(fullscreenOn);

                    } else {
                        leftPanel.setVisibility(View.VISIBLE);
                        findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                        fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
                        fullScreenButton.setContentDescription(fullscreenOff);
                    }
                }

            });
            // Long press gives haptic feedback and shows the button's label as a toast placed near
            // it by showViewToast.
            fullScreenButton.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    showViewToast(v, getString(R.string.accessibility_fullscreen));
                    return true;
                }

            });
            tabletHeader = (RelativeLayout) tabContainerView.findViewById(R.id.header);
            headerStatusText = (TextView) tabletHeader.findViewById(com.google.android.gms.R.id.status_text);
            headerBadge = (ImageView) tabletHeader.findViewById(R.id.header_badge);
            headerTitle = (TextView) tabletHeader.findViewById(R.id.header_title);
            headerCount = (TextView) tabletHeader.findViewById(R.id.header_count);
        } else {

            toolbar = (Toolbar) findViewById(R.id.main_tool_bar);
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            // Old listeners and tabs on the phone tab layout are cleared, so after the next line
            // TabChangeListener is the only selection listener.
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.removeAllTabs();

        }
        tabLayout.addOnTabSelectedListener(new TabChangeListener());
        // Home-as-up is enabled so drawerToggle can show its drawer indicator in that slot.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        // Sign-out row in the drawer; the same view is fetched again below as signOutView and
        // styled.
        View signOutRoot = findViewById(R.id.left_drawer_sigout_view);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress screen is shown while a worker thread looks up the services that
                // can take this phone's calls while signed out: the Anywhere location, mobility
                // and remote office of the own number, each offered when it is provisioned but
                // inactive. The sign-out prompt then runs on the UI thread.
                final MainActivity activity = MainActivity.this;
                ProgressActivity.showProgress(activity);
                Thread t = new Thread() {

                    @Override
                    public void run() {
                        final String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
                        AnywhereLocation location = null;
                        MobileIdentity identity = null;
                        MobilityData mobility = null;
                        CallForwardData remoteOffice = null;
                        if (!TextUtils.isEmpty(ownNumber)) {
                            try {
                                location = PushLocationManager.getMatchingAnywhereLocation(ownNumber);
                                if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                                    identity = PushLocationManager.getMatchingMobileIdentity(ownNumber);
                                } else {
                                    mobility = PushLocationManager.getMobilityData(ownNumber);
                                }
                                remoteOffice = PushLocationManager.getMatchingRemoteOffice(ownNumber);
                            } catch (Exception e) {
                                Logger.error(LOG_TAG, "", e);
                            }
                        }
                        final AnywhereLocation anywhereLocation = location;
                        final MobileIdentity mobileIdentity = identity;
                        final MobilityData mobilityData = mobility;
                        final CallForwardData callForwardData = remoteOffice;
                        // A service counts as offered only when it was found and is currently
                        // inactive. For mobility, a found mobile identity decides through
                        // isEnabled; only without one does the mobility data decide through
                        // isActive. Example: a location found with isActive false gives
                        // anywhereEnabled true.
                        final boolean anywhereEnabled = anywhereLocation != null && !anywhereLocation.isActive();
                        final boolean mobilityEnabled = mobileIdentity != null ? !mobileIdentity.isEnabled()
                            : mobilityData != null && !mobilityData.isActive();
                        final boolean remoteOfficeEnabled = callForwardData != null && !callForwardData.isActive();
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showSignOutPrompt(anywhereEnabled, mobilityEnabled, remoteOfficeEnabled,
                                    anywhereLocation, mobileIdentity, mobilityData, callForwardData);
                            }
                        });

                    }
                };
                t.start();
                drawerLayout.closeDrawer(leftDrawer);
            }

        };
        signOutRoot.setOnClickListener(listener);

        signOutView = findViewById(R.id.left_drawer_sigout_view);
        signOutView.setBackgroundResource(R.drawable.drawer_signout_background);
        ImageView signOutIcon = (ImageView) signOutView.findViewById(R.id.icon);
        signOutIcon.setImageResource(R.drawable.sidebar_sign_out);
        TextView signOutRow = (TextView) signOutView.findViewById(R.id.title);
        signOutRow.setTextColor(ContextCompat.getColorStateList(this, R.drawable.drawer_signout_text_color));
        signOutRow.setText(R.string.signout);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Own-presence row inflated for the drawer header; its views are kept in fields so
        // updateOwnPresence can refresh them later.
        View ownPresenceRoot = inflater.inflate(R.layout.own_presence_row, null);

        ownAvatarView = (ImageView) ownPresenceRoot.findViewById(R.id.avatar);
        ownNameView = (TextView) ownPresenceRoot.findViewById(R.id.name_view);
        ownStatusView = (TextView) ownPresenceRoot.findViewById(com.google.android.gms.R.id.status_text);
        ownLocationView = (TextView) ownPresenceRoot.findViewById(R.id.location_text);
        ownLocationView.setCompoundDrawablesWithIntrinsicBounds(PresenceUi.getTintedDrawable(
            R.drawable.profile_location, R.color.SecondaryText), null, null, null);
        ownMessageView = (TextView) ownPresenceRoot.findViewById(R.id.own_message);
        View btn = ownPresenceRoot.findViewById(R.id.buddy_triangle);
        // The expand triangle stays invisible but keeps its space in the row layout.
        btn.setVisibility(View.INVISIBLE);
        // Without IM, status, location and message are hidden and the row gets no click handler;
        // with IM, a tap opens presence editing and closes the drawer.
        if (!ClientCommonApplication.isImEnabled()) {
            ownStatusView.setVisibility(View.GONE);
            ownLocationView.setVisibility(View.GONE);
            ownMessageView.setVisibility(View.GONE);
        } else {
            ownPresenceRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openContactGroupsForPresence();
                    drawerLayout.closeDrawer(leftDrawer);
                }

            });

            updateOwnPresence(true);
        }
        avatarManager.addListener(this);

        // Header = own-presence row plus a 4 dp separator in the primary button color, added as
        // the drawer list's header view.
        final LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.addView(ownPresenceRoot);
        View separator = new View(this);
        ScalingUtilities su = new ScalingUtilities(this);
        int separatorHeight = su.dpToPx(4);
        separator.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, separatorHeight));
        separator.setBackgroundColor(ContextCompat.getColor(this, R.color.PrimaryButton));
        headerLayout.addView(separator);
        drawerListView = (ListView) findViewById(R.id.left_drawer_list_view);
        // The header is selectable only with a presence license; DrawerItemClickListener checks
        // the same license before acting on position 0.
        drawerListView.addHeaderView(headerLayout.getRootView(), null, LicenseManager.getInstance().hasPresenceLicense());
        drawerListView.setItemsCanFocus(true);
        drawerListView.setHeaderDividersEnabled(true);
        drawerLayout.closeDrawers();
        ArrayList<Integer> drawerEntries = new ArrayList<Integer>();
        UcConfiguration config = app.getUcConfiguration();
        // Call settings appear in the drawer when any one of these configured services is enabled.
        boolean callSettingsEnabled = config.isRemoteOfficeEnabled() || config.isSimultaneousRingEnabled()
            || config.isSequentialRingEnabled() || config.isCallForwardingAlwaysEnabled()
            || config.isCallForwardingBusyEnabled() || config.isCallForwardingNoAnswerEnabled()
            || config.isCallForwardingNotReachableEnabled() || config.isDoNotDisturbEnabled()
            || config.isHideNumberEnabled() || config.isCallWaitingEnabled() || config.isCallThroughEnabled()
            || config.isCallBackEnabled() || config.isVoicemailSettingsEnabled() || config.isMyRoomEnabled();

        // Drawer entries: 3 test call, 4 call settings, 5 settings, 6 call center,
        // 7 about, 8 help, 9 emergency location, 10 wifi settings
        if (callSettingsEnabled) {
            // Resulting order: call settings, settings, emergency location, call center, test
            // call, Wi-Fi settings, about, help. Only settings and about are always present.
            // Example: only call settings enabled and no help URL gives the list 4, 5, 7.
            drawerEntries.add(4);
        }
        drawerEntries.add(5);
        if (Call911Manager.shouldShowEmergencyLocationUpdateAtWill()) {
            drawerEntries.add(9);
        }
        if (app.getUcConfiguration().isCallCenterEnabled() && LicenseManager.getInstance().hasCallCenterLicense()) {
            drawerEntries.add(6);
        }
        if (app.getUcConfiguration().isTestCallEnabled()) {
            drawerEntries.add(3);
        }

        if (app.getUcConfiguration().isWifiSettingsEnabled()) {
            drawerEntries.add(10);
        }
        drawerEntries.add(7);
        if (!TextUtils.isEmpty(PreferenceStore.getConfigHelpUrl())) {
            drawerEntries.add(8);
        }
        drawerAdapter = new DrawerAdapter(this, drawerEntries);
        drawerListView.setOnItemClickListener(new DrawerItemClickListener());

        drawerListView.setAdapter(drawerAdapter);
        // Both drawer events refresh the pager. Opening also hides the keyboard and, after a 300
        // ms pause on a worker thread, sends a focused accessibility event for the header view
        // from the UI thread.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                refreshPager();
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);

                refreshPager();
                ActivityHelper.hideKeyboard(MainActivity.this, drawerLayout);
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            sleep(300);
                        } catch (InterruptedException e) {
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                headerLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        });

                    }
                }.start();

            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Keyboard focus moving left from the tabs goes to the home button; on tablets, moving
        // right from the tab container goes to the tablet toolbar.
        if (app.isTablet() && tabContainerView != null) {
            tabContainerView.setNextFocusLeftId(android.R.id.home);
            tabContainerView.setNextFocusRightId(R.id.main_tablet_tool_bar);
        } else {
            tabLayout.setNextFocusLeftId(android.R.id.home);
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setBackgroundResource(R.color.white);
        // The tab setup adds at most five kinds of tab, so with four pages kept on each side of
        // the current one the pager keeps every tab's page alive.
        viewPager.setOffscreenPageLimit(4);
        // setupTabs must run after viewPager is assigned, since the new TabsAdapter is built with
        // it.
        setupTabs();
        app.getPresenceManager().addListener(this);

        // Tablets are locked to sensor landscape and phones to portrait.
        if (app.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isDialogShown = prefs.getBoolean("IS_WIFI_POLICY_DIALOG_SHOWN", false);
        // The Wi-Fi sleep-policy warning needs the AppConfig switch and is shown at most once per
        // install, tracked by the stored preference.
        if (AppConfig.showWifiWarningDialog && !isDialogShown) {
            try {
                // Any policy other than never sleeping, or a missing setting, leads to the dialog.
                final int policy = Settings.System.getInt(this.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);

                if (Settings.System.WIFI_SLEEP_POLICY_NEVER != policy) {
                    showWifiPolicyDialog();
                }
            } catch (Settings.SettingNotFoundException e) {
                showWifiPolicyDialog();
            }
        }

        // Initial badges are requested only for positive counts. badgeHandler reads the current
        // counts again itself, so the count in obj is not what it displays.
        int vmCount = app.getUnreadVoicemailCount();
        if (vmCount > 0) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = vmCount;
            badgeHandler.sendMessage(msg);
        }

        int missedCallCount = app.getMissedCallCount();
        if (missedCallCount > 0) {
            badgeHandler.sendEmptyMessage(4);

        }

        if (ChatManager.getInstance().getPendingReadCount() > 0) {
            badgeHandler.sendEmptyMessage(0);
        }
        // Notification callbacks turn into badgeHandler codes: chat 0 and 1, voicemail 2 and 3,
        // missed calls 4 and 5. app.addChatNotifiable registers the listener and onDestroy removes
        // it.
        chatEventListener = new ApplicationNotificationManager.ChatNotifiable() {
            @Override
            public void onMessageArrived() {
                Logger.info(LOG_TAG, "onMessageArrived()");
                badgeHandler.sendEmptyMessage(0);
            }

            @Override
            public void onTabletMessageArrived(ChatBean entry) {
                CommunicationFragment cf = getCommunicationFragment();
                if (cf == null || entry == null) {
                    return;
                }
                if (cf.isVisible()) {
                    if (cf.isChatShown()) {
                        cf.refreshChat();
                    } else {
                        ChatManager.getInstance().markUnread(entry.getId());
                        badgeHandler.sendEmptyMessage(0);
                    }
                } else {
                    ChatManager.getInstance().markUnread(entry.getId());
                    badgeHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onMessageRead() {
                Logger.info(LOG_TAG, "onMessageRead()");
                badgeHandler.sendEmptyMessage(1);
            }

            @Override
            public void onVoicemailArrived(int unreadVoicemailsCount) {
                Logger.info(LOG_TAG, "onVoicemailArrived()");
                Message msg = new Message();
                msg.what = 2;
                msg.obj = unreadVoicemailsCount;
                badgeHandler.sendMessage(msg);
            }

            @Override
            public void onVoicemailRead() {
                Logger.info(LOG_TAG, "onVoicemailRead()");
                badgeHandler.sendEmptyMessage(3);
            }

            @Override
            public void onMissedCall() {
                Logger.info(LOG_TAG, "onMissedCall()");
                badgeHandler.sendEmptyMessage(4);
            }

            @Override
            public void onMissedCallRead() {
                Logger.info(LOG_TAG, "onMissedCallRead()");
                badgeHandler.sendEmptyMessage(5);

            }
        };
        app.addChatNotifiable(chatEventListener);
        // The launching intent goes through the same path as later intents, so chat, pending-guest
        // and number-request actions also work on a cold start.
        onNewIntent(getIntent());

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When neither holds, onCreate returned before drawerToggle was created, so there is
        // nothing to sync.
        if (app.isLoggedIn() || PreferenceStore.isRestoreInfoAvailable()) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Configuration changes are declared handled by the activity, so only the call UI helper
        // is told; views are not rebuilt.
        callUiHelper.onConfigurationChanged(newConfig);
    }

    private void addContactsTab() {
        // Each add method sets defaultTabTag only while it is still null, so the first tab added
        // in a setupTabs pass becomes the fallback default.
        addTab("contacts", R.string.tabname_contact, R.string.accessibility_contact_tab_label, R.id.id_tab_contact,
            ContextCompat.getDrawable(this, R.drawable.tab_contacts), ContactsFragment.class);
        if (defaultTabTag == null) {
            defaultTabTag = "contacts";
        }
    }

    private void addCallTab() {
        addTab("call", R.string.tabname_call, R.string.accessibility_call_tab_label, R.id.id_tab_call,
            ContextCompat.getDrawable(this, R.drawable.tab_dialpad), DialerFragment.class);
        if (defaultTabTag == null) {
            defaultTabTag = "call";
        }
    }

    private void addChatTab() {
        // With IM disabled the tab is not added, and a default of "im" falls back to whatever
        // defaultTabTag is at this point in the order, which may still be null.
        if (ClientCommonApplication.isImEnabled()) {
            addTab("im", R.string.tabname_chat, R.string.accessibility_chat_tab_label, R.id.id_tab_chat,
                ContextCompat.getDrawable(this, R.drawable.tab_chat), ChatListFragment.class);
            if (defaultTabTag == null) {
                defaultTabTag = "im";
            }
        } else if ("im".equals(savedTabTag)) {
            savedTabTag = defaultTabTag;
        }
    }

    private void addHistoryTab() {
        // The history tab appears with either the basic or the enhanced call-log licence; enhanced
        // is only logged as preferred here, and CallLogFragment is used in both cases.
        boolean basicCallLog = LicenseManager.getInstance().hasBasicCallLogsLicence();
        boolean enhancedCallLog = LicenseManager.getInstance().hasEnhancedCallLogsLicence();

        if (enhancedCallLog) {
            Logger.info(LOG_TAG, "[call-logs] Enhanced call logs will be used.");
        } else if (basicCallLog) {
            Logger.info(LOG_TAG, "[call-logs] Basic call logs will be used.");
        } else {
            Logger.info(LOG_TAG, "[call-logs] No call logs.");
        }

        if (basicCallLog || enhancedCallLog) {
            addTab("history", R.string.tabname_history, R.string.accessibility_history_tab_label, R.id.id_tab_history,
                ContextCompat.getDrawable(this, R.drawable.tab_calllog), CallLogFragment.class);
            if (defaultTabTag == null) {
                defaultTabTag = "history";
            }
        } else if ("history".equals(savedTabTag)) {
            savedTabTag = defaultTabTag;
        }
    }

    private void addRoomsTab() {
        // The rooms tab needs my-room or room search in the configuration and also IM. Room search
        // sets the label before my room. Example: IM disabled with my room enabled leaves
        // tabNameId at 0, so no tab is added and a "rooms" default falls back.
        if (app.getUcConfiguration().isMyRoomEnabled() || app.getUcConfiguration().isChatRoomSearchEnabled()) {
            UcConfiguration config = app.getUcConfiguration();
            int tabNameId = 0;
            if (ClientCommonApplication.isImEnabled()) {
                if (config.isChatRoomSearchEnabled()) {
                    tabNameId = R.string.search_chat_rooms;
                } else if (config.isMyRoomEnabled()) {
                    tabNameId = R.string.my_room;
                }
            }

            if (tabNameId != 0) {
                addTab("rooms", tabNameId, R.string.accessibility_my_room_tab_label, R.id.id_tab_myroom,
                    ContextCompat.getDrawable(this, R.drawable.tab_rooms), RoomsLandingFragment.class);
                if (defaultTabTag == null) {
                    defaultTabTag = "rooms";
                }
            } else if ("rooms".equals(savedTabTag)) {
                savedTabTag = defaultTabTag;
            }
        } else if ("rooms".equals(savedTabTag)) {
            savedTabTag = defaultTabTag;
        }
    }

    private void addTab(String tagName, int tabStringId, final int contentDescId, int actionBarTabId, Drawable drawable, Class<?> fragment) {
        // The fragment class is registered with the adapter first; the TabLayout tab is added
        // last, and the tag string links it to the adapter entry.
        tabsAdapter.addTab(tagName, fragment);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.tabcontent, null);
        // The tab view gets a fixed id per tab kind, its label text as the view tag, and the
        // accessibility label as its content description.
        root.setId(actionBarTabId);

        root.setTag(getString(tabStringId));
        root.setContentDescription(getString(contentDescId));

        ImageView image = (ImageView) root.findViewById(R.id.tab_icon);
        image.setImageDrawable(drawable);
        ((TextView) root.findViewById(R.id.tab_label)).setText(tabStringId);

        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The tab's own tag is the tab name such as "im"; onResume, onRoomJoined and
        // openChatFromUri read it back through getTag.
        final TabLayout.Tab tab = tabLayout.newTab().setTag((Object) tagName).setCustomView(root);
        tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showViewToast(v, getString(contentDescId));
                return true;
            }

        });

        tab.getCustomView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A first tap selects the tab and moves the indicator to it. On tablets, tapping
                // the already selected rooms tab re-runs onTabSelected.
                if (!tab.isSelected()) {
                    tab.select();
                    tabLayout.setScrollPosition(tab.getPosition(), 0.0F, true);
                } else if (app.isTablet() && "rooms".equals(tab.getTag())) {
                    TabContent content = (TabContent) tabsAdapter.getFragmentAt(tab.getPosition());
                    if (content != null) {
                        content.onTabSelected();
                    }
                }
                // The tapped view is marked selected in every branch, including a repeat tap on an
                // already selected tab.
                v.setSelected(true);
            }
        });
        tabLayout.addTab(tab);
    }

    /**
     * Returns true when a toast was shown and false for null or empty text. Example at density 2:
     * the 48 dp reference is 96 px; a view at (100, 50), 80 by 40 px, on a 1080 px wide screen
     * with the frame top at 24 gives x offset 140 − 540 = −400 and, because 50 < 96, y offset 50 −
     * 24 + 40 = 66 below the view.
     */
    public static boolean showViewToast(View view, CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            // Show the toast above or below the view, depending on where it is on the screen.
            final int[] screenPos = new int[2];
            final Rect displayFrame = new Rect();
            view.getLocationOnScreen(screenPos);
            view.getWindowVisibleDisplayFrame(displayFrame);

            final Context context = view.getContext();
            final int width = view.getWidth();
            final int height = view.getHeight();
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            final int referenceY = screenPos[1];
            int referenceX = screenPos[0] + width / 2;
            // 48 dp converted to pixels with the display density; it is both the threshold for
            // showing below and the height the toast is lifted by when shown above.
            final int refHeight = (int) (48.0F * context.getResources().getDisplayMetrics().density);
            Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            boolean showBelow = screenPos[1] < refHeight;
            if (showBelow) {
                // Show below the tab
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, referenceX - screenWidth / 2, referenceY - displayFrame.top + height);
            } else {
                // Show above the tab
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, referenceX - screenWidth / 2, referenceY - displayFrame.top - refHeight);
            }

            cheatSheet.show();
            return true;
        }
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same login check as onCreate; it runs again on the intent onCreate forwards, and
        // showConnectingProgress replaces rather than stacks the earlier dialog.
        if (!app.isLoggedIn() || !app.isInitialized()) {
            if (!PreferenceStore.isRestoreInfoAvailable()) {
                Intent launcherIntent = IntentFactory.createIntent(this, LauncherActivity.class);
                startActivity(launcherIntent);
                finish();
                return;
            } else {
                connectionManager.addListener(this);
                connectionManager.startConnection();
                showConnectingProgress();
            }
        }
        final Intent i = intent;
        String action = i.getAction();
        if (callUiHelper != null) {
            // Every intent goes to the calls helper first, before the action checks below.
            callUiHelper.onNewIntent(i);

        }
        // Opens the chat named by the contact URI extra. On tablets the request goes through
        // messageHandler code 5 after 100 ms; on phones the chat opens right away. An intent
        // without extras does nothing.
        if ("action_xmpp_message".equals(action)) {
            Logger.info(LOG_TAG, "onNewIntent#ACTION_MESSAGE");
            Bundle extras = i.getExtras();
            if (extras != null) {
                String userId = extras.getString("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI");
                if (app.isTablet()) {
                    Message msg = messageHandler.obtainMessage(5);
                    msg.obj = userId;
                    messageHandler.sendMessageDelayed(msg, 100);
                } else {
                    openChatFromUri(userId);
                }
            }
        } else if ("view_pending_list".equals(action) || "ACTION_ACCEPT_PENDING_GUEST".equals(action)) {
            // For pending-guest intents the rooms tab is selected and its pending list shown, but
            // only when that tab exists and holds a RoomsLandingFragment.
            Fragment roomsContentFragment = tabsAdapter.getFragment("rooms");
            if (roomsContentFragment != null && (roomsContentFragment instanceof RoomsLandingFragment)) {
                tabsAdapter.selectTab("rooms");
                RoomsLandingFragment container = (RoomsLandingFragment) roomsContentFragment;
                container.showPendingList();

            }
            // Pops the fragment back stack every 100 ms until pop reports nothing left.
            // The pending-guest list selected above is then left on top.
            Thread t = new Thread() {
                @Override
                public void run() {
                    while (fragmentHelper.pop()) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {

                        }
                    }
                }

            };
            t.start();
        } else if ("ACTION_REQUESTN_NUMBER".equals(action)) {

            // A number request re-reads chooser mode, rebuilds the tabs without im and rooms,
            // shows or updates the chooser fragment, and hides the current-calls strip.
            chooserMode = app.getCallController().getChooserMode();

            setupTabs();

            if (fragmentHelper.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                ContactChooserFragment fragment = (ContactChooserFragment) fragmentHelper
                    .addFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                fragment.setRequestMode(chooserMode);

            } else {
                fragmentHelper.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG", ContactChooserFragment.newInstance(chooserMode));
            }

            currentCallsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button first; other items fall to the two new-chat
        // entries and then to the base class.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        boolean result = false;
        if (item.getItemId() == R.id.new_chat_single) {

            openSingleChatChooser();

            result = true;
        } else if (item.getItemId() == R.id.new_chat_group) {
            inviteToGroupChat((ChatBean) null);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    @Override
    public final void openSingleChatChooser() {

        Intent i = new Intent(MainActivity.this, SingleChatChooserActivity.class);
        // 3456 is matched in onActivityResult, which opens a chat with the chosen buddy.
        startActivityForResult(i, 3456);
    }

    @Override
    public final void openContactGroups() {

        Intent intent = new Intent(this, ContactGroupActivity.class);
        startActivity(intent);
    }

    @Override
    public final void inviteToGroupChat(ChatBean currentChatBean) {

        Intent intent = GroupChatChooserActivity.createIntent(this, currentChatBean);
        // 2678 is matched in onActivityResult, which sends the chosen buddies to onGroupChatCreated.
        startActivityForResult(intent, 2678);

    }

    @Override
    public void onBackPressed() {
        // The back press goes to the first of: the installed handler, closing the drawer, popping
        // the navigator, returning to the first tab, and finally the contacts fragment, which
        // decides whether the task goes to the background.
        boolean doSuperBackPressed = backPressHandler == null || !backPressHandler.handleBackPressed();
        if (doSuperBackPressed) {
            boolean moveToBack = false;

            if (drawerLayout.isDrawerOpen(leftDrawer)) {
                drawerLayout.closeDrawer(leftDrawer);
            } else if (!fragmentHelper.pop()) {
                if (tabLayout.getSelectedTabPosition() > 0) {
                    tabLayout.getTabAt(0).select();

                    tabLayout.setScrollPosition(0, 0.0F, true);
                } else {
                    moveToBack = true;
                }
                if (moveToBack) {

                    Fragment contactTab = tabsAdapter.getFragment("contacts");
                    // Without an added contacts fragment the task goes to the background at once;
                    // otherwise only when the contacts fragment reports that it did not consume
                    // the press.
                    if (contactTab == null || !contactTab.isAdded()) {
                        moveTaskToBack(true);
                    } else {
                        ContactsFragment cf = (ContactsFragment) contactTab;
                        if (cf.handleBackPressed()) {
                            moveTaskToBack(true);
                        }
                    }
                }
            }
            // After any back press that reaches this block, chooser mode ends, the tabs are
            // rebuilt and the current-calls strip is updated.
            if (isChooserMode()) {
                resetChooserMode();
                callUiHelper.updateCurrentCalls();

            }
            refreshPager();
            ActivityHelper.hideKeyboard(this, getCurrentFocus());
        }
    }

    private void resetChooserMode() {
        // A fresh ChooserMode replaces the request and setupTabs re-evaluates which tabs chooser
        // mode leaves out.
        chooserMode = new ChooserMode();
        setupTabs();
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate and onResume registered: the active-calls listener, the
        // screen-sharing listener, the XMPP listener, the chat notifiable, and the connection,
        // avatar and presence listeners.
        Logger.info(LOG_TAG, "[reconnect] onDestroy");
        CallController cc;
        if (callUiHelper != null) {

            ActiveCallsUiController ac = callUiHelper;

            cc = CallController.getInstance();
            cc.removeActiveCallsUpdateListener(ac);

        }
        ChatManager.getInstance().removeScreenSharingListener(this);
        dismissProgressDialogs();
        app.getXmppManager().setXmppListener(DefaultXmppListener.getInstance());
        app.getXmppManager().removeListener(this);
        app.removeChatNotifiable(chatEventListener);
        connectionManager.removeListener(this);
        avatarManager.removeListener(this);
        app.getPresenceManager().removeListener(this);

        try {
            super.onDestroy();
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Handled exception for a crash that happens after another crash.", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marked as foreground here and as background in onPause.
        ClientCommonApplication.getInstance().setInBackground(false);
        // Subscription and room invitations are shown here, one dialog at a time, while this screen is in front.
        final InvitationQueue invitations = ClientCommonApplication.getInstance().getInvitationQueue();
        // Invitations are shown one dialog at a time while this screen is in front; each queue
        // change shows the next, and onPause clears this listener.
        invitations.setListener(new InviteListener() {
            @Override
            public void onInviteChanged() {
                invitations.showNext(MainActivity.this);
            }
        });
        invitations.showNext(this);
        if (!app.isLoggedIn() || !app.isInitialized()) {
            if (!PreferenceStore.isRestoreInfoAvailable()) {
                Intent intent = IntentFactory.createIntent(this, LauncherActivity.class);
                startActivity(intent);
                finish();
                return;
            } else {
                connectionManager.addListener(this);
                connectionManager.startConnection();
                showConnectingProgress();
            }
        }
        CallController cc;
        ActiveCallsUiController ac = callUiHelper;

        cc = CallController.getInstance();

        // The SIP network state is refreshed, this screen's calls helper is registered for
        // active-call updates, and voicemail is checked on every resume.
        cc.getSipConnectionManager().refreshNetworkState();

        cc.addActiveCallsUpdateListener(ac);
        cc.checkVoiceMail();
        // The selected tab gets refreshCallHistory, but only if the adapter still has a tab for
        // that tag.
        String tag = (String) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
        TabContent tabContentFragment;
        if (tabsAdapter.getTab(tag) != null) {
            tabContentFragment = (TabContent) tabsAdapter.getFragment(tag);

            if (tabContentFragment != null) {
                tabContentFragment.refreshCallHistory();
            }
        }

        // Rooms badge, chat list, soft keyboard state and connectivity are refreshed on each
        // resume.
        updateRoomsTabBadge();
        ChatManager.getInstance().refresh();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        connectionManager.checkConnectivity();
        // A URL call request waiting in the application is cleared before it is placed, so it runs
        // at most once even if this screen resumes again.
        UrlCallRequest call = app.getPendingUrlCallRequest();
        if (call != null) {
            app.setPendingUrlCallRequest((UrlCallRequest) null);
            CallHelper helper = new CallHelper(this);
            helper.makeUrlSchemeCall(call.getAddress(), call.getCallType());
        }

    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each reminder is reset before its DialogActivity starts, so it appears once; NEW_TASK is
        // set because the application context, not the activity, starts it.
        if (PreferenceStore.isAnywhereReminderEnabled() && app.getUcConfiguration().isAnywhereEnabled()) {
            PreferenceStore.resetAnywhereReminder();
            Intent intent = new Intent(app, DialogActivity.class);
            intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "ANYWHERE DIALOG");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
            app.startActivity(intent);
        }

        if (PreferenceStore.shouldShowWelcomeDialog() && app.getUcConfiguration().isWelcomeDialogEnabled()) {
            PreferenceStore.resetWelcomeDialog();
            Intent intent = new Intent(app, DialogActivity.class);
            intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WELCOME_DIALOG");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
            app.startActivity(intent);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Same login-or-restore guard as onPostCreate. The fragment navigator and messageHandler
        // resume only here, so messages queued while paused are handled once the screen is back in
        // front.
        if (app.isLoggedIn() || PreferenceStore.isRestoreInfoAvailable()) {
            callUiHelper.onResume();

            fragmentHelper.resume();
            messageHandler.resume();

            updateConnectivityBar();
            Call911Manager.checkEmergencyCalling(this);
        }
    }

    @Override
    protected void onPause() {
        // Clearing the listener stops invitation dialogs from opening while the screen is not in
        // front; onResume installs it again.
        ClientCommonApplication.getInstance().getInvitationQueue().setListener(null);
        callUiHelper.onPause();

        fragmentHelper.pause();

        messageHandler.pause();

        ClientCommonApplication.getInstance().setInBackground(true);

        super.onPause();
    }

    /**
     * Each pair of codes recounts one badge from its source: 0 and 1 the pending chat reads, 2 and
     * 3 unread voicemail, 4 and 5 missed calls. Example: code 2 with obj 3 still shows
     * app.getUnreadVoicemailCount(), not 3.
     */
    Handler badgeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 || msg.what == 1) {
                int count = ChatManager.getInstance().getPendingReadCount();
                updateChatTabBadge(count);
            } else if (msg.what == 2 || msg.what == 3) {
                int count = app.getUnreadVoicemailCount();
                updateVoicemailBadge(count);
            } else if (msg.what == 4 || msg.what == 5) {
                int count = app.getMissedCallCount();
                updateMissedCallsBadge(count);
            }
        }
    };

    ApplicationNotificationManager.ChatNotifiable chatEventListener;

    @Override
    public final void onScreenSharingInfoReceived(ChatBean chatBean) {
        // Only the chat id crosses to messageHandler as code 19; showScreenSharingInfo later looks
        // the chat up again by that id.
        Message msg = messageHandler.obtainMessage(19);
        msg.obj = chatBean.getId();
        messageHandler.sendMessage(msg);
    }

    final void dismissProgressDialogs() {
        // A dialog is closed and cleared only while it is showing; a dialog that is no longer
        // showing keeps its reference until it is replaced.
        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();
            progressDialog = null;
        }

        if (secondaryProgressDialog != null && secondaryProgressDialog.isShowing()) {
            secondaryProgressDialog.dismiss();
            secondaryProgressDialog = null;
        }

    }

    private void handleXmppStateChange() {
        // XMPP callbacks arrive off the UI thread; the bar, the progress dialogs and the rooms tab
        // are updated on it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateConnectivityBar();
                dismissProgressDialogs();
                Fragment roomsTab = tabsAdapter.getFragment("rooms");
                // The rooms tab is refreshed only on loss of XMPP, not on connect.
                if (roomsTab != null && roomsTab.isAdded() && !app.isXmppConnected()) {
                    ((RoomsLandingFragment) roomsTab).refresh();
                }
            }
        });
    }

    @Override
    public final void onXmppDisconnected() {
        handleXmppStateChange();
    }

    @Override
    public final void onXmppReconnecting() {
        // Reconnecting and cancelled reconnects only change the connectivity bar; progress dialogs
        // stay as they are.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateConnectivityBar();
            }
        });
    }

    @Override
    public final void onXmppReconnectionCancelled() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateConnectivityBar();
            }
        });
    }

    @Override
    public final void onXmppConnectionFailed() {
        handleXmppStateChange();
        // After the shared state update, a failure or a success each show a toast.
        Toaster.show(this, getString(R.string.xmpp_failed_to_connect));
    }

    @Override
    public final void onXmppConnected() {
        handleXmppStateChange();
        Toaster.show(this, getString(R.string.xmpp_connected));
    }

    @Override
    public final void onConfigurationUpdated() {
        // New configuration can change the enabled tabs, their order and the default tab, so the
        // tabs are fully rebuilt on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setupTabs();
            }
        });
    }

    /** SIP registered or lost: the connectivity bar follows it. */
    @Override
    public final void onCallFunctionalityChanged() {
        runOnUiThread(this::updateConnectivityBar);
    }

    /**
     * Runs on the UI thread. Each tab's onTabReselected cleanup is isolated, so one failing fragment cannot leave
     * the rest uncleaned.
     */
    private void refreshAllTabs(final TabsAdapter tabsAdapter) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Iterates the tab map of the adapter passed in; tags whose fragment has not been
                // created yet give null and are skipped.
                for (String tag : tabsAdapter.getTabs().keySet()) {
                    TabContent content = (TabContent) tabsAdapter.getFragment(tag);
                    if (content != null) {
                        try {
                            content.onTabReselected();
                        } catch (Exception e) {
                            // A failing tab must not stop the others from being cleaned up.
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 2678 is the group-chat chooser: on OK, the session id and the chosen buddies go to
        // onGroupChatCreated, and a missing buddy list skips that. 3456 is the single-chat
        // chooser, which opens the chosen buddy's chat. The base class is always called
        // afterwards.
        if (requestCode == 2678) {
            if (resultCode == Activity.RESULT_OK) {
                String groupId = data.getStringExtra("SESSION_ID_EXTRA");
                ArrayList<String> buddyList = data.getStringArrayListExtra("SELECTED_BUDDIES_EXTRA");
                if (buddyList != null) {
                    onGroupChatCreated(groupId, buddyList);

                }
            }

        } else if (requestCode == 3456) {
            if (resultCode == Activity.RESULT_OK) {
                String jid = data.getStringExtra("SELECTED_BUDDY_EXTRA");
                openBuddyChat(jid);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Installed once in onCreate and kept across setupTabs rebuilds; it moves the pager to the
     * selected tab and forwards selection changes to fragments that implement TabContent.
     */
    public final class TabChangeListener<T extends Fragment> implements TabLayout.OnTabSelectedListener {

        public TabChangeListener() {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // A reselection moves the pager again but does not notify the fragment.
            tabsAdapter.setCurrentItem(tab.getPosition());

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // On tablets, selecting any tab leaves full-screen by showing the left panel and its
            // separator again.
            if (app.isTablet()) {
                View leftPanel = findViewById(R.id.left_panel);
                if (leftPanel.getVisibility() == View.GONE) {
                    leftPanel.setVisibility(View.VISIBLE);
                    findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                }
            }

            drawerLayout.closeDrawers();
            tabsAdapter.setCurrentItem(tab.getPosition());
            // While setupTabs is rebuilding, tabsReady is false. During that window onTabSelected is
            // skipped only for the rooms tab, and only when rooms is not the tab being restored.
            // Every other selection still notifies its fragment.
            boolean scrolling = tabsReady;

            // Example: with tabsReady false, tag "rooms" and savedTabTag "contacts", all three
            // steps stay false and the fragment is not notified; with tag "call", the second step
            // already gives true.
            scrolling = scrolling || !tab.getTag().equals("rooms");
            scrolling = scrolling || savedTabTag.equals("rooms");
            if (scrolling) {
                TabContent tabContentFragment = (TabContent) tabsAdapter.getFragmentAt(tab.getPosition());
                if (tabContentFragment != null) {
                    tabContentFragment.onTabSelected();
                }
            }

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Unselection is always forwarded, even during a rebuild.
            TabContent tabContentFragment = (TabContent) tabsAdapter.getFragmentAt(tab.getPosition());
            if (tabContentFragment != null) {
                tabContentFragment.onTabUnselected();
            }
        }
    }

    final class PreloadThread extends Thread {

        @Override
        public void run() {

            try {
                // Any failure while loading smileys is logged and the thread ends; the activity
                // does not wait for it or check its result.
                SmileyHtml.initSmileys(MainActivity.this);
            } catch (Exception e) {
                Logger.error(Logger.getTag(getClass()), "", e);
            }
        }
    }

    @Override
    public final void onGroupChatCreated(String sessionId, ArrayList<String> buddies) {

        // A blank session id means a new group: with XMPP connected a room with an empty name is
        // created for the buddies, otherwise a short connection-lost toast appears.
        if (StringUtils.isBlank(sessionId)) {
            if (!ClientCommonApplication.getInstance().isXmppConnected()) {
                Toast.makeText(ClientCommonApplication.getInstance(), R.string.connectionlost, Toast.LENGTH_SHORT).show();

            } else {
                ClientCommonApplication.getInstance().getXmppManager().createRoom("", buddies);
            }

        } else {
            // An existing session sends each non-empty buddy id a Smack message carrying a
            // GroupChatInvitation for the room; a failed send is logged and the remaining buddies
            // are still invited. An unknown session id sends nothing.
            GroupChatBean currentChatBean = (GroupChatBean) ChatManager.getInstance().findChat(
                sessionId);
            if (currentChatBean != null) {
                GroupChatInvitation room = new GroupChatInvitation(currentChatBean.getRoom().getJid());
                for (String jid : buddies) {
                    if (!TextUtils.isEmpty(jid)) {
                        org.jivesoftware.smack.packet.Message inviteMessage = new org.jivesoftware.smack.packet.Message(jid);
                        inviteMessage.addExtension(room);
                        try {
                            currentChatBean.getRoom().getMultiUserChat().sendMessage(inviteMessage);
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, "", e);
                        }
                    }
                }

            }
        }
    }

    @Override
    public final void onBuddySelected(String jid) {
        openBuddyChat(jid);
    }

    private void openBuddyChat(String jid) {
        // Blank ids and ids without a known XmppContact are ignored.
        if (!StringUtils.isBlank(jid)) {
            XmppContact contact = app.getXmppContactManager().getContact(jid);
            if (contact != null) {
                openContactChat(contact);
            }
        }
    }

    @Override
    public final void onInviteParticipants(ChatBean group) {
        inviteToGroupChat(group);
    }

    /**
     * The add menu's IM and conference entries open the add screen in that mode.
     */
    @Override
    public final void showAddContact(int type) {
        // The conference type opens the add screen in conference mode; every other type opens it
        // in IM mode.
        Intent intent = new Intent(this, ContactAddActivity.class);
        intent.putExtra(ContactAddFragment.extraAction, type == ContactAddFragment.TYPE_CONFERENCE
                ? ContactAddFragment.actionAddConference : ContactAddFragment.actionAddIm);
        startActivity(intent);
    }

    @Override
    public final void openContactAdd(String number) {
        Intent intent = new Intent(this, ContactAddActivity.class);
        // The number, possibly empty, is handed to the add screen under the "extra_number" key.
        intent.putExtra("extra_number", number);
        startActivity(intent);
    }

    /**
     * A buddy picked in the contacts tab opens its details.
     */
    @Override
    public final void onContactSelected(AbstractContact contact) {
        showContactDetails((Contact) contact);
    }

    /**
     * A number typed in the dialer goes to the call controller, which places the call or hands it
     * to the current chooser request.
     */
    @Override
    public final void onNumberChosen(String number) {
        CallController.getInstance().onNumberChosen(this, number, null);
    }

    @Override
    public final void onChooserModeChanged() {
        // Code 13 is the one code messageHandler answers false for in shouldQueue; the handler's
        // UI-thread branch then updates fragments, the calls strip and the chooser request.
        Message msg = messageHandler.obtainMessage(13);
        messageHandler.sendMessage(msg);

    }

    private final class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        DrawerItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the own-presence header; it opens presence editing only with a
            // presence license, and without one the drawer stays open.
            if (position == 0) {
                if (LicenseManager.getInstance().hasPresenceLicense()) {
                    openContactGroupsForPresence();
                    drawerLayout.closeDrawer(leftDrawer);
                }
            } else {
                // Header views come before the entries. Example: with one header and the entries
                // 4, 5, 7, position 3 gives index 2 and entry 7, so About opens.
                int index = position - drawerListView.getHeaderViewsCount();

                final int entry = drawerAdapter.getEntry(index);

                Intent intent;
                switch (entry) {
                    case 4: // call settings
                        intent = new Intent(MainActivity.this, CallSettingsActivity.class);
                        startActivity(intent);
                        break;
                    case 5: // settings
                        openPreferences();
                        break;
                    case 9: // emergency location
                        // The on-demand emergency location update uses the stored user name and
                        // password.
                        Call911Manager.updateEmeregencyLocationOnDemand(MainActivity.this,
                            PreferenceStore.getLastLoggedInUser(), PreferenceStore.getPassword());
                        break;
                    case 6: // call center
                        startActivity(new Intent(MainActivity.this, CallCenterActivity.class));
                        break;
                    case 3: // test call
                        CallHelper helper = new CallHelper(MainActivity.this);
                        helper.handleTestCall();
                        break;
                    case 10: // wifi settings
                        openWifiSettings();
                        break;
                    case 7: // about
                        openAbout();
                        break;
                    case 8: // help
                        ActivityHelper.openHelpUrl(MainActivity.this);
                        break;

                    default:
                }
                // Every non-header click closes the drawer, including entries that match no case.
                drawerLayout.closeDrawer(leftDrawer);
            }
        }
    }

    @Override
    public final void openChat(Contact contact) {
        // Null opens nothing. An XmppContact opens directly. An extended contact uses the known
        // XMPP contact for its first JID, or one built from the extended contact when none is
        // known; an extended contact with no JIDs opens nothing.
        if (contact != null) {
            if (contact instanceof XmppContact) {
                openContactChat((XmppContact) contact);
            } else if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
                XmppContact xmppContact = null;
                ArrayList<String> addresses = ((com.belrito.xmpp.android.extended.Contact) contact).getJids();
                if (!addresses.isEmpty()) {
                    xmppContact = app.getXmppContactManager().getContact(addresses.get(0));
                    if (xmppContact == null) {
                        app.getXmppContactManager();
                        xmppContact = XmppContactManager.fromExtendedContact((com.belrito.xmpp.android.extended.Contact) contact);
                    }
                }
                if (xmppContact != null) {
                    openContactChat(xmppContact);
                }
            }
        }
    }

    public final void openChatTab() {
        selectChatTab();
    }

    @Override
    public final void requestPagerRefresh() {
        // May be called from any thread; the refresh is moved to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshPager();
            }
        });

    }

    public final void updateChatTabBadge(int count) {
        // Without an im tab only the open chat's action bar is updated. Example: count 1 shows "1"
        // and adds the singular chat wording to the description; count 0 makes the badge invisible
        // but keeps its space, and the description is just the label plus a line break.
        TabLayout.Tab tab = tabsAdapter.getTab("im");
        if (tab != null) {
            View tabLayoutView = tab.getCustomView();
            TextView badge = (TextView) tabLayoutView.findViewById(R.id.tab_badge);
            if (badge != null) {

                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                String countString = Integer.toString(count);
                badge.setText(countString);
                String contentDesc = getString(R.string.accessibility_chat_tab_label);
                if (count > 0) {
                    contentDesc += "\n";
                    contentDesc += getString(R.string.accessibility_count_unread_items,
                        countString, (count == 1 ? getString(R.string.accessibility_chat)
                        : getString(R.string.accessibility_chats)));
                }
                contentDesc += "\n";
                tab.getCustomView().setContentDescription(contentDesc);
            }
        }
        CommunicationFragment cf = getCommunicationFragment();
        if (cf != null && cf.getChatFragment() != null) {
            cf.getChatFragment().updateActionBar();
        }
    }

    public final void updateVoicemailBadge(int count) {
        // Updates the call tab badge and description in the same way, with voicemail wording, then
        // asks the dialer fragment to refresh its own voicemail badge.
        TabLayout.Tab tab = tabsAdapter.getTab("call");

        if (tab != null) {
            View tabLayoutView = tab.getCustomView();
            TextView badge = (TextView) tabLayoutView.findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                String countString = Integer.toString(count);
                badge.setText(countString);
                String contentDesc = getString(R.string.accessibility_call_tab_label);
                if (count > 0) {
                    contentDesc += "\n";
                    contentDesc += getString(R.string.accessibility_count_new_items, countString,
                        (count == 1 ? getString(R.string.accessibility_voicemail) : getString(R.string.accessibility_voicemails)));
                }
                tab.getCustomView().setContentDescription(contentDesc);
            }

            DialerFragment dialerFragment = (DialerFragment) tabsAdapter.getFragment("call");
            if (dialerFragment != null) {
                dialerFragment.updateVoicemailBadge();
            }
        }

    }

    public final void updateMissedCallsBadge(int count) {

        // Same pattern for the history tab, with missed-call wording in the description.
        TabLayout.Tab tab = tabsAdapter.getTab("history");
        if (tab != null) {
            View tabLayoutView = tab.getCustomView();
            TextView badge = (TextView) tabLayoutView
                .findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                String countString = Integer.toString(count);
                badge.setText(countString);
                String contentDesc = getString(R.string.accessibility_history_tab_label);
                if (count > 0) {
                    contentDesc += "\n";
                    contentDesc += getString(R.string.accessibility_count_missed_items,
                        countString, (count == 1 ? getString(R.string.accessibility_call)
                        : getString(R.string.accessibility_calls)));
                }
                contentDesc += "\n";
                tab.getCustomView().setContentDescription(contentDesc);
            }
        }
    }

    public final void selectChatTab() {
        tabsAdapter.selectTab("im");

    }

    public final void showChatListTab() {
        tabsAdapter.selectTab("im");
    }

    public final boolean isChooserMode() {
        // Null, as well as a request whose isModeChooser answers false, counts as not choosing.
        return chooserMode != null && chooserMode.isModeChooser();

    }

    @Override
    public final void showNumberDetails(String number) {

        // Outside chooser mode nothing happens. Inside it, tablets show or update the chooser
        // fragment in the panel with the number, while phones hand the number straight to
        // ContactChooserFragment.callNumber.
        if (isChooserMode()) {
            if (app.isTablet()) {
                if (fragmentHelper.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                    ContactChooserFragment fragment = (ContactChooserFragment) fragmentHelper
                        .addFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                    fragment.setNumber(number);
                } else {
                    fragmentHelper.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                        ContactChooserFragment.newInstance(chooserMode, number));
                }
            } else {
                ContactChooserFragment.callNumber(this, number);
            }

        }

    }

    @Override
    public final void showContactDetails(Contact c) {

        // In chooser mode the contact goes to the chooser, as a panel fragment on tablets and a
        // direct call on phones. Otherwise the contact card is reused when one is already
        // registered with the navigator, or created with this activity as its host.
        if (isChooserMode()) {
            if (app.isTablet()) {
                if (fragmentHelper.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                    ContactChooserFragment fragment = (ContactChooserFragment) fragmentHelper
                        .addFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                    fragment.setContact(c);
                } else {
                    fragmentHelper.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                        ContactChooserFragment.newInstance(chooserMode, c));
                }
            } else {
                ContactChooserFragment.callContact(this, c);
            }

        } else if (fragmentHelper.hasFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
            ContactCardFragment contactPanelFragment = (ContactCardFragment) fragmentHelper
                .addFragment("CONTACT_DETAIL_FRAGMENT_TAG");
            contactPanelFragment.setContactInfo(c);
        } else {
            fragmentHelper.addFragment("CONTACT_DETAIL_FRAGMENT_TAG",
                ContactCardFragment.newInstance(c, this));
        }
    }

    @Override
    public final void showContactDetails(com.belrito.android.xsilibrary.model.Contact dataentry) {
        // Same routing as the other showContactDetails overload, for a directory contact.
        if (isChooserMode()) {
            if (app.isTablet()) {
                if (fragmentHelper.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                    ContactChooserFragment fragment = (ContactChooserFragment) fragmentHelper
                        .addFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                    fragment.setContact(dataentry);
                } else {
                    fragmentHelper.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                        ContactChooserFragment.newInstance(chooserMode, dataentry));
                }
            } else {
                ContactChooserFragment.callContact(this, dataentry);
            }

        } else if (fragmentHelper.hasFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
            ContactCardFragment contactPanelFragment = (ContactCardFragment) fragmentHelper
                .addFragment("CONTACT_DETAIL_FRAGMENT_TAG");
            contactPanelFragment.setContactInfo(dataentry);
        } else {
            fragmentHelper.addFragment("CONTACT_DETAIL_FRAGMENT_TAG",
                ContactCardFragment.newInstance(dataentry, this));
        }
    }

    @Override
    public final void showCallLogDetails(CallLogChangedListener updateData, CallRecord dataentry) {

        // Same routing for a call-log record; the card also receives the listener that should hear
        // about changes to that record.
        if (isChooserMode()) {
            if (app.isTablet()) {
                if (fragmentHelper.hasFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                    ContactChooserFragment fragment = (ContactChooserFragment) fragmentHelper
                        .addFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                    fragment.setContact(dataentry);
                } else {
                    fragmentHelper.addFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                        ContactChooserFragment.newInstance(chooserMode, dataentry));
                }
            } else {
                ContactChooserFragment.callLogEntry(this, dataentry);
            }
        } else if (fragmentHelper.hasFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
            ContactCardFragment contactPanelFragment = (ContactCardFragment) fragmentHelper
                .addFragment("CONTACT_DETAIL_FRAGMENT_TAG");
            contactPanelFragment.setCallLogInfo(dataentry, updateData);
        } else {
            fragmentHelper.addFragment("CONTACT_DETAIL_FRAGMENT_TAG",
                ContactCardFragment.newInstance(dataentry, updateData, this));
        }
    }

    private void openContactChat(XmppContact contact) {
        // The chat is found or created for the contact and opened through showChat, so it shares
        // messageHandler's pause behaviour.
        ChatBean entry = ChatManager.getInstance().getOrCreateChat(contact);
        if (entry != null) {

            showChat(entry);
        }
    }

    @Override
    public final void onGroupChatJoinFailed(final boolean isRestricted) {

        // Called off the UI thread; the join progress is closed and a private-room or general
        // error toast is shown.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ProgressActivity.hideProgress(app);
                if (isRestricted) {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_private_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_general_error, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public final void refreshChatLists() {
        // Refreshes the chat list and the rooms tab on the UI thread, each only when its fragment
        // is added.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Fragment chatListFragment = tabsAdapter.getFragment("im");
                if (chatListFragment != null && chatListFragment.isAdded()) {
                    ChatListFragment container = (ChatListFragment) chatListFragment;
                    container.refreshAdapter();
                }
                Fragment roomsFragment = tabsAdapter.getFragment("rooms");
                if (roomsFragment != null && roomsFragment.isAdded()) {
                    RoomsLandingFragment container = (RoomsLandingFragment) roomsFragment;
                    container.refresh();
                }

            }
        });

    }

    @Override
    public final void showChat(ChatBean entry) {
        // Opening is queued as code 5 with the chat id; the handler looks the chat up again by id
        // when it runs.
        Message msg = messageHandler.obtainMessage(5);
        msg.obj = entry.getId();
        messageHandler.sendMessage(msg);
    }

    @Override
    public final void onRoomJoined(ChatRoom room) {
        final ChatRoom tempRoom = room;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // A pending room is activated and joined. Any other room opens its chat when it is
                // not the own room, when on a tablet, or when the im tab is selected; other rooms
                // also switch to the im tab first. Example: the own room joined on a phone while
                // the contacts tab is selected opens nothing. Rooms without a chat bean are
                // ignored.
                boolean ownRoom = tempRoom.getJid().equals(ChatManager.getInstance().getOwnRoomId());
                GroupChatBean currentChatBean = ChatManager.getInstance().getGroupChat(tempRoom.getJid());
                if (currentChatBean != null) {
                    List<GroupChatBean> pendingRoomList = ChatManager.getInstance().getPendingChats();
                    ProgressActivity.hideProgress(app);
                    if (pendingRoomList.contains(currentChatBean)) {

                        ChatManager.getInstance().activateChat(currentChatBean);
                        app.getXmppManager().joinRoom(currentChatBean.getRoom().getJid());
                        if (ownRoom) {
                            updateRoomsTabBadge();
                        }
                    } else if (!ownRoom || (ownRoom && app.isTablet()) || (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().equals(
                        "im"))) {

                        if (!ownRoom) {
                            openChatTab();
                        }

                        showChat(currentChatBean);

                    }
                }
            }
        });

    }

    public final void setHeaderStatus(XmppContact contact) {
        // The header views are assigned only in the tablet branch of onCreate, so the setHeader
        // methods are for tablets. A null contact, or presence that applyPresence does not show,
        // hides the status.
        if (contact == null || !PresenceUi.applyPresence(contact, headerStatusText, 1, true)) {
            headerStatusText.setVisibility(View.GONE);
        }
    }

    public final void setHeaderBadge(int resourceId) {
        // -1 hides the badge; any other value is treated as a drawable resource and shown.
        if (resourceId != -1) {
            headerBadge.setVisibility(View.GONE);
            headerBadge.setImageResource(resourceId);
            headerBadge.setVisibility(View.VISIBLE);
        } else {
            headerBadge.setVisibility(View.GONE);
        }
    }

    public final void setHeaderTitle(String text) {
        headerTitle.setVisibility(View.GONE);
        headerTitle.setText(text);
        headerTitle.setVisibility(View.VISIBLE);
    }

    public final void setHeaderCount(String text) {
        // Empty text hides the count; other text is set and shown.
        if (text.isEmpty()) {
            headerCount.setVisibility(View.GONE);
        } else {
            headerCount.setVisibility(View.GONE);
            headerCount.setText(text);
            headerCount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onAvatarUpdated() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Avatar callbacks may come from any thread; the drawer header avatar is redrawn
                // on the UI thread.
                avatarManager.displayProfileAvatar(ownAvatarView);
            }

        });
    }

    /**
     * The own presence changed (PresenceManager): the drawer header and the menu button's status
     * dot follow it.
     */
    @Override
    public final void onStatusChanged() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateOwnPresence(!isChooserMode());
            }

        });
    }

    /**
     * With showMenuButton false the toolbar's navigation icon is left unchanged. The drawer header
     * name, avatar, status, location and message are refreshed in every case.
     */
    private void updateOwnPresence(boolean showMenuButton) {

        int status = app.getPresenceManager().getStatus();
        Drawable menuDrawable = null;
        if (showMenuButton) {
            if (ClientCommonApplication.isImEnabled()) {
                // With IM, the menu icon is a two-layer drawable: the tinted menu button with the
                // presence icon for the current status layered on top.
                Drawable statusIcon = PresenceUi.getPresenceDrawable(status, 1);

                Drawable[] layers = new Drawable[2];
                layers[0] = PresenceUi.getTintedDrawable(R.drawable.sidebar_menu_button, R.color.PrimaryMenuButton);

                layers[1] = statusIcon;

                LayerDrawable layerDrawable = new LayerDrawable(layers);

                menuDrawable = layerDrawable;
                int viewOffsetMicro = ActivityHelper.getPixelOffset(this, R.dimen.viewOffsetMicro);
                int viewOffsetSmall = ActivityHelper.getPixelOffset(this, R.dimen.viewOffsetSmall);
                int viewOffsetLarge = ActivityHelper.getPixelOffset(this, R.dimen.viewOffsetLarge);
                // The presence layer is inset by micro on the left, micro plus small on top and
                // large on the right and bottom, all dimension resources converted to pixels.
                layerDrawable.setLayerInset(1, viewOffsetMicro, viewOffsetMicro + viewOffsetSmall, viewOffsetLarge, viewOffsetLarge);
            } else {
                menuDrawable = PresenceUi.getTintedDrawable(R.drawable.sidebar_fullmenu_button, R.color.PrimaryMenuButton);

            }
            toolbar.setNavigationIcon(menuDrawable);
        } else {

            toolbar.getNavigationIcon();
        }


        UserProfileData info = app.getUserProfileData();
        // Without profile data the name is cleared rather than left from an earlier refresh.
        if (info != null) {
            ownNameView.setText(ContactNames.getProfileDisplayName(info));
        } else {
            ownNameView.setText("");
        }
        avatarManager.displayProfileAvatar(ownAvatarView);
        ownStatusView.setText(PresenceUi.getPresenceText(this, status));
        ownStatusView.setCompoundDrawablesWithIntrinsicBounds(PresenceUi.getPresenceDrawable(status, 1), null, null, null);

        String locationText = personalStatus.getLocation();
        // Empty location or message text hides that row; non-empty text also gets a spoken
        // description prefixed with its label.
        if (TextUtils.isEmpty(locationText)) {
            ownLocationView.setVisibility(View.GONE);
        } else {
            ownLocationView.setVisibility(View.VISIBLE);
            ownLocationView.setText(locationText);
            ownLocationView.setContentDescription(getString(R.string.personal_location) + "\n" + ownLocationView.getText());
        }

        String ownMessageText = personalStatus.getStatusMessage();
        if (TextUtils.isEmpty(ownMessageText)) {
            ownMessageView.setVisibility(View.GONE);
        } else {
            ownMessageView.setVisibility(View.VISIBLE);
            ownMessageView.setText(ownMessageText);
            ownMessageView.setContentDescription(getString(R.string.personal_message) + "\n" + ownMessageView.getText());
        }
    }

    @Override
    public final void onCommandSelected(final int keyCode) {
        DialerFragment df = (DialerFragment) tabsAdapter.getFragment("call");
        if (df != null) {
            df.hideOverflowMenu();
        }

        // Key codes: 0 call pull, 1 call park retrieve, 2 VoIP mode toggle. The overflow menu is
        // dismissed before any of them runs. Unknown codes do nothing.
        switch (keyCode) {
            case 0: // call pull
                CallHelper helper = new CallHelper(MainActivity.this);
                helper.handleCallPull();
                break;
            case 1: // call park retrieve
                CallHelper parkHelper = new CallHelper(MainActivity.this);
                parkHelper.handleCallParkRetrieve();
                break;
            case 2: // VoIP mode toggle
                callUiHelper.switchVoipMode();
                break;
            default:
                break;
        }

    }

    private CommunicationFragment getCommunicationFragment() {

        // Null when no communication fragment is registered with the navigator; callers check for
        // that.
        return (CommunicationFragment) fragmentHelper.findFragment("COMMUNICATION_FRAGMENT_TAG");
    }

    @Override
    public final void refreshPager() {
        // The base refresh is posted to the pager, so it runs on the UI thread after the current
        // callback returns; before onCreate assigns viewPager nothing is posted.
        if (viewPager != null) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.super.refreshPager();
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = false;
        // The menu is prepared only when logged in or restorable, matching onPostCreate and
        // onPostResume; otherwise the method returns false.
        if (app.isLoggedIn() || PreferenceStore.isRestoreInfoAvailable()) {

            ((ColorizedToolbar) toolbar).tintOverflowAndUpIcons();
            if (app.isTablet()) {

                // On tablets, with the communication fragment on top, the full-screen button shows
                // its state and the header hides during video. In every other case the button
                // hides, the left panel is forced visible and the header hides.
                if (fragmentHelper.isTop("COMMUNICATION_FRAGMENT_TAG") && getCommunicationFragment() != null) {

                    fullScreenButton.setVisibility(View.VISIBLE);
                    if (findViewById(R.id.left_panel).getVisibility() == View.VISIBLE) {
                        fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_off));
                    } else {
                        fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_on));
                    }

                    if (getCommunicationFragment().isVideoVisible()) {
                        tabletHeader.setVisibility(View.GONE);
                    } else {
                        tabletHeader.setVisibility(View.VISIBLE);
                    }

                } else {
                    fullScreenButton.setVisibility(View.GONE);
                    findViewById(R.id.left_panel).setVisibility(View.VISIBLE);
                    findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                    tabletHeader.setVisibility(View.GONE);
                }
            } else {

                // On phones the drawer is locked closed when the navigator can go back and either
                // a visible communication fragment or chooser mode is present.
                if (fragmentHelper.canGoBack()
                    && ((getCommunicationFragment() != null && getCommunicationFragment().isVisible()) || isChooserMode())) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

            }
            updateOwnPresence(!isChooserMode());
            result = super.onPrepareOptionsMenu(menu);
        }
        return result;

    }

    @Override
    public final void onRoomClosed(GroupChatBean group) {
        CommunicationFragment communicationFragment = getCommunicationFragment();
        // A chat call still tied to the room is ended first; the chat is then removed from the
        // communication fragment and the panel closes when that chat is the one shown.
        if (needsLeaveConfirmation(group)) {
            endChatCall(group);
        }
        if (communicationFragment != null) {

            communicationFragment.removeChat(group);
            closeChatIfShown(group, communicationFragment);
        }
        // Closing the own room also updates the rooms tab icon and badge.
        if (group.getRoom().getJid().equals(
            ChatManager.getInstance().getOwnRoomId())) {
            updateRoomsTabBadge();

        }
    }

    @Override
    public final void onContactRemoved(Object object) {

        // The contact card closes only when it shows the removed contact.
        Fragment contactPanelToBeClosed = fragmentHelper.findFragment("CONTACT_DETAIL_FRAGMENT_TAG");
        if (contactPanelToBeClosed != null && contactPanelToBeClosed instanceof ContactCardFragment) {
            ContactCardFragment fragment = (ContactCardFragment) contactPanelToBeClosed;
            if (fragment.isSameContact(object)) {

                fragmentHelper.removeTag("CONTACT_DETAIL_FRAGMENT_TAG");
            }
        }
    }

    @Override
    public final void onContactDeleted(final Contact payload) {

        // The JID is the first JID of an extended contact or the JID of an XmppContact and is
        // compared with the current chat's id; a match closes the communication panel. Other
        // contact types and contacts without JIDs change nothing.
        String chatJid = "";
        if (payload instanceof com.belrito.xmpp.android.extended.Contact) {
            if (!((com.belrito.xmpp.android.extended.Contact) payload).getJids().isEmpty()) {
                chatJid = ((com.belrito.xmpp.android.extended.Contact) payload).getJids().get(0);
            }
        } else if (payload instanceof XmppContact) {
            chatJid = ((XmppContact) payload).getJid();
        }
        ChatBean currentChatBean = ChatManager.getInstance().getCurrentChat();

        boolean currentChatRemoved = !TextUtils.isEmpty(chatJid) && currentChatBean != null && chatJid.equals(currentChatBean.getId());
        if (currentChatRemoved) {
            fragmentHelper.removeTag("COMMUNICATION_FRAGMENT_TAG");
        }
    }

    @Override
    public final void onGuestLinkReady(final String guestLinkData, final String userName, final String roomId, final int action) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Context context = MainActivity.this;
                String data = guestLinkData;
                int command = action;
                ClipboardManager cm = (ClipboardManager) ClientCommonApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                // Only action 0 has a behaviour: it copies the guest link to the clipboard and
                // shows a confirmation; other actions do nothing.
                switch (command) {
                    case 0:

                        cm.setText(data);
                        Toaster.show(context, context.getString(R.string.copied_guest_link_to_clipboard));
                        break;
                    default:
                        ;
                }
            }

        });
    }

    @Override
    public final void closeCommunicationPanel() {
        fragmentHelper.removeTag("COMMUNICATION_FRAGMENT_TAG");
        refreshPager();
    }

    @Override
    public final void onPendingGuestsChanged() {
        // The badge is recounted first, then the rooms tab reloads its pending guests when it is
        // added.
        updateRoomsTabBadge();
        Fragment roomsFragment = tabsAdapter.getFragment("rooms");
        if (roomsFragment != null && roomsFragment.isAdded()) {
            RoomsLandingFragment container = (RoomsLandingFragment) roomsFragment;
            container.refreshPendingGuests();

        }
    }

    private static void endChatCall(ChatBean group) {
        // Looks up the call tied to the chat and ends it by id; a chat without a call is left
        // alone.
        Call call = ClientCommonApplication.getInstance().getCallChatResolver().getCallForChat(group);
        if (call != null) {
            ClientCommonApplication.getInstance().getCallController().endCall(call.getId());
        }
    }

    private static boolean needsLeaveConfirmation(ChatBean group) {
        // Confirmation is needed when the chat has a call or an active conference; the leave paths
        // below ask first in that case.
        return ClientCommonApplication.getInstance().getCallChatResolver().getCallForChat(group) != null
            || group.hasActiveConference();
    }

    @Override
    public final void restoreCommunicationFocus() {
        CommunicationFragment cf = getCommunicationFragment();
        if (cf != null) {
            // The chat fragment shows its keyboard again only when it implements
            // ReshowSoftKeyboard; the chat is refreshed either way.
            if (cf.getChatFragment() != null && cf.getChatFragment() instanceof ReshowSoftKeyboard) {
                ReshowSoftKeyboard temp = (ReshowSoftKeyboard) cf.getChatFragment();
                temp.showSoftKeyboard();
            }
            cf.refreshChat();

        }

    }

    @Override
    public final void leaveChat(final ChatBean group) {
        final CommunicationFragment communicationFragment = getCommunicationFragment();
        // Contact chats are deleted and group chats left. Each asks for confirmation first when a
        // call or conference is active, and only confirmation also ends the call. Without a
        // communication fragment only the data is removed; with one, the panel is also closed when
        // it shows that chat.
        if (group instanceof ContactChatBean) {
            if (needsLeaveConfirmation(group)) {
                ButtonDialog.Builder builder = new ButtonDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitleById(R.string.leaving_conversation_title);
                builder.setMessageById(R.string.leaving_conversation_confirmation);
                builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endChatCall(group);
                        if (communicationFragment == null) {
                            removeContactChat(group);
                        } else {
                            communicationFragment.removeChat(group);
                            closeContactChat(group, communicationFragment);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.call_cancel, null);
                builder.create().show();
            } else {
                if (communicationFragment == null) {
                    removeContactChat(group);
                } else {
                    closeContactChat(group, communicationFragment);
                }
            }
        } else if (group instanceof GroupChatBean) {
            if (needsLeaveConfirmation(group)) {
                ButtonDialog.Builder builder = new ButtonDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitleById(R.string.leaving_conversation_title);
                builder.setMessageById(R.string.leaving_conversation_confirmation);
                builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endChatCall(group);
                        if (communicationFragment == null) {
                            leaveGroupChat(group);
                        } else {
                            communicationFragment.removeChat(group);
                            closeGroupChat(group, communicationFragment);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.call_cancel, null);
                builder.create().show();
            } else {
                if (communicationFragment == null) {
                    leaveGroupChat(group);
                } else {
                    closeGroupChat(group, communicationFragment);
                }
            }

        }
    }

    private void closeContactChat(final ChatBean group, CommunicationFragment communicationFragment) {
        removeContactChat(group);
        closeChatIfShown(group, communicationFragment);
    }

    private void removeContactChat(final ChatBean group) {
        // While XMPP is still connecting, deletion waits on a worker thread until ChatManager
        // reports ready, with a progress screen in between; otherwise it is deleted at once.
        if (ClientCommonApplication.getInstance().isXmppConnecting()) {
            ProgressActivity.showProgress(this);
            Thread t = new Thread() {

                @Override
                public void run() {
                    ChatManager.getInstance().runWhenReady(new ReadyCallback() {
                        @Override
                        public void onReady() {
                            deleteContactChat(group);
                            ProgressActivity.hideProgress(MainActivity.this);
                        }
                    });
                }
            };
            t.start();
        } else {
            deleteContactChat(group);
        }
    }

    private static void deleteContactChat(ChatBean group) {

        // The chat is deleted through the XMPP manager and then removed from ChatManager.
        ClientCommonApplication.getInstance().getXmppManager().deleteChat(group.getId());

        ChatManager.getInstance().removeChat(group);
    }

    private void closeGroupChat(final ChatBean group, CommunicationFragment communicationFragment) {
        leaveGroupChat(group);
        closeChatIfShown(group, communicationFragment);
    }

    /**
     * The communication panel closes only when its chat fragment shows this chat; other chats stay
     * open.
     */
    private void closeChatIfShown(final ChatBean group, CommunicationFragment communicationFragment) {
        boolean refresh = false;
        AbstractChatFragment chatFragment = communicationFragment.getChatFragment();
        refresh = chatFragment != null && chatFragment.getChatBean() != null && chatFragment.getChatBean().equals(group);
        if (refresh) {
            fragmentHelper.removeTag("COMMUNICATION_FRAGMENT_TAG");
        }
    }

    private void leaveGroupChat(final ChatBean group) {

        if (ClientCommonApplication.getInstance().isXmppConnecting()) {
            ProgressActivity.showProgress(this);
            Thread t = new Thread() {
                @Override
                public void run() {
                    ChatManager.getInstance().runWhenReady(new ReadyCallback() {
                        @Override
                        public void onReady() {
                            deleteGroupChat(group);
                            ProgressActivity.hideProgress(MainActivity.this);
                        }

                    });

                }
            };
            t.start();
        } else {
            deleteGroupChat(group);
        }
    }

    private void deleteGroupChat(final ChatBean group) {
        // ownRoom is worked out before leaving; when the chat id is the own room id, that id is
        // reset to the configured room id before the XMPP manager leaves the room.
        boolean ownRoom = ((GroupChatBean) group).getRoom().getJid().equals(
            ChatManager.getInstance().getOwnRoomId());
        if (group.getId().equals(ChatManager.getInstance().getOwnRoomId())) {
            ChatManager.getInstance().setOwnRoomId(ClientCommonApplication.getInstance().getUcConfiguration().getMyRoomId());
        }
        ClientCommonApplication.getInstance().getXmppManager()
            .leaveRoom(((GroupChatBean) group).getRoom().getJid());
        ChatManager.getInstance().removeGroupChat((GroupChatBean) group);
        if (ownRoom) {
            updateRoomsTabBadge();
        }
    }

    @Override
    public final void leaveRoom(final GroupChatBean group) {
        final CommunicationFragment communicationFragment = getCommunicationFragment();
        // Same confirmation flow as leaveChat, but exitRoom only leaves a room that is joined, and
        // closeRoom also refreshes the chat list and the pager.
        if (needsLeaveConfirmation(group)) {
            ButtonDialog.Builder builder = new ButtonDialog.Builder(this);

            builder.setCancelable(true);
            builder.setTitleById(R.string.leaving_conversation_title);
            builder.setMessageById(R.string.leaving_conversation_confirmation);
            builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    endChatCall(group);
                    if (communicationFragment == null) {
                        exitRoom(group);

                    } else {
                        communicationFragment.removeChat(group);
                        closeRoom(group, communicationFragment);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.call_cancel, null);
            builder.create().show();

        } else {
            if (communicationFragment == null) {
                exitRoom(group);
            } else {
                closeRoom(group, communicationFragment);
            }
        }

    }

    private void closeRoom(final GroupChatBean group, CommunicationFragment communicationFragment) {

        // Unlike closeGroupChat, the chat bean is not removed from ChatManager here; the panel
        // closes only when it shows this room.
        exitRoom(group);
        AbstractChatFragment chatFragment = communicationFragment.getChatFragment();

        boolean refresh = chatFragment != null && chatFragment.getChatBean() != null && chatFragment.getChatBean().equals(group);
        if (refresh) {
            fragmentHelper.removeTag("COMMUNICATION_FRAGMENT_TAG");
        }
        setChatTabBadge();
        refreshPager();
    }

    public final void setChatTabBadge() {
        // Reloads the chat list adapter; the count badge itself is set by updateChatTabBadge.
        Fragment contentFragment = tabsAdapter.getFragment("im");
        if (contentFragment != null && (contentFragment instanceof ChatListFragment)) {
            ChatListFragment chatListFragment = (ChatListFragment) contentFragment;
            chatListFragment.refreshAdapter();
        }

    }

    private static void exitRoom(GroupChatBean group) {
        org.jivesoftware.smackx.muc.MultiUserChat chat = group.getRoom().getMultiUserChat();
        // Leaving happens only when the room has a chat object that is joined. Otherwise
        // nothing changes.
        if (chat != null && chat.isJoined()) {
            group.leave();
            if (group.getId().equals(ChatManager.getInstance().getOwnRoomId())) {
                ChatManager.getInstance().setOwnRoomId(ClientCommonApplication.getInstance().getUcConfiguration().getMyRoomId());
                ChatManager.getInstance().onSharingStopped(ClientCommonApplication.getInstance().getUcConfiguration().getUserJid());
            }
        }
    }

    @Override
    public final void onContactsReloaded() {
        // Reloads the contacts tab only when that tab exists and holds a ContactsFragment;
        // instanceof is false for null.
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getFragment("contacts");
            if (fragment instanceof ContactsFragment) {
                ContactsFragment contactsFragment = (ContactsFragment) fragment;
                contactsFragment.reloadContacts();
            }
        }
    }

    @Override
    public final void onChatUpdated(ChatBean chatBean) {
        if (tabsAdapter != null) {
            // Passes the changed chat to the chat list when the im tab holds a ChatListFragment.
            Fragment fragment = tabsAdapter.getFragment("im");
            if (fragment instanceof ChatListFragment) {
                ChatListFragment chatListFragment = (ChatListFragment) fragment;
                chatListFragment.onChatUpdated(chatBean);
            }
        }
    }

    @Override
    public final void onChatBeanUpdated() {
        // Chat events arrive on the XMPP threads; the list is changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tabsAdapter != null) {
                    Fragment fragment = tabsAdapter.getFragment("im");
                    if (fragment instanceof ChatListFragment) {
                        ChatListFragment chatListFragment = (ChatListFragment) fragment;
                        chatListFragment.reloadChats();
                    }
                }
            }
        });
    }

    private void openChatFromUri(String userId) {
        // Unknown ids open nothing. The im tab is selected unless rooms is the selected tab, the
        // chat is made active, and the communication fragment is reused with initChat or created
        // with the init_chat flag.
        ChatBean chatBean = ChatManager.getInstance().findChat(userId);
        if (chatBean != null) {
            if (!tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().equals("rooms")) {

                selectChatTab();
            }
            ChatManager.getInstance().activateChat(chatBean);
            CommunicationFragment communicationFragment = getCommunicationFragment();
            if (communicationFragment != null) {
                fragmentHelper.addFragment("COMMUNICATION_FRAGMENT_TAG");
                communicationFragment.initChat();
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("init_chat", true);

                fragmentHelper.addFragment("COMMUNICATION_FRAGMENT_TAG", bundle);
            }
        }
    }

    @Override
    public final void onCallUpdated(Call call) {
        // Nothing changes until the current-calls adapter exists; it is created in
        // messageHandler's chooser-refresh branch.
        if (currentCallsAdapter != null) {
            currentCallsAdapter.updateCall(call);
            currentCallsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onCallsCleared() {
        if (currentCallsAdapter != null) {
            currentCallsAdapter.clearCalls();
        }
    }

    @Override
    public final void onCallLogEntryAdded(CallRecord callLogEntry) {
        // New entries go to the history tab only when it holds a CallLogFragment.
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getFragment("history");
            if (fragment instanceof CallLogFragment) {
                CallLogFragment logFragment = (CallLogFragment) fragment;
                logFragment.addEntry(callLogEntry);
            }
        }
    }

    @Override
    public final void onCallLogsReloaded() {
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getFragment("history");
            if (fragment instanceof CallLogFragment) {
                CallLogFragment logFragment = (CallLogFragment) fragment;
                logFragment.reloadCallLogs();
            }
        }
    }

    @Override
    public final void startGroupChat(ContactGroup group) {
        ArrayList<String> jids = new ArrayList<String>();
        // Only extended contacts with at least one JID join, each through its first JID; the room
        // is created with an empty name.
        for (Contact c : group.getContacts()) {
            if (c instanceof com.belrito.xmpp.android.extended.Contact) {
                if (!((com.belrito.xmpp.android.extended.Contact) c).getJids().isEmpty()) {
                    jids.add(((com.belrito.xmpp.android.extended.Contact) c).getJids().get(0));
                }
            }

        }
        ClientCommonApplication.getInstance().getXmppManager().createRoom("", jids);

    }

    @Override
    public final void editGroup(ContactGroup group) {

        // Passes the group id and the ids of its current contacts to ContactGroupActivity.
        ArrayList<Integer> presentBuddies = new ArrayList<Integer>();
        for (Contact c : group.getContacts()) {
            presentBuddies.add(c.getId());
        }
        int groupId = group.getId();
        Intent intent = new Intent(this, ContactGroupActivity.class);
        intent.putExtra("GROUP_ID_EXTRA", groupId);
        intent.putExtra("IN_GROUP_BUDDIES", presentBuddies);
        startActivity(intent);
    }

    @Override
    public final void deleteGroup(ContactGroup group) {
        // The group is removed from the local address book, that change is sent through the XMPP
        // manager, and the contacts tab reloads.
        ContactStore addressbook = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook();
        addressbook.removeGroup(group);
        ClientCommonApplication.getInstance().getXmppManager().removeGroupFromAddressbook(group, addressbook);
        onContactsReloaded();

    }

    @Override
    public final void onContactChanged(Contact c) {

        // Forwards the changed contact to the contacts tab, when present.
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getFragment("contacts");
            if (fragment instanceof ContactsFragment) {
                ContactsFragment contactsFragment = (ContactsFragment) fragment;
                contactsFragment.onContactChanged(c);
            }
        }
    }

    @Override
    public final void onDirectoryContactChanged(com.belrito.android.xsilibrary.model.Contact dataEntry) {
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getFragment("contacts");
            if (fragment instanceof ContactsFragment) {
                ContactsFragment contactsFragment = (ContactsFragment) fragment;
                contactsFragment.onDirectoryContactChanged(dataEntry);
            }
        }
    }

    private void updateConnectivityBar() {
        // The bar shows when the network is down, a service is unavailable, or the token expires
        // within three days. Within that, the priorities are calls with chat, calls, incoming
        // calls with chat, incoming calls, chat, then the token warning. Example: network up, IM
        // enabled, XMPP neither connected nor connecting, SIP registered gives the
        // chat-unavailable text.
        boolean hasNetworkConnectivity = app.getConnectionManager().hasNetwork();
        long tokenExpiration = PreferenceStore.getLastTokenExpiration();
        // -1 means no known expiration, so no token warning is possible.
        boolean hasTokenExpiration = tokenExpiration > -1;
        long daysLeft = 0;
        boolean shouldShowTokenExpirationWarning = false;
        if (hasTokenExpiration) {
            long currentTimestamp = System.currentTimeMillis();
            // The expiration is in seconds and the clock in milliseconds; long division truncates
            // toward zero. Example: 2.5 days ahead gives 2 and the two-day text; 10 hours past
            // gives 0 and the today text; 4 days ahead gives 4 and no warning.
            daysLeft = (1000 * tokenExpiration - currentTimestamp) / (1000 * 60 * 60 * 24);
            shouldShowTokenExpirationWarning = daysLeft <= 3;
        }
        if (!hasNetworkConnectivity || !app.areAllServicesAvailable() || shouldShowTokenExpirationWarning) {

            boolean chatUnavailable = !hasNetworkConnectivity
                || ClientCommonApplication.isImEnabled() && !app.isXmppConnected() && !app.isXmppConnecting();
            boolean callsUnavailable = !hasNetworkConnectivity || app.isVoipEnabled() && !app.isSipRegistered();

            // True only when calls are otherwise available, the configuration enables the
            // incoming-calls warning, and the connection manager reports incoming calls as
            // blocked.
            boolean incomingCallsUnavailable = !callsUnavailable && app.getUcConfiguration().isIncomingCallsWarningEnabled()
                && (app.getUcConfiguration().isIncomingCallsWarningEnabled() ? app.getConnectionManager().isIncomingCallsBlocked() : false);

            if (callsUnavailable && chatUnavailable) {
                showConnectivityWarning(R.string.chat_calls_unavailable);
            } else if (callsUnavailable) {

                showConnectivityWarning(R.string.calls_unavailable);
            } else if (incomingCallsUnavailable && chatUnavailable) {
                showConnectivityWarning(R.string.chat_incoming_calls_unavailable);
            } else if (incomingCallsUnavailable) {
                showConnectivityWarning(R.string.incoming_calls_unavailable);
            } else if (chatUnavailable) {
                showConnectivityWarning(R.string.chat_unavailable);
            } else if (shouldShowTokenExpirationWarning) {
                int stringId = 0;
                if (daysLeft == 3) {
                    stringId = R.string.token_expiration_warning_three_days;
                } else if (daysLeft == 2) {
                    stringId = R.string.token_expiration_warning_two_days;
                } else if (daysLeft == 1) {
                    stringId = R.string.token_expiration_warning_one_day;
                } else {
                    stringId = R.string.token_expiration_warning_today;
                }
                showConnectivityWarning(stringId);
            } else {
                hideConnectivityWarning();
            }
        } else {
            hideConnectivityWarning();
        }
    }

    private void showConnectivityWarning(int requiredFeaturesIds) {
        connectivityBar.setVisibility(View.VISIBLE);
        connectivityLabel.setText(requiredFeaturesIds);
    }

    private void hideConnectivityWarning() {

        connectivityBar.setVisibility(View.GONE);
        connectivityLabel.setText("");
    }

    @Override
    public final void showDialpad() {

        // The call tab is selected, full-screen is left on tablets through the button's own click
        // handler, and the dialer input gets focus.
        tabsAdapter.selectTab("call");
        if (ClientCommonApplication.getInstance().isTablet()) {
            if (findViewById(R.id.left_panel).getVisibility() != View.VISIBLE) {
                fullScreenButton.performClick();
            }
        }
        DialerFragment dialerFragment = (DialerFragment) tabsAdapter.getFragment("call");
        if (dialerFragment != null) {
            dialerFragment.focusInput();

        }

    }

    @Override
    public final void showHistoryTab() {
        tabsAdapter.selectTab("history");

    }

    @Override
    public final void closeChat() {
        // On phones a current chat whose type is not 2 and that has no messages is deleted before
        // the navigator pops. Code 10 then selects the im tab after 200 ms.
        ChatBean currentChatBean = ChatManager.getInstance().getCurrentChat();
        if (!ClientCommonApplication.getInstance().isTablet()) {
            boolean shouldDeleteChat = currentChatBean != null && currentChatBean.getType() != 2
                && ChatManager.getInstance().getMessages(currentChatBean).isEmpty();

            if (shouldDeleteChat) {
                ChatManager.getInstance().removeChat(currentChatBean);
            }
        }
        fragmentHelper.pop();

        Message msg = messageHandler.obtainMessage(10);
        messageHandler.sendMessageDelayed(msg, 200);
    }

    @Override
    public final void showXsiCall() {
        // Ignored in chooser mode; otherwise the communication fragment's default page is shown,
        // or a new fragment is created with the handle_xsi_call flag.
        if (!isChooserMode()) {
            CommunicationFragment communicationFragment = getCommunicationFragment();

            if (communicationFragment != null) {
                fragmentHelper.addFragment("COMMUNICATION_FRAGMENT_TAG");
                communicationFragment.showDefaultPage();

            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("handle_xsi_call", true);

                fragmentHelper.addFragment("COMMUNICATION_FRAGMENT_TAG", bundle);
            }
        }
    }

    @Override
    public final void showCall(Call call, boolean setAllFocus) {
        // An existing communication fragment is brought back and handles the current call;
        // otherwise a new one receives the flags and the call id in its bundle.
        CommunicationFragment communicationFragment = getCommunicationFragment();

        if (communicationFragment != null) {
            fragmentHelper.addFragment("COMMUNICATION_FRAGMENT_TAG");
            communicationFragment.handleCurrentCall(setAllFocus);
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("handle_current_call", true);
            bundle.putBoolean("is_all_focus", setAllFocus);
            bundle.putInt("EXTRA_CALL_ID", call.getId());
            fragmentHelper.addFragment("COMMUNICATION_FRAGMENT_TAG", bundle);
        }
    }

    public final void updateRoomsTabBadge() {
        // Runs on the UI thread. The icon shows whether the own room is joined, and the badge and
        // description count the XMPP manager's pending guests, with singular wording for exactly
        // one guest.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TabLayout.Tab tab = tabsAdapter.getTab("rooms");
                if (tab != null) {
                    View tabLayoutView = tab.getCustomView();
                    if (tabLayoutView != null) {
                        ImageView icon = (ImageView) tabLayoutView.findViewById(R.id.tab_icon);
                        String contentDesc = getString(R.string.accessibility_my_room_tab_label);
                        ChatManager chatManager = ChatManager.getInstance();
                        if (chatManager.isOwnRoomJoined()) {
                            icon.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_rooms_joined));
                            contentDesc += "\n" + getString(R.string.accessibility_myroom_joined);
                        } else {
                            icon.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_rooms));
                        }
                        int count = ClientCommonApplication.getInstance().getXmppManager().getPendingGuests().size();
                        TextView textView = (TextView) tab.getCustomView().findViewById(R.id.tab_badge);
                        String countString = Integer.toString(count);
                        if (textView != null) {
                            if (count > 0) {
                                textView.setVisibility(View.VISIBLE);
                            } else {
                                textView.setVisibility(View.INVISIBLE);
                            }

                            textView.setText(countString);
                        }

                        if (count > 0) {
                            contentDesc += "\n";
                            contentDesc += getString(R.string.accessibility_count_pending_guest_items,
                                countString,
                                (count == 1 ? getString(R.string.accessibility_guest_request) : getString(R.string.accessibility_guest_requests)));
                        }

                        contentDesc += "\n";
                        tabLayoutView.setContentDescription(contentDesc);
                    }
                }

            }

        });

    }

    public final void showDrawerIndicator() {
        // Drawer indicator on: the presence menu icon is restored, the drawer is unlocked and the
        // toggle synced.
        updateOwnPresence(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
    }

    public final void hideDrawerIndicator() {
        // Drawer indicator off: the drawer is locked closed and the toggle synced before
        // updateOwnPresence(false) refreshes the header without replacing the navigation icon.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.syncState();
        updateOwnPresence(false);
    }

}
