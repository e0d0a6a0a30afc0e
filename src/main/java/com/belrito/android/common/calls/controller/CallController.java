/*
 * Coordinates calling for the whole app as one process-wide object: init creates it, then
 * configure or configureLiveMeeting builds the VoIP, SIP call, notification, intent and audio
 * helpers that almost every other method uses. UI actions such as dialing, transfer, conference,
 * merge, hold, mute, speaker and video become SipCallManager or XsiCallManager requests, many run
 * on short-lived background threads behind a blocking spinner. SipCallManager reports back through
 * the SipEventsListener methods. Those update the shared callState, the call timer, the ringtone,
 * and the wake and proximity locks, then pass the change to the single CallEventsListener, the
 * CommunicationEventsListener and every ActiveCallsUpdateListener. The request* methods store a
 * chooser mode that onNumberChosen reads and each onNumberChosen* handler resets. An unanswered
 * incoming call is declined by a delayed handler message.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.screen.ScreenStateListener;
import com.belrito.android.screen.ScreenStateReceiver;
import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.CallListItem;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.bluetooth.BluetoothButtonListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.config.BasePreferences;
import com.belrito.android.common.config.ConfigXmlParser;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.connection.SipConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.contactadd.WakeLockManager;
import com.belrito.android.common.device.DeviceCapabilities;
import com.belrito.android.common.invite.CallFunctionManager;
import com.belrito.android.common.invite.CallInfoLoader;
import com.belrito.android.common.invite.SecurityClassificationManager;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.common.push.PushNotificationHandler;
import com.belrito.android.common.push.PushTokenHelper;
import com.belrito.android.common.push.VoiceMailPushNotification;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipEventsListener;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.util.ColorProvider;
import com.belrito.android.util.ContactUtils;
import com.belrito.android.util.SpinnerHelper;
import com.belrito.android.util.UriUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.model.Contact;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.backtrace.NativeCrashHandler;
import com.belrito.call911.Call911;
import com.belrito.core.BacktraceV4;
import com.belrito.core.BacktraceV5Plus;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiManager;

import org.belrito.calling.sdk.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;

public class CallController implements AudioController.SpeakerphoneListener, ICallController,
		ILiveMeetingCallController, SipEventsListener {
	public static final int IN_CALL_FLAGS = 2654208;

	private static final String TAG = Logger.getTag(CallController.class);
	private static final String SUB_TAG = "[call-business-logic] ";

	/**
	 * Values kept in callState by switchCallState; startCall reads 2, 3 and 4 to choose which
	 * status callback the UI receives, and onSwapSuccess and onCreateConferenceSuccess choose
	 * between 2 and 4.
	 */
	public static final int CALLSTATUS_INCALL = 2;
	public static final int CALLSTATUS_ONHOLD = 3;
	public static final int CALLSTATUS_ACCEPT_ONHOLD_COMMAND = 4;
	/**
	 * Option ids for the two rows of the transfer-type dialog; its item click listener switches on
	 * them to pick the transfer kind.
	 */
	private static final int CALLOPTION_ITEM_TRANSFER_ATTENDED = 2001;
	private static final int CALLOPTION_ITEM_TRANSFER_UNATTENDED = 2002;
	/**
	 * Starting value of callState, kept until the first call event or outgoing call switches it.
	 */
	private static final int CALLSTATUS_ISNT_INITIALIZED = -1;
	private static final int CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED = 5;
	private static final int CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL = 1;

	/**
	 * Parsed UC configuration; null when no configuration string was given, when parsing failed,
	 * in live-meeting mode, or after deinit, and getUCConfiguration then hands out a fresh default
	 * object instead.
	 */
	private UcConfiguration config;

	// One instance, keep private
	private static CallController instance;

	/**
	 * Builds the instance on the first call only; later calls return the existing instance and
	 * ignore both arguments. Field initialisers create Handlers with the no-argument constructor,
	 * which binds them to the calling thread's Looper, so the first call has to come from a thread
	 * that has one, such as the main thread.
	 */
	public static synchronized CallController init(Context ctx, ICallCallbacks callCallbacks) {
		if (instance == null)
			instance = new CallController(ctx, callCallbacks);
		return instance;
	}

	/**
	 * Returns null until init has run once.
	 */
	public static synchronized CallController getInstance() {
		return instance;
	}

	// Availability flags
	private boolean showCallTerminatedToast = true;
	/**
	 * License flags overwritten by every updateConfiguration call; together with the parsed
	 * configuration they gate isAudioEnabled, isVideoEnabled and the UVS variants.
	 */
	private boolean isAudioLicensed;
	private boolean isVideoLicensed;
	private boolean isUvsVideoLicensed;
	private boolean isUvsAudioLicensed;
	private boolean useExternalDialpadImpementationForPhone;
	private boolean ignoreRemoteOffice;

	/**
	 * Incremented by notifyNewMissedCall and zeroed by notifyNewMissedCallsResolved; read only
	 * through getNewMissedCallsCount.
	 */
	private int newMissedCallsCount = 0;

	// used to check if there is call
	private Call incomingCall;

	/**
	 * Serialises startRingtoneAndVibration and stopRingtone, so one thread cannot stop and release
	 * ringtoneMediaPlayer while another is preparing or starting it.
	 */
	private ReentrantLock ringtoneLock = new ReentrantLock();

	// Ringtone
	private MediaPlayer ringtoneMediaPlayer;

	// Handler
	private final VideoActivityHandler mHandler = new VideoActivityHandler();
	/**
	 * Last call settings fetched by getCallSettingsData; checkVoiceMail polls voicemail only while
	 * this is set and reports voice messaging, and storeRestoreInfo passes it to the host.
	 */
	private CallSettingsData callSettingsData;
	/**
	 * Copy-on-write list, so the many listener loops below can iterate while other threads add or
	 * remove listeners without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<ActiveCallsUpdateListener> activeCallsUpdateListeners;

	// Preferences
	private PreferenceStore preferenceManager;

	// Context
	private Context ctx;

	// Current call and interaction with sip
	private SipCallManager sipCallManager;

	/**
	 * Feature switches copied from the configuration by updateConfiguration; a later missing or
	 * unparsable configuration leaves their previous values in place.
	 */
	private boolean isTestCallsAddRemoveVideoEnabled;
	/**
	 * Set by mergeCalls while video is being removed from the current call before it can join an
	 * audio conference; onVideoInviteAnswered resumes the merge on a declined invite, and
	 * closeCalling clears it.
	 */
	private boolean isWaitingForMerge;
	private boolean isCircuitSwitchEnabled;

	private ScreenStateReceiver screenReceiver;
	private boolean isDebuggable;
	/**
	 * Decided in configure or configureLiveMeeting; false until one of them has run.
	 */
	private boolean isTablet;
	private boolean isConferenceEnabled;
	private boolean isTransferEnabled;
	/**
	 * Changed only by updateCallSecurity, which ignores tablets, so on a tablet this stays false.
	 */
	private boolean hasCallSecurity;

	private SipConnectionManager sipConnectionManager;

	private VoIPManager voipManager;

	private Vibration vibration;
	// Call notification manager
	private CallNotificationManager notificationManager;

	private CallIntentHelper callIntentHelper;

	/**
	 * XSI client passed to configure or recreateXsiManagers; it stays null in live-meeting mode,
	 * which is why the credential getters further down fall back to empty values.
	 */
	private XsiClient xsiRequestManager;
	// use volatile to prevent the following scenario:
	// Thread A initialize _instance and reorder
	// will be happen.
	// The thread B receive instance that is not completely
	// initialized.
	private volatile XsiManager xsiManager;

	/**
	 * Single UI listener; setCallEventsListener replaces any previous one, and every use below is
	 * null-checked because it is null until set and after removal.
	 */
	private CallEventsListener callEventsListener;

	/**
	 * Also handed to xsiCallManager, so XSI call events reach the same listener as SIP events.
	 */
	private CommunicationEventsListener communicationEventsListener;
	private ICallCallbacks callCallbacks;

	/**
	 * Fetches call settings from the XSI client, hands them to the host to store and caches them
	 * for getCachedCallSettingsData, checkVoiceMail and storeRestoreInfo. If the fetch throws, the
	 * exception propagates and the previous cached value stays.
	 */
	@Override
	public CallSettingsData getCallSettingsData() throws XsiException {
		callSettingsData = xsiRequestManager.getCallSettings();
		callCallbacks.storeCallSettings(callSettingsData);
		return callSettingsData;
	}

	/**
	 * Returns null before the first successful fetch and again after deinit.
	 */
	@Override
	public CallSettingsData getCachedCallSettingsData() {
		return callSettingsData;
	}

	/**
	 * Call park needs the configuration switch plus both the park and the retrieve feature access
	 * codes from the VoIP layer; an empty code disables it even when the configuration enables it.
	 */
	@Override
	public boolean isCallParkEnabled() {
		return config.isCallParkEnabled() && !TextUtils.isEmpty(getFacCallPark()) && !TextUtils.isEmpty(getFacCallRetrieve());
	}

	@Override
	public boolean isCallPullEnabled() {
		// Same pattern as call park, with a single retrieve code.
		return config.isCallPullEnabled() && !TextUtils.isEmpty(getFacCallPull());
	}

	private boolean isCallQualityInfoEnabled() {
		return BasePreferences.isCallQualityInfoEnabled();
	}

	public boolean isDebuggable() {
		return isDebuggable;
	}

	@Override
	public boolean isTablet() {
		return isTablet;
	}

	public PreferenceStore getPreferenceManager() {
		return preferenceManager;
	}

	/**
	 * Only reached through init. Registers two receivers (screen state and phone state) and
	 * creates the helpers that need no configuration; the SIP and audio helpers come later from
	 * configure.
	 */
	private CallController(Context ctx, ICallCallbacks callCallbacks) {
		this.ctx = ctx;
		this.callCallbacks = callCallbacks;

		this.activeCallsUpdateListeners = new CopyOnWriteArrayList<ActiveCallsUpdateListener>();

		isDebuggable = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		// The screen receiver backs isScreenOff, which handleProximity checks before it touches
		// the proximity lock.
		screenReceiver = ScreenStateReceiver.getInstance();
		screenReceiver.register(ctx);

		preferenceManager = new PreferenceStore(ctx);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		wakeLockManager = new WakeLockManager(ctx);

		callTonePlayer = new CallTonePlayer(ctx);

		audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

		vibration = new Vibration(ctx);

		securityClassificationManager = new SecurityClassificationManager();

		pushNotificationsManager = new PushNotificationHandler();

		phoneCallStateHandler = new PhoneCallStateHandler(ctx);

		// Phone state broadcasts feed phoneCallStateHandler, which isNativeCallInProgress reads
		// and which is also handed to XsiCallManager and, in configure, to SipCallManager.
		ctx.registerReceiver(phoneCallStateHandler, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

		xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);

		//Enable FIPS Mode
		boolean enableFIPS = callCallbacks.isFipsEnabled();
		// FIPS is reported as loaded unless it was requested and failed to load: requested and
		// loaded gives true, not requested gives true, requested but failed gives false.
		boolean fipsLoaded =  VoIPFactory.enableFIPS(enableFIPS);
		if (enableFIPS && !fipsLoaded) {
			CallingModule.setFipsLoaded(false);
		} else {
			CallingModule.setFipsLoaded(true);
		}

	}

	/**
	 * Has to run before most other methods, because voipManager, sipCallManager,
	 * notificationManager, callIntentHelper and audioController are only created here or in
	 * configureLiveMeeting. Logging is set up first so the rest of the setup is logged, and
	 * sipCallManager is built before AudioController, which receives it.
	 */
	@Override
	public void configure(String configuration, boolean hasVideoLicense, boolean hasVideoUvsLicense,
						  boolean hasAudioLicense, boolean hasAudioUvsLicense, boolean isExternalDialpadImplementor, boolean ignoreRemoteOffice,
						  CallInfoLoader callInfoLoader, XsiClient xsiRequestManager, Class<?> clazz) {
		handleLogging(null);
		// A failed native environment initialisation is only logged; setup continues with the
		// remaining steps.
		try {
			VoIPFactory.initEnvironment(ctx);
		} catch (Exception e) {
			Logger.logException(TAG, "Failed to init voip enviroment", e);
		}

		this.voipManager = new VoIPManager();

		XsiManager.debugHelper();
		Call911.debugHelper();

		// Loads the SQLCipher native libraries before any encrypted database is opened.
		SQLiteDatabase.loadLibs(ctx);

		updateConfiguration(configuration, hasVideoLicense, hasVideoUvsLicense, hasAudioLicense, hasAudioUvsLicense);

		useExternalDialpadImpementationForPhone = isExternalDialpadImplementor;
		this.ignoreRemoteOffice = ignoreRemoteOffice;

		Configuration config = ctx.getResources().getConfiguration();

		// An explicit phone or tablet form factor from the host wins, in any letter case; any
		// other value, including null, falls back to the screen size bucket, where large and
		// extra-large count as a tablet.
		String formFactor = callCallbacks.getFormFactor();
		if ("phone".equalsIgnoreCase(formFactor)) {
			isTablet = false;
		} else if ("tablet".equalsIgnoreCase(formFactor)) {
			isTablet = true;
		} else {
			isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}

		if (isTablet) {
			Logger.debug(TAG, "Device: Tablet. Version: " + ctx.getString(R.string.version_tablet));
		} else {
			Logger.debug(TAG, "Device: Phone. Version: " + ctx.getString(R.string.version_mobile));
		}

		// init request manager
		this.xsiRequestManager = xsiRequestManager;

		// init sip connection manager
		sipConnectionManager = new SipConnectionManager(ctx, configuration);

		// init call notification manager
		notificationManager = new CallNotificationManager(ctx, this, clazz);

		// init call intent helper
		callIntentHelper = new CallIntentHelper(ctx, clazz);

		// init sip logic
		sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
		sipCallManager.setEventsListener(this);

		// The controller passes itself as the SpeakerphoneListener, so speaker changes come back
		// through onSpeakerPhoneSwitched.
		audioController = new AudioController(ctx, sipCallManager, audioManager, this);
	}

	@Override
	public void configureLiveMeeting(CallInfoLoader callInfoLoader, Class<?> clazz, String appName) {

		// Live-meeting variant of configure: no XSI client or UC configuration is set, the form
		// factor comes only from screen size, SipConnectionManager gets a null configuration, and
		// the call-terminated toast is switched off, with nothing in this class turning it back
		// on.
		handleLogging(appName);

		try {
			VoIPFactory.initEnvironment(ctx);
		} catch (Exception e) {
			Logger.logException(TAG, "Failed to init voip enviroment", e);
		}
		this.voipManager = new VoIPManager();

		XsiManager.debugHelper();
		Call911.debugHelper();

		SQLiteDatabase.loadLibs(ctx);

		Configuration config = ctx.getResources().getConfiguration();

		isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		if (isTablet) {
			Logger.debug(TAG, "Device: Tablet. Version: " + ctx.getString(R.string.version_tablet));
		} else {
			Logger.debug(TAG, "Device: Phone. Version: " + ctx.getString(R.string.version_mobile));
		}

		// init sip connection manager
		sipConnectionManager = new SipConnectionManager(ctx, null);

		// init call notification manager
		notificationManager = new CallNotificationManager(ctx, this, clazz);

		// init call intent helper
		callIntentHelper = new CallIntentHelper(ctx, clazz);

		// init sip logic
		sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
		sipCallManager.setEventsListener(this);

		audioController = new AudioController(ctx, sipCallManager, audioManager, this);

		showCallTerminatedToast = false;
	}

	@Override
	public void deinit() {
		// Clears per-session state: voicemail count, XSI call logic, cached call settings,
		// configuration and any pending incoming-call timeout. The SIP, audio and notification
		// helpers stay; xsiCallManager stays null until recreateXsiManagers builds a new one, so
		// methods that use it must not run in between.
		vmCount = 0;
		if (xsiCallManager != null) {
			xsiCallManager.clearXsiCallLogic();
			xsiCallManager = null;
		}
		callSettingsData = null;
		config = null;

		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
	}

	@Override
	public void refreshPushToken() {
		PushTokenHelper.refreshToken();
	}

	@Override
	public void unregisterPushToken() {
		PushTokenHelper.unregisterToken();
	}

	private void handleLogging( String appName) {
		// When the host disables logs, every logging preference is switched off first, so the
		// isLoggingEnabled check further down takes the disabled branch.
		if (callCallbacks.areLogsDisabled()) {
			BasePreferences.setLoggingEnabled(false);
			BasePreferences.setLogUploadEnabled(false);
			BasePreferences.setLogWritingEnabled(false);
			BasePreferences.setCrashLogsEnabled(false);


			BasePreferences.setCallQualityInfoEnabled(false);
		}

		String versionName = "";
		try {
			// A null appName is replaced by the application label. If the package lookup fails,
			// the version stays empty and Logger.setApplicationInfo is skipped.
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionName = pInfo.versionName;
			if( appName == null)
				appName = ctx.getString(ctx.getApplicationInfo().labelRes);

			Logger.setApplicationInfo(appName, versionName, VoIPFactory.getVersion());
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Native logging and backtrace handlers are initialised before setLoggingInfo attaches or
		// removes the native log adapter.
		initNativeLogging();
		if (BasePreferences.isLoggingEnabled()) {
			setLoggingInfo(true, BasePreferences.isLogWritingEnabled(),
					Logger.getLogsDirectory().getAbsolutePath(), versionName);
		} else {
			setLoggingInfo(false, false, "", "");
		}
	}

	private void initNativeLogging() {
		com.belrito.core.Logger.initLogging();
		BacktraceV4.Init();
		BacktraceV5Plus.Init();
	}

	// forwards native log lines by their Android log level
	private com.belrito.core.Logger.LogAdapter myLogAdaper = new com.belrito.core.Logger.LogAdapter() {
		@Override
		public void onLog(int level, String tag, String message) {
			// Prefixes the native tag to the message and logs everything under the tag native;
			// levels without a case, such as 5 or 7, are logged at debug.
			String msg = tag + " " + message;
			switch (level) {
				case 2:
					Logger.verbose("native", msg);
					break;
				case 3:
					Logger.debug("native", msg);
					break;
				case 4:
					Logger.info("native", msg);
					break;
				case 6:
					Logger.error("native", msg);
					break;
				default:
					Logger.debug("native", msg);
					break;
			}
		}
	};

	@Override
	public void setLoggingInfo(boolean logsEnabled, boolean writeLogs, String logLocation, String appVersion) {
		// Enabling adds the native adapter and disabling removes it, so native output follows the
		// same switch as Java logging.
		if (logsEnabled) {
			Logger.enableLogging();
			com.belrito.core.Logger.addAdapter(myLogAdaper);
		} else {
			com.belrito.core.Logger.removeAdapter(myLogAdaper);
			Logger.disableLogging();
		}

		// File writing is switched on its own flag, independent of logsEnabled.
		if (writeLogs) {
			Logger.enableWriting();
		} else {
			Logger.disableWriting();
		}

		// The native crash handler receives both flags plus the log location and app version.
		NativeCrashHandler.setup(logsEnabled, writeLogs, logLocation, appVersion);
	}

	public Context getContext() {
		return ctx;
	}

	public SipCallManager getSipCallManager() {
		return sipCallManager;
	}

	public UcConfiguration getUCConfiguration() {
		// Never returns null: without a parsed configuration each call builds a new default
		// UcConfiguration, so anything written to the returned object is not kept.
		if (config == null) {
			return new UcConfiguration();
		}
		return config;
	}

	public SecurityClassificationManager getSecurityClassificationManager() {
		return securityClassificationManager;
	}

	@Override
	public boolean onNewPushNotification(HashMap<String, String> notification) {
		return pushNotificationsManager.onPushReceived(notification);
	}

	/**
	 * Creates XSI manager if it doesn't exist.
	 *
	 * @return XSIManager
	 * @throws Exception
	 */
	public XsiManager getXsiManager() throws Exception {
		// Outer check skips the lock once a manager exists; the inner check stops two threads that
		// both saw null from creating two managers.
		if (xsiManager == null) {
			synchronized (CallController.class) {
				if (xsiManager == null) {
					xsiManager = new XsiManager(XsiCallManager.createXsiSettings());
				}
			}
		}
		return xsiManager;
	}

	/**
	 * Clears xsi manager, so that a new one is created on the next
	 * {@link #getXsiManager()} call.
	 */
	public void clearXsiManager() {
		// Uses the same class lock as getXsiManager, so a new manager cannot be created while the
		// old one is being detached.
		synchronized (CallController.class) {
			if (xsiManager != null) {
				// the old manager is released only after its logout has finished
				final XsiManager xsiManagerVar = xsiManager;
				// We set xsiManager to null to ensure that a new one will
				// be created
				xsiManager = null;
				xsiManagerVar.jLogout(new IResultCallback() {

					@Override
					public void onRequestFinished(int requestIdentifier, Variant variant, int httpCode,
												  Map<String, String> responseHeaders) {
						xsiManagerVar.release();
					}
				});
			}
		}
	}

	public void recreateXsiManager() {
		clearXsiManager();
		try {
			// Creation failures are only logged and leave xsiManager null, so the next
			// getXsiManager call tries again.
			getXsiManager();
		} catch (Exception e) {
			Logger.logException(TAG, "Cannot recreateXsiManager", e);
		}
	}

	private BluetoothAdapter bluetoothAdapter;
	private SecurityClassificationManager securityClassificationManager;
	private PushNotificationHandler pushNotificationsManager;

	public PhoneCallStateHandler getPhoneCallStateHandler() {
		return phoneCallStateHandler;
	}

	private PhoneCallStateHandler phoneCallStateHandler;

	private XsiCallManager xsiCallManager;

	private CallTimerTask callTimerTask;
	private Timer callTimer = new Timer();

	@Override
	public boolean isAudioEnabled() {
		UcConfiguration config = getUCConfiguration();
		// Audio needs both configuration switches and the audio license; with no parsed
		// configuration the default object decides the switches.
		return config != null && config.isAudioCallEnabled() && config.isCallingEnabled() && isAudioLicensed;
	}

	@Override
	public boolean isUvsAudioEnabled() {
		UcConfiguration config = getUCConfiguration();
		// UVS audio additionally needs the configured media service name to equal UVS in any
		// letter case, and the UVS audio license.
		return isAudioEnabled() && config != null
				&& "UVS".equalsIgnoreCase(config.getMediaServiceName()) && isUvsAudioLicensed;
	}

	public void notifyNewMissedCall() {
		newMissedCallsCount++;
	}

	public void notifyNewMissedCallsResolved() {
		newMissedCallsCount = 0;
	}

	@Override
	public int getNewMissedCallsCount() {
		return newMissedCallsCount;
	}

	@Override
	public int getVMCount() {
		return vmCount;
	}

	public void notifyVoiceMailMessageCountChanged(int vmMessages) {
			// The notification is raised only when a positive count differs from the stored one
			// and a voicemail number is configured. For example 3 raises it, a repeated 3 does
			// nothing, and 0 or a missing voicemail number resets the count and marks voicemail
			// read.
			if (vmMessages > 0 && !TextUtils.isEmpty(getUCConfiguration().getVoiceMailNumber())) {
				if (vmCount != vmMessages) {
					vmCount = vmMessages;
					// show voicemail notification
					notificationManager.notifyVoicemailArrived(vmMessages);
				}
			} else {
				vmCount = 0;
				notificationManager.notifyVoicemailRead();
			}
	}

	@Override
	public CallNotificationManager getAppNotificationManager() {
		return notificationManager;
	}

	@Override
	public SipConnectionManager getSipConnectionManager() {
		return sipConnectionManager;
	}

	public void onPNRegisterFailed() {
		// The push registration result toggles the connection manager's call-functionality flag,
		// which arePNConnected reads back.
		this.sipConnectionManager.setCallFunctionalityUnavailable();
	}

	public void onPNRegisterSuccesfull() {
		this.sipConnectionManager.setCallFunctionalityAvailable();
	}

	public boolean arePNConnected() {
		// True only when push notifications are enabled in the configuration and the last push
		// registration succeeded.
		return getUCConfiguration().isPushNotificationEnabled() && this.sipConnectionManager.isCallFunctionalityAvailable();
	}

	public XsiClient getXsiRequestManager() {
		return xsiRequestManager;
	}

	private AudioController audioController;

	@Override
	public boolean isNativeCallInProgress() {
		return phoneCallStateHandler.isPhoneCallInProgress();
	}

	@Override
	public void addNativeCallListener(TelephonyStateListener listener) {
		phoneCallStateHandler.addListener(listener);
	}

	@Override
	public void setRejectOnNativeCallAnswered() {
		sipCallManager.setRejectOnNativeCallAnswered();
	}

	public boolean canCallEmergencyNumbers() {
		return phoneCallStateHandler.canCallEmergencyNumbers();
	}

	public void removePhoneStateListener(TelephonyStateListener listener) {
		phoneCallStateHandler.removeListener(listener);
	}

	public CallIntentHelper getCallIntentHelper() {
		return callIntentHelper;
	}

	public XsiCallManager getXsiCallManager() {
		return xsiCallManager;
	}

	@Override
	public void recreateXsiManagers(XsiClient xsiClient) {
		// Swaps in the new XSI client, then rebuilds XsiCallManager under a lock on
		// XsiCallManager.class, clearing the old manager's call logic first. This is also the way
		// to get a manager back after deinit.
		this.xsiRequestManager = xsiClient;
		synchronized (XsiCallManager.class) {
			if (xsiCallManager != null) {
				xsiCallManager.clearXsiCallLogic();
			}
			xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);
		}
	}

	public String getFacPNRetrieve() {
		return voipManager.getPushNotificationRetrievalFac();
	}

	public String getFacCallPull() {
		return voipManager.getCallRetrieveFac();
	}

	public String getFacCallPark() {
		return voipManager.getCallParkFac();
	}

	public String getFacCallRetrieve() {
		return this.voipManager.getCallParkRetrieveFac();
	}

	public String getCurrentUsername() {
		// This getter and the four after it return an empty string, or -1 for the token type, when
		// no XSI client has been set, as in live-meeting mode.
		return xsiRequestManager != null ? xsiRequestManager.getUsername() : "";
	}

	public String getCurrentPassword() {
		return xsiRequestManager != null ? xsiRequestManager.getPassword() : "";
	}

	public int getTokenType() {
		return xsiRequestManager != null ? xsiRequestManager.getUserType()
				: -1;
	}

	public String getCurrentDomain() {
		return xsiRequestManager != null ? xsiRequestManager.getXsiUrl() : "";
	}

	public String getCurrentActionsPath() {
		return xsiRequestManager != null ? xsiRequestManager.getClientId() : "";
	}

	public boolean useExternalDialpadImpementationForPhone() {
		return useExternalDialpadImpementationForPhone;
	}

	public boolean ignoreRemoteOffice() {
		return ignoreRemoteOffice;
	}

	@Override
	public boolean isSipActive() {

		// SIP counts as active only when audio is enabled, the VoIP mode requirement is met, and
		// the device is not on a mobile network where VoIP over cellular is blocked. For example,
		// with mode user-control and the user toggle off the result is false on mobile data but
		// true on Wi-Fi; always-off blocks mobile data whatever the toggle says.
		UcConfiguration ucConfig = getUCConfiguration();

		// Without a VoIP mode setting in the configuration the requirement counts as met;
		// otherwise the user's VoIP mode preference decides.
		boolean isWifiRequirementMet = !ucConfig.isVoipModeSettingEnabled()
				|| BasePreferences.isVoipModeEnabled();
		boolean isVoipOverCellularDisabledByUser = "user-control"
				.equals(ucConfig.getVoipOverCellularMode())
				&& !BasePreferences.isVoipOverCellularEnabled();
		boolean isVoipOverCellularDisabledByConfig = "always-off"
				.equals(ucConfig.getVoipOverCellularMode());
		boolean isBlockedByVoipOverCellular = isVoipOverCellularDisabledByConfig
				|| isVoipOverCellularDisabledByUser;
		return isAudioEnabled()
				&& isWifiRequirementMet
				&& !(sipConnectionManager.isMobileNetwork() && isBlockedByVoipOverCellular);
	}

	public boolean shouldShowVoipCallWarning() {
		// The warning applies only on a mobile network with mode always-on-warn; the other modes
		// never trigger it here.
		return sipConnectionManager.isMobileNetwork() &&
				"always-on-warn".equals(getUCConfiguration().getVoipOverCellularMode());
	}

	@Override
	public boolean isSipConnected() {
		// Needs audio enabled as well as an established SIP connection in the VoIP layer.
		return isAudioEnabled() && voipManager.isSipConnected();
	}

	public VoIPManager getVoipManager() {
		return voipManager;
	}

	public void setVOIPOverCellularState(boolean enabled) {
		voipManager.setVoipOverCellularEnabled(enabled);
	}

	@Override
	public boolean isVideoEnabled() {
		UcConfiguration config = getUCConfiguration();
		// Video needs the license, camera and audio permissions, both configuration switches and
		// at least one camera on the device.
		return (isVideoLicensed && DeviceCapabilities.hasCameraAndAudioPermissions() && config != null
				&& config.isVideoCallEnabled() && config.isCallingEnabled() && android.hardware.Camera
					.getNumberOfCameras() > 0);
	}

	@Override
	public boolean isUvsVideoEnabled() {
		UcConfiguration config = getUCConfiguration();
		// UVS video also needs the UVS media service name and the UVS video license.
		return isVideoEnabled()
				&& config != null
				&& "UVS".equalsIgnoreCase(config.getMediaServiceName())
				&& isUvsVideoLicensed;
	}

	@Override
	public void addScreenstateListener(ScreenStateListener listener){
		screenReceiver.addListener(listener);
	}

	@Override
	public void removeScreenstateListener(ScreenStateListener listener){
		screenReceiver.removeListener(listener);
	}

	@Override
	public boolean isScreenOff(){
		return screenReceiver.isScreenOff();
	}

	public boolean hasBluetoothHardware() {
		return bluetoothAdapter != null;
	}

	@Override
	public void setCallEventsListener(CallEventsListener callEventsListener) {
		Logger.debug(TAG, SUB_TAG + "setCallEventsListener: "
				+ callEventsListener);
		// Replaces any previous listener; only one UI listener receives call events at a time.
		this.callEventsListener = callEventsListener;
	}

	@Override
	public void removeCallEventsListener(CallEventsListener callEventsListener) {
		Logger.debug(TAG, SUB_TAG + "removeCallEventsListener: "
				+ callEventsListener);
		// Clears the field only if the given listener is the current one, so a screen that was
		// already replaced cannot detach its successor.
		if (this.callEventsListener == callEventsListener) {
			this.callEventsListener = null;
		}
	}

	public void addActiveCallsUpdateListener(
			ActiveCallsUpdateListener activeCallsUpdateListener) {
		Logger.debug(TAG, SUB_TAG + "setActiveCallsUpdateListener: "
				+ activeCallsUpdateListener);
		// Duplicates are ignored, so each listener hears each event once.
		if (!activeCallsUpdateListeners.contains(activeCallsUpdateListener)) {
			this.activeCallsUpdateListeners.add(activeCallsUpdateListener);
		}
	}

	public void removeActiveCallsUpdateListener(
			ActiveCallsUpdateListener activeCallsUpdateListener) {
		Logger.debug(TAG, SUB_TAG + "removeActiveCallsUpdateListener: "
				+ activeCallsUpdateListener);
		this.activeCallsUpdateListeners.remove(activeCallsUpdateListener);
	}

	private void notifyUpdateCurrentCalls() {
		for (ActiveCallsUpdateListener listener : this.activeCallsUpdateListeners) {
			listener.updateCurrentCalls();
		}
	}

	@Override
	public void setCommunicationEventsListener(
			CommunicationEventsListener communicationEventsListener) {
		Logger.debug(TAG, SUB_TAG + "setCommunicationEventsListener: "
				+ communicationEventsListener);
		this.communicationEventsListener = communicationEventsListener;
		// Also registered on xsiCallManager, which has to exist here; it is null between deinit
		// and recreateXsiManagers.
		xsiCallManager.setCommunicationEventsListener(communicationEventsListener);
	}

	@Override
	public void removeCommunicationEventsListener(
			CommunicationEventsListener communicationEventsListener) {
		Logger.debug(TAG, SUB_TAG + "removeCommunicationEventsListener: "
				+ communicationEventsListener);
		// As with the call events listener, only the current listener is cleared.
		if (this.communicationEventsListener == communicationEventsListener) {
			this.communicationEventsListener = null;
		}
		xsiCallManager.removeCommunicationEventsListener(communicationEventsListener);
	}

	// Configuration logic
	@Override
	public void updateConfiguration(String configuration,
			boolean hasVideoLicense, boolean hasVideoUvsLicense,
			boolean hasAudioLicense, boolean hasAudioUvsLicense) {
		// An empty string or a parse failure leaves config null. The license flags are always
		// overwritten, but the feature switches below are refreshed only when parsing succeeded.
		Logger.debug(TAG, SUB_TAG + "updateConfiguration()");

		if (TextUtils.isEmpty(configuration)) {
			this.config = null;
		} else {
			try {
				this.config = ConfigXmlParser.parseConfig(configuration);
			} catch (IOException e) {
				Logger.logException(TAG, "config can't be parsed", e);
				this.config = null;
			}
		}

		this.isAudioLicensed = hasAudioLicense;
		this.isVideoLicensed = hasVideoLicense;
		this.isUvsVideoLicensed = hasVideoUvsLicense;
		this.isUvsAudioLicensed = hasAudioUvsLicense;

		if (hasUCConfiguration()) {
			isConferenceEnabled = config.isConferenceEnabled();
			isTransferEnabled = config.isTransferEnabled();
			isCircuitSwitchEnabled = config.isCircuitSwitchEnabled();
			isTestCallsAddRemoveVideoEnabled = config.isTestCallsAddRemoveVideoEnabled();
			// The drawer's help entry and ActivityHelper.openHelpUrl read the configured help base.
			PreferenceStore.setConfigHelpUrl(config.getHelpUrl());
		}
	}

	// start the call timer
	private void initCallTimer(Call call) {
		// The Timer is rebuilt after cancelCallTimer, because a cancelled Timer cannot schedule
		// new tasks.
		if (callTimer == null) {
			callTimer = new Timer();
		}

		// The first call starts a task ticking every 1000 ms from zero. Later calls, for example
		// after a swap, reset the running task to the call's own age in whole seconds: a call that
		// started 65,400 ms ago resets the count to 65.
		if (callTimerTask == null) {
			callTimerTask = new CallTimerTask(callClockListener);
			callTimer.schedule(callTimerTask, 0, 1000);
		} else {
			Date now = new Date();
			Date startTime = call.getStartTime();
			if (startTime != null) {
				int newCount = (int) (now.getTime() - startTime.getTime()) / 1000;
				callTimerTask.resetCurrentCount(newCount);
			}
		}
	}

	// stop the call timer
	private void cancelCallTimer() {
		// Both the timer and the task are nulled so initCallTimer builds fresh ones for the next
		// call; exceptions while cancelling are ignored.
		if (callTimer != null) {
			try {
				callTimer.cancel();
				callTimer = null;
			} catch (Exception exception) {
			}
		}

		if (callTimerTask != null) {
			try {
				callTimerTask.cancel();
				callTimerTask = null;
			} catch (Exception exception) {
			}
		}
	}

	// updates the call clock
	private CallTimerListener callClockListener = new CallTimerListener() {

		@Override
		public void onTimeChanged(String time) {
			// Runs on the Timer's thread once per tick; the formatted time goes to the UI listener
			// and, when a current call exists, to the host callbacks as that call's duration.
			if (callEventsListener != null) {
				callEventsListener.onTimeChanged(time);
			}

			Call currentCall = getCurrentCall();
			if (currentCall != null) {
				if (callCallbacks != null) {
					callCallbacks.onCurrentCallDurationChanged(currentCall, time);
				}
			}
		}
	};

	// wake lock logic
	private WakeLockManager wakeLockManager;

	private void handleWakeLock() {
		// Holds the wake lock while SipCallManager reports any call and releases it otherwise; it
		// runs after every new incoming or outgoing call and after every termination.
		if (sipCallManager.hasCalls()) {
			wakeLockManager.acquireWakeLock();
		} else {
			wakeLockManager.releaseWakeLock();
		}
	}

	@Override
	public void notifyApplicationOnBackground() {
		// Marks the app as in the background and schedules a proximity check about one second
		// later on a fresh thread, cancelling any earlier pending check so only the newest one
		// runs.
		isOnForeground = false;
		cancelProximityThread();
		proximityThread = new ProximityThread();
		proximityThread.start();
	}

	private boolean isOnForeground = false;
	private boolean hasCallDialog = false;
	private ProximityThread proximityThread = null;

	/**
	 * One-shot delayed check: it sleeps 1000 ms and then calls handleProximity unless cancel ran
	 * first; an interrupt only shortens the wait.
	 */
	private class ProximityThread extends Thread {
		private boolean isCanceled = false;

		@Override
		public void run() {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
			}

			if (!isCanceled) {
				handleProximity();
			}
		}

		public void cancel() {
			isCanceled = true;
		}
	}

	private void cancelProximityThread() {
		if (proximityThread != null) {
			proximityThread.cancel();
			proximityThread = null;
		}
	}

	public void handleProximity(boolean isForeground) {
		// Lets the UI report its foreground state before the proximity lock is recomputed.
		isOnForeground = isForeground;
		handleProximity();
	}

	private void handleProximityWithUI(boolean isCallDialog) {
		// Records whether a call dialog is open; while one is, the proximity lock stays released.
		hasCallDialog = isCallDialog;
		handleProximity();
	}

	private void handleProximity() {
		// With the screen off nothing changes and a pending delayed check stays scheduled.
		// Otherwise the proximity lock is held only when every condition holds: a call exists, the
		// app is in the foreground, the device is not a tablet, audio goes to the handset rather
		// than the speaker, Bluetooth or a wired headset, and no call dialog is shown.
		if (!this.isScreenOff()) {
			cancelProximityThread();
			boolean isUsingHandset = !this.getSpeakerOn() && !this.isAudioThroughBluetooth() && !audioManager.isWiredHeadsetOn();
			boolean isCalling = this.sipCallManager.hasCalls();
			boolean isUsingProximitySensors = isCalling && this.isOnForeground && !this.isTablet() && isUsingHandset && !this.hasCallDialog;
			if (isUsingProximitySensors){
				this.wakeLockManager.acquireProximityLock();
			} else {
				this.wakeLockManager.releaseProximityLock();
			}
		}
	}

	/*
	 * Call Controller
	 */
	// Callbacks from Sip to update the ui and managing services

	// local start recording
	public void startCallRecording() {
		// Each recording control acts only on the current call and does nothing when there is
		// none.
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			voipManager.startCallRecording(currentCall.getId());
		}
	}

	// local stop recording
	public void stopCallRecording() {
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			voipManager.stopCallRecording(currentCall.getId());
		}
	}

	// local pause recording
	public void pauseCallRecording() {
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			voipManager.pauseCallRecording(currentCall.getId());
		}
	}

	// local resume recording
	public void resumeCallRecording() {
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			voipManager.resumeCallRecording(currentCall.getId());
		}
	}

	// Checking logic that gets called from the ui and services
	public void notifyRingSplash() {
		notificationManager.showRingSplashNotification();
	}

	@Override
	public boolean isCurrentCall(int callId) {
		// Compares by identity: the call found by id must be the very object SipCallManager
		// reports as current.
		Call currentCall = getCurrentCall();
		return (currentCall != null) && (getCall(callId) == currentCall);
	}

	@Override
	public boolean isCurrentlyCalling() {
		return sipCallManager.hasCalls();
	}

	@Override
	public boolean isTestCall(String number) {
		return sipCallManager.isConfiguredNumber(number);
	}

	// check if there is query which has already performed talk first action
	public boolean hasTransferTalkFirstCalls() {
		return sipCallManager.hasPendingTransfer();
	}

	@Override
	public boolean hasBackgroundCalls() {
		return sipCallManager.hasMultipleCalls();
	}

	/**
	 * @return whether XsiCallManager has a background call.
	 */
	@Override
	public boolean hasBackgroundXsiCalls() {
		return xsiCallManager.hasBackgroundCall();
	}

	public Call getBackgroundCall() {
		// With several calls, returns the first entry of SipCallManager's background list; with
		// one or none, returns null.
		if (sipCallManager.hasMultipleCalls()) {
			return (Call) sipCallManager.getBackgroundCalls().get(0);
		} else {
			return null;
		}
	}

	@Override
	public Call getCurrentCall() {
		return sipCallManager.getCurrentCall();
	}

	@Override
	public Call getCall(int id) {
		return sipCallManager.getCall(id);
	}

	@Override
	public void sendDTMF(char symbol) {
		sipCallManager.sendDtmf(symbol);
	}

	@Override
	public boolean hasNetworkConnectivity() {
		return getSipConnectionManager().hasNetwork();
	}

	// start a new call, indicating video settings
	@Override
	public void startVoIPCall(String configuration, final String number, final String token, final boolean videoMuted) {
		// Live-meeting dial: the configuration is applied with all four licenses granted, then
		// camera and audio permissions and isSipActive are checked, each failure ending in a
		// toast.
		updateConfiguration(configuration, true, true, true, true);

		if (!DeviceCapabilities.hasCameraAndAudioPermissions()) {
			String permissionHint = ctx.getString(R.string.permission_group_camera) + ", "
					+ ctx.getString(R.string.permission_group_audio);
			String errorMessage = String.format(ctx.getString(R.string.permission_error), permissionHint);
			Toaster.show(ctx, errorMessage);
			return;
		}

		if( !this.isSipActive() ){
			Toaster.show(ctx, ctx.getString(R.string.voip_over_celluar_disabled));
			return;
		}

		// Already connected: the call is placed on its own thread after the auth token and video
		// mute flag are set on the VoIP manager. Not connected: a listener is registered and
		// initSip started, and the call is placed once login completes, or a connection-lost toast
		// appears if SIP still reports no connection.
		if (isSipConnected()) {
			new Thread("VoIPLiveMeetingCallThread") {
				@Override
				public void run() {
					voipManager.setLMAuthToken(token);
					voipManager.setStartVideoCallMuted(videoMuted);
					getSipCallManager().makeCall(true, number, false, new ArrayList<String>(), false, number);
				}
			}.start();
		} else {
			sipConnectionManager.addListener(new SipConnectionListener() {

				@Override
				public void onSipQuickLoginCompleted() {
				}

				@Override
				public void onSipLoginCompleted() {
					voipManager.setLMAuthToken(token);
					voipManager.setStartVideoCallMuted(videoMuted);

					if (isSipConnected()) {
						new Thread("VoIPLiveMeetingCallThread") {
							@Override
							public void run() {
								getSipCallManager().makeCall(true, number, false, new ArrayList<String>(), false, number);
							}
						}.start();
					} else {
						Toaster.show(ctx, ctx.getString(R.string.connectionlost));
					}

				}

				@Override
				public void onSipLogoutCompleted() {
				}

				@Override
				public void onCallFunctionalityAvailable() {
				}

				@Override
				public void onCallFunctionalityUnavailable() {
				}
			});
			sipConnectionManager.initSip(configuration);
		}
	}

	@Override
	public void muteVideo(boolean videoMuted) {
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			voipManager.setVideoMuted(currentCall.getId(), videoMuted);
		}
	}

	/*
	 * Call related stuff services and activity may call invites
	 */

	private boolean isHandover;
	/**
	 * Set by addVideo and cleared when the video invite is answered or cleared; canAddVideo
	 * refuses a second request while it is set.
	 */
	private boolean isAddingVideo = false;
	/**
	 * Last voicemail count announced; zeroed by deinit and by a zero or unconfigured count.
	 */
	private int vmCount;

	public void acceptIncomingAudioCall() {
		// Accepts the tracked incoming call and forgets it. The timeout message is not removed
		// here, but when it fires declineIncomingCall finds incomingCall null and does nothing.
		Logger.debug(TAG, SUB_TAG + "acceptIncomingAudioCall() ");
		// stop vibration
		vibration.cancelVibrate();
		// accept call
		if (incomingCall != null) {
			sipCallManager.acceptIncomingCall(incomingCall.getId());
			incomingCall = null;
		}
	}

	public void acceptIncomingVideoCall() {
		Logger.debug(TAG, SUB_TAG + "acceptIncomingVideoCall() ");
		// stop vibration
		vibration.cancelVibrate();
		// accept call
		if (incomingCall != null) {
			sipCallManager.acceptIncomingVideoCall(incomingCall.getId());
			incomingCall = null;
		}
	}

	public void acceptWaitingCall(boolean accpetAsVideo, int waitingCallId) {
		// Accepts by explicit id rather than incomingCall, cancels the pending timeout and forgets
		// the incoming call.
		Logger.debug(TAG, SUB_TAG + "acceptWaitingCall() " + waitingCallId);
		// stop vibration
		vibration.cancelVibrate();
		// accept call
		sipCallManager.acceptWaitingCall(accpetAsVideo, waitingCallId);
		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);

		incomingCall = null;
	}

	public void declineIncomingCall() {
		// Also what the two-minute timeout runs. It rejects the tracked call, stops vibration and
		// the timeout, closes the call with status 1, which handleLastCallTerminated does not
		// treat as an error, and then tells every list listener the incoming call ended.
		Logger.debug(TAG, SUB_TAG + "declineIncomingCall()");
		if (incomingCall != null) {
			sipCallManager.rejectCall(incomingCall.getId());
			// stop vibration
			vibration.cancelVibrate();
			// cancel the incoming call timeout
			mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
			closeCalling(incomingCall.getId(), 1);
			incomingCall = null;
			for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
				activeCallsUpdateListener.onIncomingCallTerminated();
				activeCallsUpdateListener.updateCurrentCalls();
			}
		}
	}

	private void startAddParticipantWithCallsOnBackground(final int[] callIds) {
		// Only acts when a conference call exists: on a new thread the given calls are added to it
		// by id, and then the conference is swapped to the foreground.
		Logger.debug(TAG, SUB_TAG + "startAddParticipantWithCallsOnBackground()");

		final Call confCall = sipCallManager.getConferenceCall();
		if (confCall != null) {
			new Thread() {
				@Override
				public void run() {
					sipCallManager.addConfParticipantsById(callIds);
					sipCallManager.swapCalls(confCall);
				}
			}.start();
		}
	}

	private void startConferenceOnBackground(final String number) {
		new Thread() {
			@Override
			public void run() {
				// Builds a contact from the number's identity form and asks SipCallManager to
				// start a conference with it, passing whether UVS audio is enabled.
				Contact contact = new Contact();
				contact.setNumber(ContactUtils.toIdentity(number));

				sipCallManager.addConferenceParticipant(contact,
						isUvsAudioEnabled());
			}
		}.start();
	}

	private void startAddParticipantOnBackground(Activity act, final String number) {
		// Shows the conferencing spinner, then either starts a new conference when none exists or,
		// on a thread, records the contact on the existing conference call and adds it as a
		// participant.
		showBlockingSpinner(act, R.string.conferencing);

		final Call regularCall = sipCallManager.getConferenceCall();
		if (regularCall == null) {
			startConferenceOnBackground(number);
		} else {
			new Thread() {
				@Override
				public void run() {
					Contact contact = new Contact();
					contact.setNumber(ContactUtils.toIdentity(number));

					regularCall.addRemoteContactInfo(contact);
					sipCallManager.addConfParticipant(contact);
				}
			}.start();
		}
	}

	private void startTransferTalkFirstOnBackground(final String number) {
		Logger.debug(TAG, SUB_TAG + "startTransferTalkFirstOnBackground()");
		// Without a current call only the spinner is dismissed. Otherwise any video layout is
		// removed and a new call to the target's SIP URI is placed on a thread, linked to the
		// current call's id as a talk-first transfer.
		final Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			// If current call was with video, we remove video from view
			if (currentCall.isVideo() && callEventsListener != null) {
				callEventsListener.removeVideoLayout();
			}
			new Thread() {
				@Override
				public void run() {
					String transferNumber = ContactUtils.toSipUri(number);
					sipCallManager.makeCallWithTransfer(
							currentCall.isVideo(), transferNumber,
							currentCall.getId(), false, null, false, number);
				}
			}.start();
		}
	}

	// swap the foreground and background call
	public void swapCalls() {
		// Swaps with the first background call and does nothing when there is only one call.
		if (hasBackgroundCalls()) {
			swapCalls(getBackgroundCall());
		}
	}

	// swap the foreground and background call
	public void swapCalls(final Call backgroundCall) {
		Logger.debug(TAG, SUB_TAG + "swapCalls() ");
		// Without a current call only the spinner is dismissed; otherwise the swap runs on a named
		// thread.
		if (sipCallManager.getCurrentCall() == null) {
			dismissBlockingSpinner();
		} else {
			new Thread("swapCallThread") {
				@Override
				public void run() {
					sipCallManager.swapCalls(backgroundCall);
				}
			}.start();
		}
	}

	// swap back and front cameras
	@Override
	public void swapCamera() {
		Logger.debug(TAG, SUB_TAG + "swapCamera() ");
		Call call = sipCallManager.getCurrentCall();
		// Any exception, including one from a missing current call, is only logged.
		try {
			voipManager.swapCamera(call.getId());
		} catch (Exception e) {
			Logger.error(TAG, SUB_TAG + "Exception in swapCamera: " + e.getMessage());
		}
	}

	public void executeRemoveVideo() {
		Logger.debug(TAG, SUB_TAG + "executeRemoveVideo()");
		// Re-accepts the current call as audio only and tells the UI the video was removed;
		// mergeCalls relies on this before adding a video call to an audio conference.
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			sipCallManager.acceptCallAsAudio();
			if (callEventsListener != null) {
				callEventsListener.onVideoRemoved(currentCall);
			}
		}
	}

	/**
	 * Call started logic
	 */
	public void startCall(final int callId) {
		// Works on a new thread. It prefers SipCallManager's current call and falls back to the
		// call with callId. An accepted call gets its timer and UI refreshed and its status
		// replayed; an unaccepted outgoing call enters the ringing state; an unaccepted video call
		// is only reported as established. Any background call is rebuilt in the UI afterwards.
		Logger.debug(TAG, SUB_TAG + "startCall()");

		new Thread() {
			@Override
			public void run() {
				Call call = sipCallManager.getCurrentCall();
				if (call == null) {
					call = sipCallManager.getCall(callId);
				}

				if (call == null) {
					dismissBlockingSpinner();
				} else {
					if (call.isAccepted()) {
						updateCurrentCallInfo(call);
						if (callEventsListener != null) {
							callEventsListener.callEstablished(call,
									hasBackgroundCalls());

							// update call state status (on hold or in
							// progress)
							if (callState == CALLSTATUS_INCALL) {
								callEventsListener.onCallStatusIncall(call.isFAC(), false);
							} else if (callState == CALLSTATUS_ONHOLD) {
								notifyHoldStatus(false);
							} else if (callState == CALLSTATUS_ACCEPT_ONHOLD_COMMAND) {
								notifyHoldStatus(true);
							}
						}

						if (call.isVideo()) {
							playVideo();
						}
					} else if (call.isOutgoing()) {
						startOutgoingCall(call);
					} else if (call.isVideo() && callEventsListener != null) {
						callEventsListener.callEstablished(call,
								hasBackgroundCalls());
					}

					Call bgCall = getBackgroundCall();

					if (bgCall != null) {
						if (callEventsListener != null) {
							callEventsListener.rebuildBackgroundCalls(bgCall);
						}
					}
				}
			}

		}.start();
	}

	/**
	 * Open transfer-type dialog, if any; dismissTransferDialog closes and forgets it, including
	 * when the last call ends.
	 */
	private ButtonDialog transferDialog;
	// call type 2 is SIP, 1 is XSI; request type 1 is a new call, 2 a transfer, 3 a conference
	private ChooserMode mode = new ChooserMode();
	/**
	 * Shared status read by startCall and getCallState and written only through switchCallState.
	 */
	private int callState = CALLSTATUS_ISNT_INITIALIZED;

	@Override
	// start a new call
	public void onNumberChosen(Activity act, final String number, String labelName) {
		// An empty number only shows a hint and leaves the chooser mode unchanged. Otherwise the
		// request type stored by the last request* call decides the path, and a new call offers a
		// voice or video picker only when video is licensed.
		if (TextUtils.isEmpty(number)) {
			Toaster.show(act, act.getString(R.string.selection_text));
		} else {
			switch (mode.getRequestType()) {
			case 1:
				if (isVideoLicensed) {
					showNewCallDialog(act, number);
				} else {
					onNumberChosenNewVoiceCall(act, number);
				}
				break;
			case 2:
				boolean hasBackgroundCalls = false;
				// The background-call check comes from SipCallManager for SIP mode and from
				// xsiCallManager for XSI mode.
				if (mode.getCallType() == 2) {
					hasBackgroundCalls = hasBackgroundCalls();
				} else if (mode.getCallType() == 1) {
					hasBackgroundCalls = getXsiCallManager().hasBackgroundCall();
				}
				UcConfiguration config = getUCConfiguration();
				boolean isTalkFirstTransferAvailable = config.isTalkFirstTransferEnabled();
				boolean isBlindTransferAvailable = config.isBlindTransferEnabled();

				// Since && binds tighter than ||, this reads (background and blind) or (blind and
				// not talk-first). Traced: blind allowed with a background call, or blind without
				// talk-first, transfers directly; talk-first only, with no background call, starts
				// a talk-first transfer; both allowed with no background call shows the picker.
				if (hasBackgroundCalls && isBlindTransferAvailable
						|| (isBlindTransferAvailable && !isTalkFirstTransferAvailable)) {
					onNumberChosenTransferDirect(act, number);
				} else if (!isBlindTransferAvailable && isTalkFirstTransferAvailable) {
					if (!hasBackgroundCalls) {
						onNumberChosenTransferTalkFirst(act, number);
					} else {
						Logger.debug(TAG, "should not be here");
					}
				} else {
					showTransferTypeDialog(act, number, labelName, hasBackgroundCalls);
				}
				break;
			case 3:
				onNumberChosenConference(act, number);
				break;
			}
		}
	}

	/**
	 * Shows dialog with two choices: attended or unattended transfer.
	 *
	 * @param hasBackgroundCalls true if there is another call (for example on hold)
	 */
	private void showTransferTypeDialog(final Activity act, final String number, String labelName, boolean hasBackgroundCalls) {

		ArrayList<OptionItem> optionItemList = new ArrayList<OptionItem>();

		UcConfiguration config = getUCConfiguration();
		// Each label is formatted with labelName; if formatting throws, the plain string is used.
		boolean transferTalkFirst = config.isTalkFirstTransferEnabled();
		boolean transferUnnatended = config.isBlindTransferEnabled();

		String transferToUser = "";
		try{
			transferToUser = act.getString(R.string.transfer_to_user, labelName);
		}catch(Exception e){
			transferToUser = act.getString(R.string.transfer_to_user);
		}

		String transferCallUserFirst = "";
		try{
			transferCallUserFirst = act.getString(R.string.transfer_call_user_first, labelName);
		}catch (Exception e){
			transferCallUserFirst = act.getString(R.string.transfer_call_user_first);
		}

		if( hasBackgroundCalls){
			//with a background call only the unattended transfer is offered
			if (transferUnnatended) {
				optionItemList.add(new OptionItem(transferToUser, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
			}else{
				return;
			}
		} else {
			// Without a background call each allowed kind gets a row, the talk-first row first.
			if (transferTalkFirst) {
				optionItemList.add(new OptionItem(transferCallUserFirst, CALLOPTION_ITEM_TRANSFER_ATTENDED));
			}

			if (transferUnnatended) {
				optionItemList.add(new OptionItem(transferToUser, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
			}
		}

		final OptionsAdapter adapter = new OptionsAdapter(act, optionItemList);
		final ListView list = new ListView(act);

		list.setDivider(ContextCompat.getDrawable(act,
				R.color.CallSeparators));
		list.setDividerHeight(1);
		list.setCacheColorHint(ContextCompat.getColor(act,
				R.color.CallContentBackground));
		list.setAdapter(adapter);

		final ButtonDialog.Builder builder = new ButtonDialog.Builder(act);
		builder.setTitleById(R.string.transfer).setCustomView(list).setCancelable(true).setCanceledOnTouchOutside();
		transferDialog = builder.create();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The dialog is dismissed before the chosen transfer starts, which also clears the
				// dialog flag used by the proximity logic.
				dismissTransferDialog();

				switch (adapter.getItem(arg2).getId()) {
				case CALLOPTION_ITEM_TRANSFER_ATTENDED:
					onNumberChosenTransferTalkFirst(act, number);
					break;
				case CALLOPTION_ITEM_TRANSFER_UNATTENDED:
					onNumberChosenTransferDirect(act, number);
					break;
				}
			}
		});

		// Cancelling also goes through dismissTransferDialog, so the proximity flag and the field
		// are reset either way.
		transferDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				dismissTransferDialog();
			}
		});

		showDialogWithProximityChange(transferDialog);
	}

	private void dismissTransferDialog() {
		// The proximity flag is cleared before the dialog closes, then the field is forgotten so a
		// second call does nothing.
		if (transferDialog != null) {
			dismissDialogWithProximityChange(transferDialog);
			transferDialog = null;
		}
	}

	@Override
	public void onNumberChosenConference(Activity act, String number) {
		// SIP mode adds the number to the SIP conference; XSI mode simply dials it through
		// makeXsiCall. Each onNumberChosen handler resets the chooser mode afterwards, whatever
		// the call type.
		if (mode.getCallType() == 2) {
			startAddParticipantOnBackground(act, number);
		} else if (mode.getCallType() == 1) {
			makeXsiCall(act, number);
		}
		mode.resetModeChooser();
	}

	@Override
	public void onNumberChosenTransferDirect(Activity act, String number) {
		if (mode.getCallType() == 2) {
			startDirectTransfer(act, number);
		} else if (mode.getCallType() == 1) {
			// For XSI the number is cut down to the user part of a URI with separators stripped
			// before the XSI transfer.
			String mNumber = PhoneNumberUtils.stripSeparators(UriUtils.getUserPart(number));
			getXsiCallManager().startDirectTransfer(act, mNumber);
		}
		mode.resetModeChooser();
	}

	@Override
	public void onNumberChosenTransferTalkFirst(Activity act, String number) {
		if (mode.getCallType() == 2) {
			startTransferTalkFirstOnBackground(number);
		} else if (mode.getCallType() == 1) {
			// A talk-first transfer over XSI is a plain new XSI call to the target.
			makeXsiCall(act, number);
		}
		mode.resetModeChooser();
	}

	private void makeXsiCall(Activity act, String number) {
		// Route order: a forced mobile call first, then XSI call control with the stripped number,
		// then a mobile call when allowed, otherwise a voice call prompt. The mobile and prompt
		// paths get the original number rather than the stripped one.
		String mNumber = PhoneNumberUtils.stripSeparators(UriUtils.getUserPart(number));

		UcConfiguration config = getUCConfiguration();
		if (config.isMobileCallForced()) {
			CallHelper helper = new CallHelper(act);
			helper.makeMobileCall(number);
		} else if (getXsiCallManager().isCallControlEnabled()) {
			getXsiCallManager().startNewCall(act, mNumber);
		} else if (config.isMobileCallAllowed()) {
			CallHelper helper = new CallHelper(act);
			helper.makeMobileCall(number);
		} else {
			CallHelper helper = new CallHelper(act);
			helper.makeVoiceCallAsk(number);
		}
	}

	/**
	 * Shows dialog with two choices: make a new audio call or a video call.
	 */
	private void showNewCallDialog(final Activity act, final String number) {

		ArrayList<OptionItem> optionItemList = new ArrayList<OptionItem>();

		// Row ids 1000 for voice and 1012 for video are matched in the click listener below; the
		// video row appears only with a video license.
		optionItemList.add(new OptionItem(
				act.getString(R.string.contextmenu_voicecall), 1000));


		if( isVideoLicensed ) {
			optionItemList.add(new OptionItem(
					act.getString(R.string.contextmenu_videocall), 1012, (byte) 0));
		}

		final OptionsAdapter adapter = new OptionsAdapter(act, optionItemList);
		final ListView list = new ListView(act);

		list.setDivider(ContextCompat.getDrawable(act, R.color.CallSeparators));
		list.setDividerHeight(1);
		list.setCacheColorHint(ContextCompat.getColor(act,
				R.color.CallContentBackground));
		list.setAdapter(adapter);

		final ButtonDialog.Builder builder = new ButtonDialog.Builder(act);
		builder.setCustomView(list).setCancelable(true).setCanceledOnTouchOutside();
		final ButtonDialog dialog = builder.create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				dismissDialogWithProximityChange(dialog);
				switch (adapter.getItem(arg2).getId()) {
				case 1000:
					onNumberChosenNewVoiceCall(act, number);
					break;
				case 1012:
					onNumberChosenNewVideoCall(act, number);
					break;
				}

			}
		});

		dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dismissDialogWithProximityChange(dialogInterface);
			}
		});

		showDialogWithProximityChange( dialog );
	}

	public void showDialogWithProximityChange( Dialog dialog ){
		// Marks a call dialog as open, which releases the proximity lock, before the dialog is
		// shown.
		handleProximityWithUI(true);
		dialog.show();

	}

	public void dismissDialogWithProximityChange( DialogInterface dialog ){
		// Clears the dialog flag and recomputes proximity before the dialog closes.
		this.handleProximityWithUI(false);
		dialog.dismiss();
	}

	@Override
	// start a new audio call
	public void onNumberChosenNewVoiceCall(Activity act, String number) {
		// Only SIP mode dials, and only when there is no background call; XSI mode does nothing
		// but still resets the chooser.
		if (mode.getCallType() == 2) {
			if (!hasBackgroundCalls()) {

				CallHelper helper = new CallHelper(act);
				helper.makeVoiceCall(number);
			}
		} else if (mode.getCallType() == 1) {
			// NOT SUPPORTED YET
		}
		mode.resetModeChooser();
	}

	@Override
	// start a new video call
	public void onNumberChosenNewVideoCall(Activity act, String number) {
		// Same rules as the voice variant; the XSI branch only logs.
		if (mode.getCallType() == 2) {
			if (!hasBackgroundCalls()) {
				CallHelper helper = new CallHelper(act);
				helper.makeVideoCall(number);
			}
		} else if (mode.getCallType() == 1) {
			// NOT SUPPORTED YET
			Logger.debug(TAG, "New Video Call is not supported for XSI call");
		}
		mode.resetModeChooser();
	}

	/**
	 * Outgoing call started management
	 */
	private void startOutgoingCall(Call call) {
		Logger.debug(TAG, SUB_TAG + "startOutgoingCall() " + call.getId());

		// Video calls get audio tuned for video first; then the state becomes calling and the UI
		// is notified with true, where onCallRinging passes false.
		if (call.isVideo()) {
			audioController.tuneAudioForVideoCall();
		}

		// update call state
		switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
		if (callEventsListener != null) {
			callEventsListener.onCallStatusCallingOrRinging(true, call);
		}
	}

	// call status
	public int getCallState() {
		return callState;
	}

	// set new call state
	private void switchCallState(int newCallState) {
		Logger.debug(TAG, SUB_TAG + "switchCallState() callstatus=" + newCallState);
		callState = newCallState;
	}

	// call notifyHoldStatus
	private void notifyHoldStatus(boolean isOnHoldRequested) {
		if (callEventsListener != null) {
			callEventsListener.onCallStatusHold(isOnHoldRequested);
		}
	}

	public boolean isTransferEnabled() {
		return isTransferEnabled;
	}

	public boolean isConferenceEnabled() {
		return isConferenceEnabled;
	}

	public boolean isCircuitSwitchEnabled() {
		return isCircuitSwitchEnabled;
	}

	// call security enabled getter
	public boolean hasCallSecurity() {
		return hasCallSecurity;
	}

	public void updateCallSecurity(boolean hasCallSecurity) {
		// Tablets ignore updates, so hasCallSecurity keeps its default false there.
		if (!isTablet()) {
			this.hasCallSecurity = hasCallSecurity;
		}
	}

	public void requestNewSipCall() {
		// Each request method stores the call type, the request type and, for SIP transfer and
		// conference, the call id, and then asks the host for a number; the answer comes back
		// through onNumberChosen.
		mode.setModeChooser(2, 1);
		callCallbacks.requestNumber(1);
	}

	public void requestSipTransfer(int callId) {
		mode.setModeChooser(2, 2, callId);
		callCallbacks.requestNumber(2);
	}

	public void requestSipConference(int callId) {
		mode.setModeChooser(2, 3, callId);
		callCallbacks.requestNumber(3);
	}

	public void requestXsiTransfer() {
		mode.setModeChooser(1, 2);
		callCallbacks.requestNumber(2);
	}

	public void requestXsiConference() {
		mode.setModeChooser(1, 3);
		callCallbacks.requestNumber(3);
	}

	public void onNewCallPushNotification() {
		callCallbacks.onNewCallPushNotification();
	}

	public void checkVoiceMail() {
		// Works on a new thread. Voicemail is polled over XSI only when push notifications are on
		// or audio calling is off, voicemail is enabled, and cached call settings report voice
		// messaging. The parsed count then goes through notifyVoiceMailMessageCountChanged; XSI
		// errors are logged.
		new Thread() {
			@Override
			public void run() {
				if (getUCConfiguration().isPushNotificationEnabled() || !isAudioEnabled()) {
					if (getUCConfiguration().isVoiceMailEnabled()
							&& callSettingsData != null
							&& callSettingsData.hasVoiceMessaging()) {
						try {
							HashMap<String, String> vmMessagesBundle = getXsiRequestManager().getUserInfo();
							// update vm count
							VoiceMailPushNotification pn = new VoiceMailPushNotification();
							pn.parse(vmMessagesBundle);
							notifyVoiceMailMessageCountChanged(pn.getMessageCount());
						} catch (XsiException e) {
							Logger.logException(TAG, "Error while fetching VMs via XSI", e);
						}
					}
				}
			}
		}.start();
	}

	@Override
	public boolean isBluetoothDeviceAvailable() {
		return audioController.isBluetoothDeviceAvailable();
	}

	@Override
	public boolean isWaitingForAudioRouteChange() {
		return audioController.isWaitingForAudioRouteChange();
	}

	@Override
	public boolean isAudioThroughBluetooth() {
		return audioController.isAudioThroughBluetooth();
	}

	@Override
	public boolean getSpeakerOn() {
		return audioController.getSpeakerOn();
	}

	@Override
	public void audioThroughSpeaker() {
		Logger.debug(TAG, SUB_TAG + "audioThroughSpeaker()");
		audioController.audioThroughSpeaker();
	}

	@Override
	public void audioThroughHandset() {
		Logger.debug(TAG, SUB_TAG + "audioThroughHandset()");
		audioController.audioThroughHandset();
	}

	@Override
	public void audioThroughBluetooth() {
		Logger.debug(TAG, SUB_TAG + "audioThroughBluetooth()");
		audioController.audioThroughBluetooth();
	}

	public void switchSpeakerphone(boolean newStateOn) {
		Logger.debug(TAG, SUB_TAG + "switchSpeakerphone()");

		// On models where the handset is disabled, a request to turn the speaker off shows a toast
		// and becomes a request to turn it on.
		if (!newStateOn && audioController.isHandsetDisabledModel()) {
			Toaster.show(ctx, ctx.getString(R.string.feature_not_supported));
			newStateOn = true;
		}

		audioController.switchSpeakerphone(newStateOn);
	}

	@Override
	public void onSpeakerPhoneSwitched(boolean newStateOn) {
		// Callback from AudioController; proximity is recomputed first because the speaker state
		// is one of its conditions.
		Logger.debug(TAG, "[proximity] CallController::onSpeakerPhoneSwitched::handleProximity()");
		this.handleProximity();
		if (callEventsListener != null) {
			callEventsListener.onSpeakerPhoneSwitched(newStateOn);
			callEventsListener.updateAudioSourceUI();
		}
	}

	public boolean handleVolumeUpDownButtons() {
		// Returns true, meaning the key event is consumed, while an incoming call is ringing, and
		// silences the ringtone and vibration; otherwise the press is left for normal volume
		// handling.
		boolean eatEvent = false;

		if (sipCallManager.hasIncomingCall()) {
			stopRingtone();
			vibration.cancelVibrate();
			eatEvent = true;
		}

		return eatEvent;
	}

	// Tabs related stuff
	public void showDialpadTab() {
		// Each tab command is passed to every registered active-calls listener.
		for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
			listener.showDialpadTab();
		}
	}

	public void hideDialpadTab() {
		for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
			listener.hideDialpadTab();
		}
	}

	public void showChatTab() {
		for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
			listener.showChatTab();
		}
	}

	// call items sorting
	private static class SortByCallID implements Serializable,
			Comparator<CallListItem> {
		@Override
		public int compare(CallListItem lhs, CallListItem rhs) {
			// Integer.compareTo gives ascending call ids.
			return Integer.valueOf(lhs.getCallId()).compareTo(Integer.valueOf(rhs.getCallId()));
		}

	}

	// list of the current calls sorted by id
	public ArrayList<CallListItem> getCurrentCalls() {
		// Returns an empty list when there is no current call. Otherwise every call in the map
		// becomes an item named by the host's room name, or by the call's display name when that
		// is empty, and the list is sorted by ascending call id.
		ArrayList<CallListItem> callItems = new ArrayList<CallListItem>();
		if (sipCallManager.getCurrentCall() != null) {
			Map<Integer, Call> callsMap = sipCallManager.getCallsMap();
			Iterator<Map.Entry<Integer, Call>> iterator = callsMap.entrySet()
					.iterator();

			while (iterator.hasNext()) {
				Map.Entry<Integer, Call> item = (Map.Entry<Integer, Call>) iterator
						.next();
				Call call = (Call) item.getValue();

				String displayName = getRoomCallName(call);

				if (TextUtils.isEmpty(displayName)) {
					displayName = call.getDisplayName();
				}

				CallListItem listItem = new CallListItem(call.getId());
				listItem.setNameAndNumber(displayName, call.getDisplayNumber());
				callItems.add(listItem);
			}

			Collections.sort(callItems, new SortByCallID());
		}
		return callItems;

	}

	@Override
	public ArrayList<Call> getAllCalls() {
		return sipCallManager.getCallsList();
	}

	private void handleLastCallTerminated(int status) {
		// Teardown after the final call: the timer stops, the state becomes ended, a busy tone
		// plays only for status 2, listeners are told, dialogs and spinner are dismissed, the
		// in-call service stops, the host hears there is no call, and audio, vibration and the
		// wake lock are released last.
		Logger.debug(TAG, SUB_TAG + "handleLastCallTerminated() type=" + status);
		if ( callEventsListener != null) {
			callEventsListener.dismissCallDialogs();
		}
		// stop call timer
		cancelCallTimer();
		switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);

		boolean errorOccured = status == 2;

		if (errorOccured) {
			// The tone player is created if missing, so the busy tone can always be played.
			if (callTonePlayer == null) {
				callTonePlayer = new CallTonePlayer(ctx);
			}
			callTonePlayer.playBusyTone();
		}

		if (callEventsListener != null) {
			callEventsListener.onLastCallTerminated(errorOccured);
		}

		dismissTransferDialog();
		notifyUpdateCurrentCalls();
		dismissBlockingSpinner();
		if (communicationEventsListener != null) {
			communicationEventsListener.onCallEnded();
		}
		getAppNotificationManager().stopIncallService();
		notifyNoCall();

		releaseResources();

	}

	private void releaseResources(){
		// Also resets the dialog flag, so the next call starts with the proximity lock allowed.
		hasCallDialog = false;
		this.audioController.release();
		this.vibration.cancelVibrate();
		this.wakeLockManager.releaseWakeLock();
	}

	private void handleCallTerminated(final int callId) {
		// Picks one of three outcomes for the remaining call. With no current call, the video
		// layout and spinner are cleared. A current call in state 4 is announced to new-call
		// handling after waiting-call listeners are told. Any other call gets its UI, timer, hold
		// state and in-call notification rebuilt.
		if (callEventsListener != null) {
			callEventsListener.dismissCallDialogs();
		}

		Call newCurrentCall = getCurrentCall();
		if (newCurrentCall == null) {
			if (callEventsListener != null) {
				callEventsListener.removeVideoLayout();
			}
			dismissBlockingSpinner();
		} else if (newCurrentCall.getState() == 4) {
			// notify list item
			for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
				listener.onWaitingCallTerminated();
			}
			if (callEventsListener != null) {
				callEventsListener.removeVideoLayout();
			}
			onNewIncomingCall(newCurrentCall);
		} else {
			// If the ended call was the other leg of this call's talk-first transfer, this call
			// goes back to being a normal call.
			if (newCurrentCall.isTransferTalkFirst() && newCurrentCall.getTransferTalkFirstId() == callId) {
				newCurrentCall.transformToNormalCall();
			}
			if (callEventsListener != null) {
				callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
				callEventsListener.updateMuteUIControls(newCurrentCall.isMuted());
				callEventsListener.refreshCallFunctions();
				callEventsListener.updateVideoLayout(newCurrentCall);
			}
			if (newCurrentCall.isVideo()) {
				playVideo();
			}
			updateCurrentCallInfo(newCurrentCall);
			
			// The call's own hold flag decides the state here: held gives state 3 and hold status
			// false, otherwise in-call.
			if (newCurrentCall.isOnHold()) {
				switchCallState(CALLSTATUS_ONHOLD);
				notifyHoldStatus(false);
			} else {
				switchCallState(CALLSTATUS_INCALL);
			}
			if (callEventsListener != null) {
				callEventsListener.updateCallHoldAndVideoButtons(newCurrentCall);
			}
			if (communicationEventsListener != null) {
				communicationEventsListener.onCallEnded();
			}
			notificationManager.startIncallService(newCurrentCall);
		}
	}

	// calls request endcall
	private void closeCalling(int callId, int status) {
		// Callers pass 1 from declineIncomingCall, 3 for incoming calls never accepted or
		// completed elsewhere, 2 for rejected calls and 0 otherwise; only the last-call path reads
		// the status. The call's video session entry and any pending merge are dropped first.
		Logger.debug(TAG, SUB_TAG + "closeCalling() callId= " + callId
				+ " type=" + status);

		videoSessions.remove(callId);
		isWaitingForMerge = false;

		if (sipCallManager.hasCalls()) {
			handleCallTerminated(callId);

		} else {
			handleLastCallTerminated(status);
		}
	}

	private void updateCurrentCallInfo(Call call) {
		// Null calls are ignored. The timer is started or resynced only once the call has a start
		// time, then the mute state, call UI and call functions are refreshed.
		if (call != null) {
			Logger.debug(TAG, SUB_TAG + "updateCurrentCallInfo() callId= "
					+ call.getId() + " isConference=" + call.isConference());

			// initialize and start the call clock
			if (call.getStartTime() != null) {
				initCallTimer(call);
			}

			if (callEventsListener != null) {
				callEventsListener.updateMuteUIControls(call.isMuted());
				callEventsListener.updateCallsUI(call, false);
				callEventsListener.refreshCallFunctions();
			}
		}
	}

	// check if the add video is possible
	public boolean canAddVideo() {
		// Blocked while a handover or video upgrade is pending. Plain video is ruled out for an
		// outgoing UVS conference or an outgoing call to the user's own meeting room, but UVS
		// video allows it anyway, since the test groups as (video and not (conference or own
		// room)) or UVS video.
		String myRoomNumber = getMyRoomInfoData().getRoomNumber();
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			return false;
		}

		boolean isPendingVideoRequest = isHandover || isAddingVideo;
		boolean isUVSConference = currentCall.isOutgoing() && currentCall.isConference() && isUvsAudioEnabled();
		boolean isOwnMyRoomCall = currentCall.isOutgoing() && currentCall.getOriginalDialedNumber().equals(myRoomNumber);

		boolean isVideoAvailable = false;
		if ( isVideoEnabled() && !(isUVSConference || isOwnMyRoomCall) || isUvsVideoEnabled() ){
			isVideoAvailable = true;
		}

		// Test calls also need the configuration switch for adding and removing video.
		if( currentCall.isTestCall() ) {
			return  isVideoAvailable && !isPendingVideoRequest && isTestCallsAddRemoveVideoEnabled;
		}

		return isVideoAvailable && !isPendingVideoRequest;
	}

	public boolean isAddingVideo() {
		return isAddingVideo;
	}

	// End the call
	@Override
	public void endCall() {
		// The state becomes ended before the termination request, then the UI is told the end was
		// requested.
		Logger.debug(TAG, SUB_TAG + "endCall()");
		switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);
		sipCallManager.terminateCurrentCall();

		if (callEventsListener != null) {
			callEventsListener.onCallStatusEndRequested();
		}
	}

	// end the call by id
	@Override
	public void endCall(int callId) {
		Logger.debug(TAG, SUB_TAG + "endCall() " + callId);
		Call currentCall = sipCallManager.getCurrentCall();
		// The current call goes through endCall so its state and UI update; any other call is
		// terminated directly without touching callState.
		if (currentCall != null && (currentCall.getId() == callId)) {
			endCall();
		} else {
			sipCallManager.terminateCall(callId);
		}
	}

	// toggle call from Hold
	public void toggleHold() {
		Logger.debug(TAG, SUB_TAG + "toggleHold()");
		sipCallManager.toggleHold();
	}

	// indicate a video upgrate
	public void addVideo() {
		Logger.debug(TAG, SUB_TAG + "addVideo()");
		// Marks a pending upgrade, which canAddVideo checks, until onVideoInviteAnswered or
		// onClearVideoInvite clears it.
		isAddingVideo = true;
		sipCallManager.upgradeCurrentCallToVideo();
		notifyUpdateCurrentCalls();
	}

	public Call getConfCall() {
		return sipCallManager.getConferenceCall();
	}

	/*
	 * Internal video and audio configuration and management methods
	 */
	// keeps the spinner while a conference is still pending, otherwise hides it
	private Handler callOperationSpinnerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message checks whether a conference is still pending on the current call: if
			// so, it checks again 10,000 ms later, otherwise the spinner is hidden. A spinner
			// shown at 0 s with a pending conference is checked at 30 s, 40 s, 50 s and so on
			// until that changes.
			Logger.debug(TAG, "callOperationSpinnerHandler Message arrived.");
			Call confCall = getConfCall();
			Call currentCall = getCurrentCall();
			if (confCall != null && currentCall != null && currentCall.isPendingConference()) {
				CallController.this.callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 10000);
			} else {
				hideBlockingSpinner();
			}
		}
	};

	private void dismissBlockingSpinner() {
		// Sends the check at once rather than hiding outright, so a pending conference keeps the
		// spinner up.
		callOperationSpinnerHandler.sendEmptyMessage(0);
	}

	public void showBlockingSpinner(Activity act, int messageResourceId) {
		SpinnerHelper.show(act, messageResourceId);
		// The delayed check hides the spinner after 30,000 ms unless a conference is still
		// pending, even if no result event arrives.
		callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 30000);
	}

	public void hideBlockingSpinner() {
		Logger.debug(TAG, "dismissCallOperationSpinner()");
		// Removes every queued check, so a hidden spinner is not evaluated again later.
		callOperationSpinnerHandler.removeMessages(0);
		SpinnerHelper.hide();
	}

	public void startDirectTransfer(Activity act, final String targetNumber) {
		// Shows the transferring spinner, then on a new thread converts the number to a SIP URI
		// and starts the blind transfer; onTransferFailed dismisses the spinner on failure.
		showBlockingSpinner(act, R.string.transferring);
		new Thread() {
			@Override
			public void run() {
				String number = ContactUtils.toSipUri(targetNumber);
				Logger.debug(TAG, SUB_TAG
						+ "startDirectTransfer() to " + number);
				sipCallManager.transferCall(number);
			}
		}.start();
	}

	public void startTransferToBackgroundCall(Activity act) {
		Logger.debug(TAG, SUB_TAG + "startTransferToBackgroundCall()");
		// Transfers the current call to the background call on a new thread behind the
		// transferring spinner.
		showBlockingSpinner(act, R.string.transferring);
		new Thread() {
			@Override
			public void run() {
				sipCallManager.startTransfer();
			}
		}.start();
	}

	public void finalizeTransferTalkFirst(Activity act) {
		Logger.debug(TAG, SUB_TAG + "finalizeTransferTalkFirst()");
		// Completes a talk-first transfer set up by startTransferTalkFirstOnBackground.
		showBlockingSpinner(act, R.string.transferring);

		new Thread() {
			@Override
			public void run() {
				sipCallManager.completeTransfer();
			}
		}.start();
	}

	public void mergeCalls(Activity act) {
		Logger.debug(TAG, SUB_TAG + "mergeCalls()");
		// With an existing conference the current call's contact is added to it. A video call
		// joining an audio conference first has its video removed, and the merge resumes in
		// onVideoInviteAnswered; other calls are added straight away. Without a conference,
		// background calls are combined into a new one only when conferencing is enabled.
		showBlockingSpinner(act, R.string.dialing);

		final Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			new Thread() {
				@Override
				public void run() {
					Call conferenceCall = sipCallManager.getConferenceCall();
					// if there is a conference call add current call as
					// participant
					if (conferenceCall != null
							&& sipCallManager.hasConference()) {
						Contact remoteContactInfo = currentCall.getCallContactInfo();
						conferenceCall.addRemoteContactInfo(remoteContactInfo);
						if (currentCall.isVideo()
								&& !conferenceCall.isVideo()) {
							isWaitingForMerge = true;
							executeRemoveVideo();
						} else {
							isWaitingForMerge = false;
							startAddParticipantWithCallsOnBackground(new int[] { currentCall.getId() });
						}
					}
					// if there is no conference call then create one
					else if (isConferenceEnabled) {
						sipCallManager.addBackgroundCallsToConference(isUvsAudioEnabled());
					}
				}
			}.start();
		}
	}

	@Override
	public void executeMute() {
		Logger.debug(TAG, SUB_TAG + "executeMute()");
		// Toggles mute on the current call and reports its resulting mute state to the UI; without
		// a current call it only dismisses the spinner.
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else {
			if (currentCall.isMuted()) {
				sipCallManager.unmuteCurrentCall();
			} else {
				sipCallManager.muteCurrentCall();
			}
			if (callEventsListener != null) {
				callEventsListener.updateMuteUIControls(currentCall.isMuted());
			}
			notifyUpdateCurrentCalls();
		}
	}

	/**
	 * This method and the ones down to refreshChatInfoForCall forward straight to the host app's
	 * callbacks.
	 */
	public Bitmap getCallNotificationDisplayImage(Call call ){
		return callCallbacks.getCallNotificationDisplayImage(call);
	}

	public void notifyInCall(){
		callCallbacks.notifyInCall();
	}

	public void notifyNoCall(){
		callCallbacks.notifyNoCall();
	}

	public ConferenceData getConferenceData(String myRoomNumber, String id, String password ){
		return callCallbacks.getConferenceData(myRoomNumber, id, password);
	}

	public String getRoomCallName( Call call ){
		return callCallbacks.getRoomCallName(call);
	}

	public int getMessageCount(){
		return callCallbacks.getMessageCount();
	}

	public ConferenceData getMyRoomInfoData(){
		return callCallbacks.getMyRoomInfoData();
	}

	public void onForceLogout(){
		callCallbacks.onForceLogout();
	}

	public void onPNForceLogout(){
		callCallbacks.onPNForceLogout();
	}

	private void refreshChatInfoForCall( Call call ){
		callCallbacks.refreshChatInfoForCall(call);
	}

	public void acceptVideoUpgrade() {
		// Starts video for the current call and tells the communication listener the calls
		// changed.
		playVideo();
		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}
	}

	// start the video call
	private void playVideo() {
		Logger.debug(TAG, SUB_TAG + "playVideo()");
		// Acts only when a current call exists: it then tunes audio for video and tells the UI
		// video started.
		Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall == null) {
			dismissBlockingSpinner();
		} else if (sipCallManager.hasCalls()) {
			audioController.tuneAudioForVideoCall();
			if (callEventsListener != null) {
				callEventsListener.videoStarted();
			}
		}
	}

	// help the call intend
	private void sendCallIntent(int callId) {
		callIntentHelper.sendCallIntent(callId);
	}

	/*
	 * Handle media (Tone, Vibrator)
	 */
	private CallTonePlayer callTonePlayer;

	private AudioManager audioManager;

	@Override
	public void onNewIncomingCall(Call call) {
		// Audio focus, Bluetooth and headset handling are prepared first. The call is then tracked
		// for accept and decline, and a 120,000 ms timeout is queued, after which
		// VideoActivityHandler declines it. Any tone is stopped, the wake lock is taken and the
		// call intent is sent.
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onNewIncomingCall() " + call.getId());

		prepareAudioControllerForCall();

		incomingCall = call;
		switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
		// set timeout handler
		mHandler.sendEmptyMessageDelayed(
				VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT, 120000);

		if (callTonePlayer != null) {
			callTonePlayer.stopTone(-1);
		}

		handleWakeLock();
		sendCallIntent(call.getId());
	}

	public void stopRingtone() {
		// Under ringtoneLock, a playing ringtone switches the speaker back off (except on
		// handset-disabled models), is stopped and released, and Bluetooth is told it ended. Tones
		// from callTonePlayer are stopped whether or not the ringtone was playing.
		Logger.debug(TAG, "[videocall] stopRingtone");

		ringtoneLock.lock();
		try {
			if (isRingtonePlaying()) {
				try {
					Logger.debug(TAG, SUB_TAG + "[ringtone] "
							+ "stopRingtone() speaker state " + getSpeakerOn()
							+ " set to false");

					if (!audioController.isHandsetDisabledModel()) {
						switchSpeakerphone(false);
					}

					ringtoneMediaPlayer.stop();
					ringtoneMediaPlayer.release();
					ringtoneMediaPlayer = null;
				} catch (Exception ex) {
					// Should not be permitted to cause harm to call
					// controller functions
					Logger.logException(TAG, "Exception in ringtone stop - should not cause harm", ex);
				}

				audioController.notifyBluetoothRingtoneStopped();
			}

			if (callTonePlayer != null) {
				callTonePlayer.stopTone(3);
				callTonePlayer.stopTone(2);
				callTonePlayer.stopTone(0);
			}
		} catch (Exception e){
			Logger.logException(TAG, "stopRingtone - unexpected Exception", e);
		} finally {
			ringtoneLock.unlock();
		}
	}

	private boolean isRingtonePlaying() {
		// Treats a player that throws, for example from an illegal state, as not playing rather
		// than passing the exception on.
		try {
			return ringtoneMediaPlayer != null
					&& ringtoneMediaPlayer.isPlaying();
		} catch (Exception ex) {
			Logger.logException(TAG, "Exception when checking ringtone state isPlaying()", ex);
			return false;
		}
	}

	public void startRingtoneAndVibration() {
		// Skipped entirely during a native call or an XSI call. Under ringtoneLock it prepares
		// Bluetooth and waits 500 ms, then plays the call-waiting tone with vibration if a call is
		// on hold; otherwise, for a ringing incoming call not already playing, it picks the output
		// from the current route and ringer mode.
		if (!isNativeCallInProgress() && !xsiCallManager.hasCall()) {
			ringtoneLock.lock();
			try {

				this.audioController.initBluetooth();
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {
					// ignored
				}
				Logger.debug(TAG, "[bluetoothDevice] startRingtone");
				if (sipCallManager.hasOnHoldCall()) {
					if (callTonePlayer == null) {
						callTonePlayer = new CallTonePlayer(ctx);
					}
					callTonePlayer.playWaitingTone();
					vibration.initVibration();
				} else {
					if (sipCallManager.hasIncomingCall() && !isRingtonePlaying()) {
						ringtoneMediaPlayer = CallTonePlayer.getRingToneTypePhone(ctx);
						int ringerMode = audioManager.getRingerMode();
						boolean isBluetoothAudioAvailable = isAudioThroughBluetooth()
								|| isWaitingForAudioRouteChange();
						boolean isRingerToneNormal = ringerMode == AudioManager.RINGER_MODE_NORMAL;

						// Three cases: with Bluetooth audio the ringtone plays on the voice-call
						// stream in communication mode; with a normal ringer it plays on the ring
						// stream with the speaker on; in silent or vibrate mode the player is
						// released and only vibration runs. Vibration starts in all three cases.
						if (isBluetoothAudioAvailable) {
							audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							try {
								ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
								ringtoneMediaPlayer.prepare();
								ringtoneMediaPlayer.start();
							} catch (Exception ex) {
								Logger.logException(TAG, "Cannot play ringtone", ex);
							}
						}
						else if (isRingerToneNormal) {
							Logger.debug(TAG, "[bluetoothDevice] startRingtone play STREAM_RING");
							audioController.notifyBluetoothRingtoneStarted();
							try {
								ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
								ringtoneMediaPlayer.prepare();
								Logger.debug(TAG, SUB_TAG + "[ringtone] startRingtoneAndVibration() speaker state " + getSpeakerOn() + " set to true");

								switchSpeakerphone(true);ringtoneMediaPlayer.start();
							} catch (Exception ex) {
								Logger.logException(TAG, "Cannot play ringtone", ex);
							}
						}
						else if (ringtoneMediaPlayer != null) {
							ringtoneMediaPlayer.release();
							ringtoneMediaPlayer = null;
						}
						vibration.initVibration();
					}
				}
			} catch (Exception e) {
				// intentional catchall block - should not harm call controller
				// logic
				// functions
				Logger.logException(TAG, "startRingtoneAndVibration:: unexpected exception", e);
			} finally {
				ringtoneLock.unlock();
			}
		}
	}

	public void startRingBack() {
		// Ringback reuses callTonePlayer, creating it on first use.
		if (callTonePlayer == null) {
			callTonePlayer = new CallTonePlayer(ctx);
		}
		callTonePlayer.playOutgoingTone();
	}

	public void stopRingBack() {
		if (callTonePlayer == null) {
			callTonePlayer = new CallTonePlayer(ctx);
		}

		callTonePlayer.stopTone(2);
	}

	@Override
	public void onNewOutgoingCall(Call call) {
		// Same audio preparation as an incoming call but with no timeout; on handset-disabled
		// models the speaker is turned on at once.
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onNewOutgoingCall() " + call.getId());

		prepareAudioControllerForCall();

		if (callTonePlayer != null) {
			callTonePlayer.stopTone(-1);
		}

		handleWakeLock();
		sendCallIntent(call.getId());

		if (audioController.isHandsetDisabledModel()) {
			this.switchSpeakerphone(true);
		}
	}

	private void prepareAudioControllerForCall() {
		// Runs at the start of every incoming or outgoing call: it attaches a new
		// BluetoothUiListener, requests audio focus and registers the headset plug receiver.
		audioController.initBluetooth();
		//create ui listener:
		audioController.setBluetoothListener(new BluetoothUiListener());
		audioController.requestAudioFocus();
		audioController.registerHeadsetPlugReceiver();
	}

	@Override
	public void onCallEstablished(Call call) {
		// Ignored while a native phone call is in progress. Otherwise the state becomes in-call
		// and proximity is recomputed; the in-call status is shown only for accepted or
		// handed-over calls, with the second flag false during a handover. Video starts and the UI
		// is told the call is established only once the call is accepted or has early media.
		if( !isNativeCallInProgress() ) {
			Logger.debug(TAG, SUB_TAG + "[SipEvent] onCallEstablished() " + call.getId());
			switchCallState(CALLSTATUS_INCALL);

			Logger.debug(TAG, "[proximity] CallController::onCallEstablished::handleProximity()");
			this.handleProximity();

			if (callEventsListener != null && call.isAcceptedOrHandover()) {
				callEventsListener.onCallStatusIncall(call.isFAC(), !isHandover);
			}

			refreshChatInfoForCall(call);
			updateCurrentCallInfo(call);

			if (call.isVideo()) {
				if (call.isAcceptedOrEarlyMedia()) {
					playVideo();
				}
			}

			if (callEventsListener != null) {
				if (call.isAcceptedOrEarlyMedia()) {
					callEventsListener.callEstablished(call, hasBackgroundCalls());
				}
			}

			if (communicationEventsListener != null) {
				communicationEventsListener.onCallsUpdated();
			}
			notificationManager.startIncallService(call);
			notifyUpdateCurrentCalls();
		}
	}

	// video invite is answered
	@Override
	public void onVideoInviteAnswered(Call call, boolean accepted) {
		// Clears the pending-add flag either way. An accepted invite rebuilds call functions for
		// tablet or phone, starts video and refreshes listeners; a declined one drops the video
		// session entry and the accept dialog.
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onVideoInviteAnswered() " + call.getId() + " " + accepted);
		isAddingVideo = false;
		if (callEventsListener != null) {
			callEventsListener.updateVideoLayout(call);
		}
		if (accepted) {
			if (isTablet()) {
				CallFunctionManager.getInstance().updateTabletFunctions(call, hasBackgroundCalls());
			} else {
				CallFunctionManager.getInstance().updateVideoFunctions(call, hasBackgroundCalls());
			}
			playVideo();
			if (callEventsListener != null) {
				callEventsListener.refreshCallFunctions();
				callEventsListener.updateAudioSourceUI();
			}
			if (communicationEventsListener != null) {
				communicationEventsListener.onCallsUpdated();
			}
		} else {
			videoSessions.remove(call.getId());
			if (callEventsListener != null) {
				callEventsListener.removeVideoAcceptDialog();
			}
		}

		notifyUpdateCurrentCalls();

		// a merge waiting for the video removal goes on now
		if (!accepted && isWaitingForMerge) {
			isWaitingForMerge = false;

			Call currentCall = sipCallManager.getCurrentCall();
			Call conferenceCall = sipCallManager.getConferenceCall();

			// The merge continues only if a distinct conference call still exists alongside the
			// current call.
			if (conferenceCall != null && currentCall != null
					&& (conferenceCall.getId() != currentCall.getId())) {
				startAddParticipantWithCallsOnBackground(new int[] { currentCall.getId() });
			}
		}
	}

	@Override
	public void onCallTerminated(boolean rejected, Call call) {
		// List listeners are first notified by the call's state: 2 reaches incoming-call
		// listeners, 4 waiting-call listeners. Then the close status is chosen: calls completed
		// elsewhere or incoming calls never accepted close with 3, rejected calls with 2, and the
		// rest with 0 and a toast.
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onCallTerminated() " + call.getId() + " isRejected: " + rejected);
		if (call.getState() == 2) {
			for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
				listener.onIncomingCallTerminated();
			}
		} else if (call.getState() == 4) {
			for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
				listener.onWaitingCallTerminated();
			}
			vibration.cancelVibrate();
		}

		dismissBlockingSpinner();
		boolean isCompletedElsewhere = call.isCompletedElsewhere();
		boolean isDeclined = !call.isOutgoing() && !call.isAccepted();
		boolean isConferenceCallEnded = call.isPendingConference()
				|| call.isPendingParticipant();
		if (isCompletedElsewhere) {
			for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
				listener.onWaitingCallTerminated();
				listener.onIncomingCallTerminated();
			}
			vibration.cancelVibrate();
		}

		// When there is incoming call which is not accepted
		if (isCompletedElsewhere || isDeclined) {
			// cancel the incoming call timeout
			mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
			closeCalling(call.getId(), 3);
		} else if (rejected) {
			closeCalling(call.getId(), 2);
		} else {
			// no toast for calls pending in a conference
			if (!isConferenceCallEnded && showCallTerminatedToast) {
				Toaster.show(ctx, ctx.getString(R.string.call_terminated));
			}

			closeCalling(call.getId(), 0);
		}
		// The wake lock is re-evaluated after closing, so it is released once no calls remain.
		notifyUpdateCurrentCalls();
		handleWakeLock();
	}

	@Override
	public void onEarlyMediaReceived(Call call) {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onEarlyMediaReceived() " + call.getId());
		// Early media for a call that is not current is ignored.
		if (getCurrentCall() == call && callEventsListener != null) {
			callEventsListener.onCallStatusEarlyMedia(call);
		}
	}

	@Override
	public void onCallUpdated(Call call) {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onCallUpdated() " + call.getId());
		// Proximity is recomputed after each update because the call set or audio route may have
		// changed.
		if (callEventsListener != null) {
			callEventsListener.updateCallHoldAndVideoButtons(call);
		}
		Logger.debug(TAG, "[proximity] CallController::onCallUpdated::handleProximity()");
		this.handleProximity();
	}

	/**
	 * Keyed by call id; this class only removes entries, when a call closes, its video invite is
	 * declined or it downgrades to audio.
	 */
	private SparseArray<Call> videoSessions = new SparseArray<Call>();

	@Override
	public void onExecuteCurrentCallHold() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallHold()");
		// Local hold stores state 3 and reports hold with false; onRemoteHold stores 4 and reports
		// true.
		switchCallState(CALLSTATUS_ONHOLD);
		notifyHoldStatus(false);
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onExecuteCurrentCallResume() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallResume()");
		// Local and remote resume both return to state 2 and show the resume status.
		switchCallState(CALLSTATUS_INCALL);

		if (callEventsListener != null) {
			callEventsListener.onCallStatusResume();
		}
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onCallRinging() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onCallRinging()");
		switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);

		Call call = getCurrentCall();
		if (callEventsListener != null && call != null) {
			callEventsListener.onCallStatusCallingOrRinging(false, call);
		}
	}

	// show dialog to accept the video upgrade
	@Override
	public void askForVideoUpgrade(Call call,
                                   VideoUpgradeListener videoUpgradeListener) {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] askForVideoUpgrade() " + call.getId());
		if (callEventsListener != null) {
			callEventsListener.createVideoAcceptDialog(call, videoUpgradeListener);
		}
	}

	@Override
	public void onDowngradedToAudio() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onDowngradedToAudio()");
		videoSessions.remove(getCurrentCall().getId());
		if (callEventsListener != null) {
			callEventsListener.downgradedToAudio();
		}
	}

	@Override
	public void onRemoteHold() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onRemoteHold()");
		switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
		notifyHoldStatus(true);
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onRemoteResume() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onRemoteResume()");
		switchCallState(CALLSTATUS_INCALL);
		if (callEventsListener != null) {
			callEventsListener.onCallStatusResume();
		}
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onCallInfoGathered(Call call) {
		// Once call details are known, chat data, the call UI (flagged as background or not), the
		// in-call notification and every list listener are refreshed.
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onCallInfoGathered() " + call.getId());

		refreshChatInfoForCall(call);

		if (getCurrentCall() != null) {
			if (communicationEventsListener != null) {
				communicationEventsListener.onCallsUpdated();
			}
		}

		if (callEventsListener != null) {
			callEventsListener.updateCallsUI(call, sipCallManager.isBackgroundCall(call.getId()));
		}
		notificationManager.startIncallService(call);

		for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
			listener.onCallInfoUpdated(call);
			listener.updateCurrentCalls();
		}
	}

	@Override
	public void onAcceptWaitingCallSuccess(Call backgroundCall,
			Call foregroundCall) {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallSuccess() "
				+ "backgroundCall: " + backgroundCall.getId()
				+ " foregroundCall: " + foregroundCall.getId());
		// Both calls are passed to the UI so it can redraw which one is in the background.
		if (callEventsListener != null) {
			callEventsListener.updateBackgroundView(backgroundCall,
					foregroundCall);
		}
		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}
	}

	@Override
	public void onAcceptWaitingCallFailed() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallFailed()");
	}

	// mobile call ended
	@Override
	public void onMobileCallEnded() {
		// Audio routing is handed back to AudioController after a native call ends.
		audioController.onMobileCallEnded();
	}

	@Override
	public void onCallAdded(Call backgroundCall, Call foregroundCall) {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onCallAdded() " + "backgroundCall: " + backgroundCall.getId()
				+ " foregroundCall: " + foregroundCall.getId());
		// The call intent is sent for the new foreground call.
		sendCallIntent(foregroundCall.getId());
		if (callEventsListener != null) {
			callEventsListener.updateBackgroundView(backgroundCall, foregroundCall);
			callEventsListener.updateCallsUI(foregroundCall, false);
		}

		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}
	}

	@Override
	public void onSwapFailed() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onSwapFailed()");
	}

	@Override
	public void onSwapSuccess(Call backgroundCall, Call foregroundCall) {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onSwapSuccess() " + "backgroundCall: " + backgroundCall.getId()
				+ " foregroundCall: " + foregroundCall.getId());

		// The new foreground call becomes the timed and notified call; its remote-hold flag picks
		// between state 4 with hold status true and state 2 with the resume status.
		updateCurrentCallInfo(foregroundCall);

		notificationManager.startIncallService(foregroundCall );
		if (foregroundCall.isRemoteHold()) {
			switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
			notifyHoldStatus(true);
		} else {
			switchCallState(CALLSTATUS_INCALL);
			if (callEventsListener != null) {
				callEventsListener.onCallStatusResume();
			}
		}

		if (callEventsListener != null) {
			// The background view is rebuilt only if that call still exists in SipCallManager.
			if (getCall(backgroundCall.getId()) != null) {
				callEventsListener.rebuildBackgroundCalls(backgroundCall);
				callEventsListener.updateVideoLayout(foregroundCall);
			}
		}

		if (communicationEventsListener != null) {
			communicationEventsListener.onCallsUpdated();
		}

		notifyUpdateCurrentCalls();
	}

	@Override
	public void onTransferFailed() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onTransferFailed()");
		// The spinner from a transfer request is dismissed and a generic failure toast shown.
		dismissBlockingSpinner();
		Toaster.show(ctx, ctx.getString(R.string.operation_failed));
	}

	@Override
	public void onVideoCallChangeDebugText(String text) {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onVideoCallChangeDebugText() " + text);

		// Debug text reaches the UI only when call quality info is on in preferences;
		// handleLogging turns that off when the host disables logs.
		if (isCallQualityInfoEnabled() && callEventsListener != null) {
			callEventsListener.updateDebugText(text);
		}
	}

	@Override
	public void onCreateConferenceSuccess() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onConferenceCreateSuccess()");
		// Rebuilds the call screen around the new conference call: dialogs, background list, video
		// layout, timer and hold state, then dismisses the spinner and refreshes listeners and the
		// in-call notification.
		Call call = getCurrentCall();
		if (call == null) {
			dismissBlockingSpinner();
		} else {
			if (callEventsListener != null) {
				callEventsListener.dismissCallDialogs();
				callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
				callEventsListener.updateVideoLayout(call);
			}
			if (call.isVideo()) {
				playVideo();
			}

			refreshChatInfoForCall(call);
			updateCurrentCallInfo(call);
			if (call.isRemoteHold()) {
				switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
				notifyHoldStatus(true);
			} else {
				switchCallState(CALLSTATUS_INCALL);
				if (callEventsListener != null) {
					callEventsListener.onCallStatusResume();
				}
			}

			dismissBlockingSpinner();

			if (communicationEventsListener != null) {
				communicationEventsListener.onCallsUpdated();
			}

			notifyUpdateCurrentCalls();
			if (callEventsListener != null) {
				callEventsListener.updateCallHoldAndVideoButtons(call);
			}
			notificationManager.startIncallService(call);
		}
	}

	@Override
	public void onCreateConferenceFailed() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onCreateConferenceFailed()");
		// The toast and spinner dismissal run whether or not a call is current.
		Toaster.show(ctx, ctx.getString(R.string.cannot_connect_to_conference_bridge));
		dismissBlockingSpinner();
	}

	@Override
	public void onAddConferenceParticipantSuccess() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantSuccess()");
		dismissBlockingSpinner();
		notifyUpdateCurrentCalls();
	}

	@Override
	public void onAddConferenceParticipantFailed() {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantFailed()");
		Toaster.show(ctx, ctx.getString(R.string.cannot_add_participant_to_the_conference));
		dismissBlockingSpinner();
	}

	@Override
	public void onCallQualityChanged(int callQuality) {
		Logger.debug(TAG, SUB_TAG + "[SipEvent] onCallQualityChanged() level:" + callQuality);
		// Without a current call the quality level is dropped and only the spinner is dismissed.
		Call call = sipCallManager.getCurrentCall();
		if (call == null) {
			dismissBlockingSpinner();
		} else {
			if (callEventsListener != null) {
				callEventsListener.updateCallQuality(callQuality, call.isVideo());
			}
		}
	}

	@Override
	public void onClearVideoInvite() {
		isAddingVideo = false;
	}

	@Override
	public void onStartHandover() {
		// While set, canAddVideo refuses video and onCallEstablished passes false as its second
		// in-call flag; the handover tone plays until onHandoverCompleted stops it.
		isHandover = true;
		if (callTonePlayer == null) {
			callTonePlayer = new CallTonePlayer(ctx);
		}
		callTonePlayer.playHandoverTone();
		if (callEventsListener != null) {
			callEventsListener.onCallStatusHandover();
		}
	}

	@Override
	public void onHandoverCompleted() {
		isHandover = false;
		if (callTonePlayer != null) {
			callTonePlayer.stopTone(4);
		}
	}

	public boolean isDefaultOrientationLandscape() {
		// Infers the device's natural orientation: at rotation 0 or 2 the current orientation is
		// the natural one, at 1 or 3 it is swapped. A device in landscape at rotation 0 gives
		// true; a device in landscape at rotation 1 gives false.
		Configuration config = ctx.getResources().getConfiguration();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		boolean isDefaultOrientationLandscape = ((rotation == 0 || rotation == 2) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
				((rotation == 1 || rotation == 3) && config.orientation == Configuration.ORIENTATION_PORTRAIT);
		return isDefaultOrientationLandscape;
	}

	public boolean isInHandover() {
		return isHandover;
	}

	@Override
	public boolean hasUCConfiguration() {
		return config != null;
	}

	@Override
	public void setMediaListener(VideoViewsAspectRatioListener mediaListener) {
		sipCallManager.setVideoListener(mediaListener);
	}

	@Override
	public ICallRequestMode getChooserMode(){
		// Returns a new ChooserMode built from the current one, so callers never hold the field
		// itself.
		return new ChooserMode(mode);
	}

	public boolean isOldLoginProcedure(){
		return callCallbacks.isOldLoginProcedure();
	}

	public boolean hasFunctionChat() {
		return callCallbacks.hasFunctionChat();
	}

	public String getCallPushToken(){
		return callCallbacks.getCallPushToken();
	}

	public String getBusinessPhoneNumber(){
		return callCallbacks.getBusinessPhoneNumber();
	}

	public boolean hasXSIRequestManager(){
		return xsiRequestManager != null;
	}

	public boolean areAllHTTPCertificatesAllowed(){
		return callCallbacks.areAllHTTPCertificatesAllowed();
	}

	public boolean toShowNumberOnLogin(){
		return callCallbacks.toShowNumberOnLogin();
	}

	public void clearRestoreInfo() {
		callCallbacks.clearRestoreInfo();
	}

	public void storeRestoreInfo(String capabilitiesXml) {
		// Passes the cached call settings, which are null until getCallSettingsData has succeeded.
		callCallbacks.storeRestoreInfo(capabilitiesXml, getCachedCallSettingsData());
	}

	public String getApplicationName(){
		return callCallbacks.getApplicationName();
	}

	public String getScaIncomingLinePort(){
		return callCallbacks.getScaIncomingLinePort();
	}

	public String getScaOutgoingLinePort(){
		return callCallbacks.getScaOutgoingLinePort();
	}

	public String getOwnLinePort(){
		return callCallbacks.getOwnLinePort();
	}

	public String getShortNameOrder(){
		return callCallbacks.getShortNameOrder();
	}

	public String getNameDisplayOrder(){
		return callCallbacks.getNameDisplayOrder();
	}

	public boolean isUsingTokenForXsiAuthentication(){
		return callCallbacks.isUsingTokenForXsiAuthentication();
	}

	public void displayProfileImage( String name, String number, ImageView imageView ){
		callCallbacks.displayProfileImage(name, number, imageView);
	}

	public void displayImage( String name, String number, ImageView imageView ){
		callCallbacks.displayImage(name, number, imageView);
	}

	public void onVideoStarted(){
		// Forwarded only when a UI listener is attached.
		if (callEventsListener != null) {
			callEventsListener.onVideoStarted();
		}
	}

	public void onVideoStopped(){
		if (callEventsListener != null) {
			callEventsListener.onVideoStopped();
		}
	}

	// handles the incoming call timeout
	final class VideoActivityHandler extends Handler {

		/**
		 * Queued by onNewIncomingCall with a 120,000 ms delay and removed when a waiting call is
		 * accepted, the call is declined, answered via Bluetooth, or terminated as declined or
		 * completed elsewhere, and on deinit.
		 */
		static final int MSG_INCOMINGCALL_TIMEOUT = 9;

		@Override
		public final void handleMessage(Message msg) {
			Logger.info(TAG, SUB_TAG + "Message arrived: " + msg);
			// Runs on the Looper of the thread that created the controller; the timeout declines
			// whatever call is still tracked as incoming.
			switch (msg.what) {
			case MSG_INCOMINGCALL_TIMEOUT: {
				declineIncomingCall();
				break;
			}
			}
		}
	}

	private ColorProvider colorProvider;
	public ColorProvider getColorProvider() {
		// Builds a default provider on first use unless the host set one through setColorProvider.
		if( this.colorProvider == null) {
			colorProvider = new ColorProvider();
		}
		return colorProvider;
	}

	@Override
	public void setColorProvider( ColorProvider provider ) {
		this.colorProvider = provider;
	}

	/**
	 * Maps headset events onto call actions: a short press answers a ringing call through the list
	 * listeners or ends the current one, and a long press declines it or toggles hold. Button
	 * handlers log and swallow any exception.
	 */
	private class BluetoothUiListener implements BluetoothButtonListener{
		@Override
		public void onBluetoothCallButtonPressed() {
			try {
				if (incomingCall != null) {
					// Answering is left to the list listeners, so the auto-decline timeout is
					// cancelled here first.
					mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);

					for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
						activeCallsUpdateListener.onAnswerCallViaBluetooth();
					}
				} else {
					endCall();
				}
			} catch (Exception ex) {
				// intentional catchall block - should not harm call controller
				// logic functions
				Logger.logException(TAG, SUB_TAG + "BT", ex);
			}
		}

		@Override
		public void onBluetoothCallButtonLongPressed() {
			try {
				if (incomingCall != null) {
					for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
						activeCallsUpdateListener.onDeclineCallViaBluetooth();
					}
				} else {
					toggleHold();
				}
			} catch (Exception ex) {
				// intentional catchall block - should not harm call controller
				// logic functions
				Logger.logException(TAG, SUB_TAG + "BT", ex);
			}
		}

		@Override
		public void onBluetoothHeadsetConnected() {
			if (callEventsListener != null) {
				callEventsListener.updateAudioSourceUI();
			}
		}

		@Override
		public void onBluetoothHeadsetDisconnected() {
			Call currentCall = getCurrentCall();

			if (currentCall != null) {
				// After a Bluetooth headset drops, video calls and handset-disabled models fall
				// back to the speaker unless a wired headset is plugged in.
				if (currentCall.isVideo() || audioController.isHandsetDisabledModel()) {
					if (!audioManager.isWiredHeadsetOn()) {
						switchSpeakerphone(true);
					}
				}
			}
			if (callEventsListener != null) {
				callEventsListener.updateAudioSourceUI();
			}
		}

		@Override
		public void onAudioStateChanged(int state) {
			if (callEventsListener != null) {
				callEventsListener.updateAudioSourceUI();
			}
		}
	}
}
