/*
 * Drives a user's login and logout. A background login thread fetches call settings through the
 * XSI client, picks an access device and downloads its configuration, then hands off to SIP and
 * the service manager, whose completion callbacks meet in verifyLoginCompleted and
 * verifyLogoutCompleted. connectionState, loginPending, configData and the sessionStart latch are
 * shared by the login, initXSIThread and logoutThread threads and by the callback threads. Login
 * listeners get prompts and results, and XMPP listeners get configuration and call-functionality
 * changes. A nested broadcast receiver is registered once a login completes and unregistered on
 * logout; it tracks connectivity and tells network listeners when the connected flag or the
 * network identity changes.
 */
package com.belrito.android.common.connection;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppConfig;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.listeners.ConnectionStateListener;
import com.belrito.android.common.listeners.LoginListener;
import com.belrito.android.common.listeners.XmppConnectionListener;
import com.belrito.android.common.device.DeviceCapabilities;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.login2.ConfigFileNameProvider;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;

import com.welmelin.android.common.helpers.ActivityHelper;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Coordinates login and logout across the SIP connection and the ServiceManager, and reports
 * results to login and XMPP listeners. connectionState is 0 while the login thread runs, 1 once its
 * XSI part succeeded (verifyLoginCompleted treats 1 as connected) and 3 when offline.
 */
public class ConnectionManager implements SipConnectionListener, ConnectionEventListener {
	
	static final String TAG = Logger.getTag(ConnectionManager.class); 
	private ClientCommonApplication application;
    /**
     * Set by reconnect to cancel the login under way and cleared by performLogin.
     * verifyLoginCompleted then turns a completed login into a logout, or reports a failed one as
     * canceled.
     */
    private boolean loginPending;
    // the login under way was started from the stored session (startConnection), with no login screen
    private boolean restoring;
    // 0 while a login is running, 1 once its XSI part succeeded, 3 when offline
    volatile int connectionState = 3;
    /**
     * Keeps onCallFunctionalityUnavailable from notifying twice in a row;
     * onCallFunctionalityAvailable and logout reset it.
     */
    private boolean callFunctionalityNotified;
    private ConnectivityManager connectivityManager;
    /**
     * Guarded by its own monitor and passed to the ServiceManager at construction; logout empties
     * it.
     */
    private final ArrayList<XmppConnectionListener> listeners;
    /**
     * Copy-on-write, so the login, logout and callback threads can iterate it while listeners are
     * added or removed. Nothing here clears it, so a listener stays until removeLoginListener.
     */
    private CopyOnWriteArrayList<LoginListener> loginListeners;
    /**
     * Text of the last successful configuration download. initXsiSession passes it to SIP and
     * verifyLoginCompleted stores it as restore info; login, disconnect and verifyLoginCompleted
     * set it back to null.
     */
    private String configData;
    /**
     * Created once and reused; its registration state is kept in networkReceiverRegistered.
     */
    private NetworkStateReceiver networkReceiver;
    // true while networkReceiver is registered for connectivity broadcasts
    private boolean networkReceiverRegistered;
    private ServiceManager serviceManager;
    // Open while initXSIThread starts SIP and chat; the user is let in before that, so a logout
    // waits for it and then tears both down instead of having them started after it.
    private volatile CountDownLatch sessionStart = new CountDownLatch(0);

    /**
     * Taken from the application's call controller at construction, not created here.
     */
    SipConnection sipConnectionManager;
    
	/**
	 * Every field comes from the application instance, so it must exist first. The receiver is
	 * only created here; verifyLoginCompleted registers it.
	 */
	public ConnectionManager() {

		application = ClientCommonApplication.getInstance();
		connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

		listeners = new ArrayList<XmppConnectionListener>();
		loginListeners = new CopyOnWriteArrayList<LoginListener>();

    	sipConnectionManager= application.getCallController().getSipConnectionManager();
		serviceManager = new ServiceManager(listeners, loginListeners);
    	networkReceiver = new NetworkStateReceiver();
	}
	
    /**
     * A listener already in the list is ignored, so it is notified once per event.
     */
    public final void addListener(XmppConnectionListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void removeListener(XmppConnectionListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Drops the session without any logout request: state goes offline, the SIP login and services
     * are cancelled, and the pending configuration is discarded so verifyLoginCompleted won't
     * store it as restore info.
     */
    public final void disconnect() {
        connectionState = 3;
        sipConnectionManager.cancelSipLogin();
        serviceManager.cancel();
        configData = null;
    }
    
    /** Logs in again in the background with the stored session (restore info). */
    public final void startConnection() {
        // A null listener makes login treat the attempt as a restore, which skips the prompts in
        // updateSessionState.
        if (PreferenceStore.restoreSession()) {
            login(null);
        }
    }

    /**
     * Reruns the prompt decision, e.g. after the permissions asked for by onLoginSucceeded were
     * granted.
     */
    public final void continueLogin() {

        updateSessionState();
    }

    /**
     * Marks the emergency dialog as shown, then starts the XSI session on a new thread, since
     * initXsiSession calls the XSI client.
     */
    public final void initializeAsync() {
        PreferenceStore.setOneTimeEmergencyDialogShown();
        new Thread() {
            public final void run() {
                initXsiSession();
            }
        }.start();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void login(LoginListener loginListener) {
        // The listener is added even when a login is already running, so a second caller joins the
        // login under way instead of starting another.
        addLoginListener(loginListener);
        if (!isLoggingIn()) {
            // Only a new login changes the flag; a null listener marks a restore.
            restoring = loginListener == null;
            configData = null;
            // Reset cached value
            ClientCommonApplication.getInstance().setConfigData(null);
            performLogin();
        }
    }
    
	/**
	 * Returns the version and records it in CallSettings; on an XsiException it returns null and
	 * CallSettings keeps its old value, and callers go on either way.
	 */
	private static ProtocolVersion fetchBroadWorksVersion(XsiClient xsiRequestManager) {
        ProtocolVersion version = null;
        try {
            version = xsiRequestManager.getXsiVersion();

            CallSettings.getInstance().setBroadWorksVersion(version);

            Logger.info(TAG, "BW Version: " + version);
        } catch (XsiException e) {
            /* ignore */
        }
        return version;
    }
    
    /**
     * Pass-throughs to the service manager.
     */
    public final void startServices() {
        serviceManager.startServices();
    }
    
    public final void stopServices() {
        serviceManager.stopServices();
    }

    /**
     * Decides which step follows a successful login: one of the login
     * listener prompts or the start of the XSI session.
     */
    private void updateSessionState() {
        // A restorable session skips both the limited-on-the-go and the post-login prompts.
        // (onLoginSucceeded may have cleared the restore info of the session being restored)
        boolean restoreSession = PreferenceStore.isRestoreInfoAvailable() || restoring;

        // Example: limited-on-the-go enabled, confirmation dialog wanted, no restore info and not
        // restoring gives true, and listeners get onLoginAllowed. The same settings while
        // restoring give false. A device without telephony also qualifies when
        // isLimitedOnTheGoRequired says so for the current dialog-shown flag.
        boolean doLimitedOnTheGo =
                ((ClientCommonApplication.getInstance().getUcConfiguration().isLimitedOnTheGoEnabled() &&
                            (PreferenceStore.shouldShowConfirmationDialog() || ClientCommonApplication.getInstance().getUcConfiguration().isLimitedOnTheGoForced()))
                        || (!ActivityHelper.hasTelephony(application)
                                && ClientCommonApplication.getInstance().getUcConfiguration().isLimitedOnTheGoRequired(PreferenceStore.isOneTimeEmergencyDialogShown())
                        )
                    )
                    && !restoreSession;

        // Only the last branch goes on here. The two listener branches stop the login until a
        // caller resumes it.
        if(doLimitedOnTheGo) {
            for (LoginListener loginListener : loginListeners) {
                loginListener.onLoginAllowed();
            }
        } else if (application.getUcConfiguration().isPostLoginPromptEnabled() && !restoreSession) {
            for (LoginListener loginListener : loginListeners) {
                loginListener.onLocationUpdateRequired();
            }
        } else {
            // Continue the login flow with the downloaded configuration
            initXsiSession();
        }
    }
       
   /**
    * Cancels the login under way instead of starting one. The cancelled SIP login leads back to
    * verifyLoginCompleted, which reports it canceled or logs out if it had completed. Synchronized
    * with performLogin and verifyLoginCompleted, so the flag can't change while they read it.
    */
   public final synchronized void reconnect(LoginListener loginListener) {
       loginPending = true;
       sipConnectionManager.cancelSipLogin();
       addLoginListener(loginListener);
   }
   
   /* Log out
    */
   public final void logout(LoginListener loginListener) {
       // Network changes stop being reported before the teardown starts.
       Logger.info(TAG, "[reconnect] logout");
       unregisterNetworkReceiver();

       synchronized (listeners) {
           // XMPP listeners are dropped at once and must be added again after the next login.
           listeners.clear();
       }
	   // Lets the first call-functionality loss after the next login notify again.
	   callFunctionalityNotified = false;

       addLoginListener(loginListener);
       // Runs on its own thread because it waits on sessionStart and then makes network requests.
       new Thread( "logoutThread" ) {
           public final void run() {
               try {
                   // Open unless initXSIThread is still starting SIP and chat. Waiting here makes
                   // the teardown below run after that start, not before it.
                   sessionStart.await();
               } catch (InterruptedException e) {
                   // logs out at once
               }
               // SIP and service logouts report back through onSipLogoutCompleted and
               // onServiceLogoutCompleted; the XSI logout is last and its errors are ignored.
               sipConnectionManager.logoutSip();
               serviceManager.logout();
               requestXsiLogout();
               connectionState = 3;
  			}
       }.start();
   }

   /**
    * Synchronized and guarded by isLoggingIn so only one login thread runs at a time.
    */
   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final synchronized void performLogin() {

        if (!isLoggingIn()) {
            // Initiate connection
            connectionState = 0;
            // A new login discards an earlier cancel request.
            loginPending = false;
            serviceManager.prepareLogin();

            // Normal path: fetch call settings, choose a device and download its configuration. If
            // fetching call settings throws any other XsiException, the stored configuration URI
            // and credentials are used instead. Every path that doesn't throw calls
            // onLoginSucceeded or onLoginFailed.
            new Thread("loginThread") {
				public final void run() {
                    // Reset for each attempt; only the fallback path sets it.
                    application.setFallbackLogin(false);
	
	        // Configuration download
	        application.refreshXsiClient();
	        XsiClient xsiRequestManager = application.getXsiClient();
	        CallSettingsData callSettings;
	        try {
	        	// Credential errors fail at once; callSettings stays null, so the device steps
	        	// below are skipped.
	        	callSettings = ClientCommonApplication.getInstance().getCallController().getCallSettingsData();
	        } catch(MissingCredentialsException e) {
	            callSettings = null;
	            onLoginFailed(R.string.login_failed_wrong_username_and_or_password);
	        } catch(UnauthorizedXsiException e) {
	            callSettings = null;
	            onLoginFailed(R.string.login_failed_wrong_username_and_or_password);
	        } catch(XsiException e) {
	            // Fall back to the stored configuration URI and credentials, with the licence of
	            // the stored call settings; without one the login fails as for a missing licence.
	            CallSettingsData storedSettings = PreferenceStore.getStoredCallSettings();
	            // A tablet takes the tablet licence type, any other device the mobile one, and
	            // missing stored settings give null.
	            String licenseKey = storedSettings == null ? null : application.isTablet()
	                    ? storedSettings.getBusinessCommunicatorTabletType() : storedSettings.getBusinessCommunicatorMobileType();
	            // Set even when null, so the licence manager holds whatever the stored settings
	            // gave.
	            LicenseManager.getInstance().setClientLicense(licenseKey);
  
	            if (licenseKey == null) {
	                onLoginFailed(R.string.login_failed_invalid_license);
	            } else if (downloadConfiguration(PreferenceStore.getConfigUri(),
	                    PreferenceStore.getLastLoggedInUser(),
	                    PreferenceStore.getPassword(), null, null)) {
	                // Flagged before the client is rebuilt with the downloaded configuration.
	                application.setFallbackLogin(true);
	                application.refreshXsiClient();

	                try {
	                    callSettings = ClientCommonApplication.getInstance().getCallController().getCallSettingsData();
	                    LicenseManager.getInstance().applyCallSettings(callSettings);
	                }catch(XsiException xe) {
	                    // Returns so onLoginSucceeded is not reached after a failure.
	                    onLoginFailed(R.string.login_failed);
	                    return;
	                }

	                // The result is not kept here; the call records the version in CallSettings.
	                fetchBroadWorksVersion(application.getXsiClient());

	                onLoginSucceeded();
	            } else {
	                onLoginFailed(R.string.login_failed_to_retrieve_configuration);
	            }
	            // Nulled so the device path below is skipped whatever the fallback's outcome.
	            callSettings = null;
	        }

	        if(callSettings != null) {
	            
	            // Mobile name by default and tablet name on tablets; with deviceLock the
	            // provider's name replaces both. Example: a tablet with deviceLock downloads the
	            // provider's name plus ".xml".
	            String configFilename = "mobile-config.xml";

	            String licenseKey;
	            if (application.isTablet()) {
	                licenseKey = callSettings.getBusinessCommunicatorTabletType();
	                configFilename = "tablet-config.xml";
	            } else {
	                licenseKey = callSettings.getBusinessCommunicatorMobileType();
	            }

	            if(licenseKey == null) {
	                onLoginFailed(R.string.login_failed_invalid_license);
	            } else {
	                
	                if (AppConfig.deviceLock) {
		                configFilename = ConfigFileNameProvider.getConfigFileName(application) + ".xml";
		            }
	                
	                LicenseManager.getInstance().setClientLicense(licenseKey);
	                LicenseManager.getInstance().applyCallSettings(callSettings);

	                // Read with the client used so far; after the client is rebuilt the version is
	                // copied onto it via setXsiVersion.
	                ProtocolVersion version = fetchBroadWorksVersion(xsiRequestManager);

	                ArrayList<AccessDevice> devices = null;
	                try {
	                    // On an XsiException devices stays null and leads to the same failure as
	                    // an empty list.
	                    devices = xsiRequestManager.getDevices();
	                } catch(XsiException e) {
	                    // Devices will be null;
	                }

	                if(devices == null || devices.isEmpty() ) {
	                    onLoginFailed(R.string.login_failed_no_device_assigned_to_the_user);
	                } else {
	                    AccessDevice accessDevice = null;

	                    // First priority: find a device which is available
	                    for(AccessDevice device : devices) {
	                        // First pass: a device that nobody uses or that reports itself
	                        // available, of the configured tablet or mobile type; the first match
	                        // wins.
	                        if(TextUtils.isEmpty(device.getUsedBy()) || device.isAvailable()) {
	                            
	                            if(application.isTablet()) {
	                                if(device.matchesTabletType(AppConfig.deviceTypeTablet)) {
	                                    accessDevice = device;
	                                    break;
	                                }
	                            } else {
	                                if(device.matchesMobileType(AppConfig.deviceTypeMobile)) {
	                                    accessDevice = device;
	                                    break;
	                                }
	                            }
	                        }
	                    }

	                    // Take any of the devices that has type defined in AppConfig
	                    if(accessDevice == null) {
	                        // Second pass ignores availability. Example: devices [A in use,
	                        // matching type; B free, other type] finds nothing in the first pass,
	                        // then picks A here.
	                        for(AccessDevice device : devices) {
	                            if(application.isTablet()) {
	                                if(device.matchesTabletType(AppConfig.deviceTypeTablet)) {
	                                    accessDevice = device;
	                                    break;
	                                }
	                            } else {
	                                if(device.matchesMobileType(AppConfig.deviceTypeMobile)) {
	                                    accessDevice = device;
	                                    break;
	                                }
	                            }
	                        }
	                    }

	                    // Nothing matching
	                    if(accessDevice == null) {
	                        onLoginFailed(R.string.login_failed_no_device_assigned_to_the_user);
	                    } else {
	                        Logger.info(TAG, "Device type: " + accessDevice.getDeviceType());

	                        // Stored before the download, so the port is set even when the
	                        // download fails.
	                        PreferenceStore.setOwnLinePort(accessDevice.getLinePort());
	                        // URL is the device's configuration base URL plus the chosen file
	                        // name. Device name and level let downloadConfiguration try the token
	                        // path.
	                        if(downloadConfiguration(accessDevice.getConfigBaseUrl() + configFilename,
	                                accessDevice.getUserName(), accessDevice.getPassword(), accessDevice.getDeviceName(), accessDevice.getDeviceLevel())) {
	                            application.refreshXsiClient();

	                            // Carries the version read earlier over to the rebuilt client.
	                            application.getXsiClient().setXsiVersion(version);

	                            // May run the whole session start, including initXsiSession, on
	                            // this thread before the line ports below are stored.
	                            onLoginSucceeded();

	                            // Shared Call Appearance line ports
	                            String incomingLineport = "";
	                            String outgoingLineport = "";
	                            UcConfiguration config = application.getUcConfiguration();
	                            if(config.isScaEnabled()) {
	                                // No break, so for each type the last matching device in the
	                                // list wins.
	                                for(AccessDevice device : devices) {
	                                    if(device.getDeviceType().equals(config.getScaIncomingDeviceType())) {
	                                        incomingLineport = device.getLinePort();
	                                    }
	                                    if(device.getDeviceType().equals(config.getScaOutgoingDeviceType())) {
	                                        outgoingLineport = device.getLinePort();
	                                    }
	                                }
	                            }
	                            PreferenceStore.setScaIncomingLinePort(incomingLineport);
	                            PreferenceStore.setScaOutgoingLinePort(outgoingLineport);
	                        } else {
	                            // Only the message differs between the two cases.
	                            if (AppConfig.deviceLock) {
	                                onLoginFailed(R.string.failed_to_retrieve_config);
	                            } else {
	                                onLoginFailed(R.string.login_failed_to_retrieve_configuration);
	                            }
	                        }
	                    }
	                }
	            } // License key
	        } // CallSettings
	    } // END OF run

	    // Ends the login thread's work: updates state and restore info, checks compatibility and
	    // permissions, then moves to the prompts.
	    private void onLoginSucceeded() {
	    	
	    	// The XSI part is done: verifyLoginCompleted counts state 1 as connected.
	    	connectionState = 1;
	    	// Assumes nothing about prior initialization; called on every successful download.
	    	application.ensureInitialized();
	        
	    	// Clear restore info when both push notification types are disabled
	    	final boolean disablePns = !application.getUcConfiguration().isPushNotificationsEnabled();
	    	final boolean disableChatPn = !application.getUcConfiguration().isChatPushNotificationsEnabled();
	    	if(disablePns && disableChatPn && PreferenceStore.isRestoreInfoAvailable()) {
	    		PreferenceStore.clearRestoreInfo();
	    	}
	    	if(disableChatPn) {
	    		serviceManager.disableChatPush();
	    		
	            if(TextUtils.isEmpty(PreferenceStore.getPushUmsRegistrationId())) {
	            	
	            }
	    	}

	        // Read after a possible clear, so a session whose restore info was just cleared goes
	        // through the compatibility and permission checks.
	        boolean restoreSession = PreferenceStore.isRestoreInfoAvailable();

	        // A restorable session bypasses every check. Otherwise audio support matters only when
	        // audio is enabled, and video needs support and a camera only when video is enabled.
	        if ((DeviceCapabilities.isSupportedDevice() && DeviceCapabilities.isSupportedOsVersion() &&
	                (!CallController.getInstance().isAudioEnabled() || DeviceCapabilities.isAudioSupported()) &&
	                (!CallController.getInstance().isVideoEnabled() || (DeviceCapabilities.isVideoSupported() && DeviceCapabilities.isCameraAvailable()))) || restoreSession) {
	        	
	            // A restorable session skips the permission check as well.
	            if (!restoreSession && !hasRequiredPermissions()) {
	                // The login screen asks for them; its result resumes the login with continueLogin().
	                for (LoginListener loginListener : loginListeners) {
	                    loginListener.onPermissionsRequired();
	                }
	            } else {
	                updateSessionState();
	            }
	        } else {
	            onLoginFailed(R.string.application_not_compatible);
	        }
	    }

	    // Cancels SIP and services like disconnect but leaves configData set; login clears it on
	    // the next attempt.
	    private void onLoginFailed(int stringRefId) {
	        connectionState = 3;

	        sipConnectionManager.cancelSipLogin();
	        serviceManager.cancel();

	        for (LoginListener loginListener : loginListeners) {
	            // Each listener gets the localized message text, not the resource id.
	            loginListener.onLoginFailed(application.getString(stringRefId));
	        }
	    }
	}.start();
        }
} // END OF performLogin
       
    /**
     * A missing client is skipped, and any exception is swallowed so the logout thread finishes.
     */
    public final void requestXsiLogout() {
        try {
            // Request XSI logout.
            XsiClient xsiRequestManager = application.getXsiClient();
            if (xsiRequestManager != null) {
                xsiRequestManager.logout();
            }
        } catch (Exception e) {
            // Ignore exceptions from logout, exceptions should not prevent completion of the logout process.
        }
    }
    
    /**
     * Returns true only when a non-empty configuration came back. An empty URL returns false
     * without a request, and any Throwable is logged and gives false. On success the text goes to
     * the application and to configData, and XMPP listeners are told.
     */
    private boolean downloadConfiguration(String configUrl, String username, String password,
                String deviceName, String levelName) {
            boolean result = false;

            if (!TextUtils.isEmpty(configUrl)) {
                try {
                	Logger.debug(TAG, "[reconnect] downloadConfiguration in with URL=" + configUrl);
                    XsiClient xsiRequestManager = application.getXsiClient();
                    
                    String configuration = null;
                    String token = null;
                    // A token is tried only with both device name and level; the fallback login
                    // passes nulls, so it always authenticates with username and password.
                    if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(levelName)) {
                            // We have available device info,
                            // we should fetch the token for it
                            try {
                                token = xsiRequestManager.getDeviceProperty(deviceName, levelName);
                            } catch (Throwable t) {
                                   // A failed token request leaves token empty, and the download
                                   // falls back to authenticate.
                                   Logger.error(TAG, "[reconnect] downloadConfiguration cannot get DeviceToken", t);
                            }
                    }

                    if(TextUtils.isEmpty(token)) {
                            // Just download the config from the provided source
                            configuration = xsiRequestManager.authenticate(configUrl,
                                username, password);
                    } else {
                            // Download the configuration as a specific device
            				configuration = xsiRequestManager.refreshToken(configUrl, token);
                    }

                    if (!TextUtils.isEmpty(configuration)) {
                        application.setConfigData(configuration);
                        configData = configuration;

                        // Listeners are called while the list's lock is held.
                        synchronized (listeners) {
                            for (final XmppConnectionListener listener : listeners) {
                                listener.onConfigurationUpdated();
                            }
                        }

                        result = true;
                    }
                } catch (Throwable t) {
                    Logger.error(TAG,"[reconnect] downloadConfiguration exception", t);
                }
            }
            return result;
    }
    
    /**
     * Runs from initXSIThread, from onSipQuickLoginCompleted and from verifyLoginCompleted, so a
     * login can deliver onEmergencyReady more than once.
     */
    private void onSipConnected() {
        application.setLoggedIn(true);

        application.notifyLoggedIn();

       for (LoginListener loginListener : loginListeners) {
          loginListener.onEmergencyReady();
       }
    }

    /**
     * Reached from both the SIP and the service completion callbacks; the caller whose completion
     * ends the login makes the decision.
     */
    final synchronized void verifyLoginCompleted() {
        Logger.debug(TAG, "[reconnect] verifyLoginCompleted");

        // Returns while the login thread, SIP or the service login is still in progress.
        if (connectionState == 0
                        || sipConnectionManager.isSipConnecting()
                        || serviceManager.isLoggingIn()) {
            return;
        }

        // Any one part connected counts as success. Example: SIP failed but the service manager is
        // logged in, so this branch runs.
        if (connectionState == 1
                || application.getCallController().isSipConnected()
                || serviceManager.isLoggedIn()) 
        {
            // The flag keeps a second completion from registering the receiver twice.
            if (!networkReceiverRegistered) {
                networkReceiverRegistered = true;
                application.registerReceiver(networkReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            }
                // loginPending stays true through this logout, so verifyLogoutCompleted reports
                // the login as canceled.
                if (loginPending) {
                        logout(null);
                } else {
                    // Stored once for each login, with its configuration (initXsiSession has
                    // already let the user in, so isLoggedIn can't tell a login from a reconnect).
                    if (configData != null) {
                        PreferenceStore.storeRestoreInfo(configData, CallController.getInstance().getCachedCallSettingsData());
                    }

                    // Cleared whether or not it was stored, so a later reconnect doesn't store it
                    // again.
                    configData = null;

                    onSipConnected();

                    notifyCallListeners();
                }
        } else {
                // Failure path: a cancel request is consumed and reported as canceled, any other
                // failure as failed.
                String message;
                if (loginPending) {
                    loginPending = false;
                    message = application.getString(R.string.login_canceled);
                } else {
                    message = application.getString(R.string.login_failed);
                }
                for (LoginListener loginListener : loginListeners) {
                    loginListener.onLoginFailed(message);
                }
        }
    }

    /**
     * Returns until SIP is disconnected and the services are logged out, so only the second logout
     * callback completes the logout.
     */
    private synchronized void verifyLogoutCompleted() {
        Logger.debug(TAG, "[reconnect] verifyLogoutCompleted");

        if (!sipConnectionManager.isSipDisconnected() || !serviceManager.isLoggedOut()) {
            return;
        }

        application.setLoggedIn(false);
        
        // Later SIP callbacks no longer reach this manager until initXsiSession adds it again.
        sipConnectionManager.removeListener( this );

        if (loginPending)
        {
            loginPending = false;

           for (LoginListener loginListener : loginListeners) {
                loginListener.onLoginFailed(application.getString(R.string.login_canceled));
            }
        }
        else {
            for (LoginListener loginListener : loginListeners) {
                loginListener.onLogoutSuccess();
            }
        }
    }

    /**
     * Iterates a copy taken under the lock, so listeners may add or remove themselves during the
     * callback.
     */
    private void notifyCallListeners() {
        ArrayList<XmppConnectionListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<XmppConnectionListener>(listeners);
        }
        for (final XmppConnectionListener xmppConnectionListener : snapshot) {
            xmppConnectionListener.onCallFunctionalityChanged();
        }
    }

    /**
     * Synchronized with verifyLoginCompleted, which registers it, so register and unregister don't
     * interleave.
     */
    private synchronized void unregisterNetworkReceiver() {
        if (networkReceiverRegistered) {
            networkReceiverRegistered = false;
            application.unregisterReceiver(networkReceiver);
        }
    }

    public final boolean hasNetwork() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        
        Logger.debug(TAG, "[reconnect] hasNetwork " + isConnected );
        
        return isConnected;
    }

    /**
     * Forces a network-state check only when logged in without SIP, or when chat is enabled but
     * disconnected; chat is resumed in either case. Locked on the receiver, with
     * updateNetworkState taking the manager's lock inside.
     */
    public final void checkConnectivity() {
        synchronized (networkReceiver) {
            if ( (application.isLoggedIn() && !application.getCallController().isSipConnected()) ||
            		    (ClientCommonApplication.isChatEnabled() && !application.isChatConnected())) {
    	            networkReceiver.updateNetworkState();
            }

            serviceManager.resumeChat();
        }
    }

    public final boolean addNetworkListener(ConnectionStateListener listener) {
        // The state is false until the first update, so a caller that registers early is told it
        // is not connected.
        return networkReceiver.addListener(listener);
    }

    public final void removeNetworkListener(ConnectionStateListener listener) {
        networkReceiver.removeListener(listener);
    }

    public final void addLoginListener(LoginListener listener) {
        // Null is ignored and duplicates are not added.
        if (listener != null && !loginListeners.contains(listener)) {
            loginListeners.add(listener);
        }
    }

    public final void removeLoginListener(LoginListener listener) {
        loginListeners.remove(listener);
    }

    /** The permissions the login screen asks for (LoginActivity.requestRequiredPermissions). */
    private boolean hasRequiredPermissions() {
        // Any one of these missing makes the check fail at once.
        String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE };
        for (String permission : permissions) {
            if (application.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Write storage is checked only when supportsStoragePermission returns false.
        return DeviceCapabilities.supportsStoragePermission()
                || application.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Incoming calls go to the shared call appearance device of the configuration; without one
     * assigned to the user (no line port stored at login) they can't arrive.
     */
    public final boolean isIncomingCallsBlocked() {
        return TextUtils.isEmpty(PreferenceStore.getScaIncomingLinePort());
    }

    /** The emergency location is set up: the one-time emergency dialog counts as shown. */
    public final void onEmergencySetupComplete() {
        PreferenceStore.setOneTimeEmergencyDialogShown();
    }

    /**
     * The user chose to appear offline: the chat connection closes while the session and calls
     * stay; checkConnectivity resumes chat.
     */
    public final void handleSpecialPresence() {
        application.getXmppManager().closeConnection();
    }

    /** Chat is down while the network is up and no login runs: only a new login brings it back. */
    public final boolean isLoginRequired() {
        // Example: network up, no login running and services not logged in gives true; any login
        // under way gives false.
        return hasNetwork() && !isLoggingIn() && !serviceManager.isLoggedIn();
    }

    public final boolean isLoggingIn() {
        // Any one of the three in progress counts as logging in.
        return connectionState == 0
                        || sipConnectionManager.isSipConnecting()
                        || serviceManager.isLoggingIn();
    }
    
    /**
     * This method initializes SIP connectivity asynchronously.
     */
    private void initXsiSession() {
        // A failed profile fetch is ignored and the session starts anyway.
        XsiClient xsiRequestManager = application.getXsiClient();
        try {
            UserProfileData userProfileData = xsiRequestManager.getUserProfile();
            ClientCommonApplication.getInstance().setUserProfileData(userProfileData);
        } catch(XsiException e) {
            // Ignored, the configuration is already downloaded
        }
 
        // Registered so SIP completion callbacks reach verifyLoginCompleted and
        // verifyLogoutCompleted.
        sipConnectionManager.addListener(this);
        // Kept here: a service login that completes at once clears configData in verifyLoginCompleted.
        final String sipConfiguration = configData;
        // Read before connect: a cancel (reconnect) already made leaves SIP and chat to the logout
        // that the completed login turns into, even if that logout ends before this goes on.
        final boolean cancelled = loginPending;
        // Closed with a count of one unless cancelled, so a logout started now waits for SIP and
        // chat to start.
        final CountDownLatch started = sessionStart = new CountDownLatch(cancelled ? 0 : 1);
        // The service manager reports back to this manager through onServiceLoginCompleted and
        // onServiceLogoutCompleted.
        serviceManager.setConnectionListener(this);
        serviceManager.connect();
        // After a cancel, SIP is never started; the service login's completion turns into a logout
        // in verifyLoginCompleted.
        if (cancelled) {
            return;
        }

        // Lets the user in before SIP connects, then starts SIP and connects the service manager
        // again. The latch opens before initXsi, so a logout doesn't wait for it.
        new Thread("initXSIThread") {
            public final void run() {
                onSipConnected();
                sipConnectionManager.initSip(sipConfiguration);
                serviceManager.connect();
                started.countDown();
                sipConnectionManager.initXsi();
            }
        }.start();
    }

    @Override
    public void onSipLoginCompleted() {
        // Listeners are told again even when the login is still waiting for the services.
        verifyLoginCompleted();
        notifyCallListeners();
    }

    @Override
    public void onSipQuickLoginCompleted() {
        // A quick SIP login lets the user in without waiting for verifyLoginCompleted.
        onSipConnected();
    }

	@Override
	public void onSipLogoutCompleted() {
		verifyLogoutCompleted();
	}

	@Override
	public void onCallFunctionalityAvailable() {
	    // Re-arms the one-time unavailability notice.
	    callFunctionalityNotified = false;
	
	    notifyCallListeners();
	}

	@Override
	public void onCallFunctionalityUnavailable() {
	    // Only the first loss after an availability notice or logout is reported.
	    if (!callFunctionalityNotified) {
	        if (!application.isLoggedIn()) {
	            // Not logged in, don't notify anyone.
	            return;
	        }
	
	        notifyCallListeners();
	        callFunctionalityNotified = true;
	    }
	}


	public final boolean isSipConnecting() {
		return sipConnectionManager.isSipConnecting();
	}

	public final boolean isSipLoggedIn() {
		return sipConnectionManager.isSipConnected();
	}

	public final boolean isServicesRunning() {
		return serviceManager.isRunning();
	}

	public final void startServicesInternal() {
		serviceManager.startServicesInternal();
	}

	public final void stopServicesInternal() {
		serviceManager.stopServicesInternal();
	}

	public final boolean isServicesActive() {
		return serviceManager.isActive();
	}

	@Override
	public final void onServiceLoginCompleted() {
		verifyLoginCompleted();
	}

	@Override
	public final void onServiceLogoutCompleted() {
		verifyLogoutCompleted();
	}


    public final void startCallServices() {
        serviceManager.startCallServices();
    }


    public final void stopCallServices() {
        serviceManager.stopCallServices();
    }

    /**
     * Compares each connectivity snapshot with the last one seen and notifies network listeners
     * only on a change.
     */
    private final class NetworkStateReceiver extends BroadcastReceiver {

        /**
         * Guarded by the manager's monitor, not by the list itself.
         */
        private ArrayList<ConnectionStateListener> networkListeners;
        /**
         * Null at first, so the first update always notifies, since an empty ID never equals null.
         */
        private String networkId = null;
        private boolean networkConnected = false;

        public NetworkStateReceiver() {
            networkListeners = new ArrayList<ConnectionStateListener>();
            ClientCommonApplication.getInstance().ensureInitialized();
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    // Handled on a new thread, since updateNetworkState waits for the manager's
                    // lock.
                    new Thread() {
                        @Override
                        public final void run() {
                                updateNetworkState();
                        }
                    }.start();
            }
        }

        /**
         * Adds the listener to the network listeners list.
         * 
         * @param listener
         *            Network listener.
         * @return Returns the last known network connection state.
         */
        public final boolean addListener(ConnectionStateListener listener) {
            synchronized (ConnectionManager.this) {
                networkListeners.add(listener);
                return networkConnected;
            }
        }

        /**
         * Removes the listener from listeners list.
         * 
         * @param listener Network listener.
         */
        public final void removeListener(ConnectionStateListener listener) {
            synchronized (ConnectionManager.this) {
                networkListeners.remove(listener);
            }
        }

        public final void updateNetworkState() {
            boolean notify = false;
            synchronized (ConnectionManager.this) {
                Logger.debug(TAG, "[reconnect] onNetwork State change Receive");
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null
                                && activeNetwork.isConnected();
                // Type name and extra info joined by ':', or empty when not connected.
                String networkID = "";
                NetworkInfo activeNetworkInfo
                = connectivityManager.getActiveNetworkInfo();
                if ((activeNetworkInfo != null) && activeNetworkInfo.isConnected()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(activeNetworkInfo.getTypeName()).append(':');
                    sb.append(activeNetworkInfo.getExtraInfo());
                    networkID = sb.toString();
                }
                // Example: moving from one Wi-Fi network to another while staying connected
                // changes the ID and notifies with true.
                if (!networkID.equals(networkId)
                        || isConnected != networkConnected) {
                    notify = true;
                }

                Logger.debug(TAG, "[reconnect] updateNetworkState -> isConnected: " + isConnected
                    + ", previousNetworkConnectedState: " + networkConnected
                    + ", networkID: " + networkID
                    + ", previousNetworkID: " + networkId);

                if (notify) {
                    // Listeners are called while the manager's lock is held.
                    for (final ConnectionStateListener listener : networkListeners) {
                        listener.onNetworkStateChanged(isConnected);
                    }

                    // The snapshot is saved only after the listeners have been notified.
                    networkId = networkID;
                    networkConnected = isConnected;
                }

            }
        }
    }

}
