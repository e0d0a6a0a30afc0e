/*
 * Keeps the app's settings in the default shared preferences, plus a password that lives only in a
 * static field for the life of the process. Most methods are a setter and getter over one key, and
 * several getters fall back to a fixed default, to the UC configuration or to the single login
 * profile when nothing is stored. A restore group saves a session: storeRestoreInfo writes login
 * values through StorageCipher under the username and two private files named after it,
 * restoreSession copies them back into the live keys, and clearRestoreInfo blanks them and deletes
 * the files. The file readers and storeCallSettings find the files through the stored
 * restore_user, so they see nothing until storeRestoreInfo has run. Static methods use the context
 * the constructor passes to init, so an instance must be built before any of them is called.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.invite.ServerProfile;
import com.belrito.android.common.login2.LoginMenuProvider;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.crypto.StorageCipher;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.belrito.common.application.ClientCommonApplication;
import com.belrito.xmpp.android.util.MessageRetention;

public class PreferenceStore extends BasePreferences {

    private static final String logTag = PreferenceStore.class.getName();

    /**
     * Filled by setPassword and restoreSession and never written to preferences, so it is null
     * after a process restart until restoreSession runs.
     */
    private static String cachedPassword;

    /**
     * Clearing sets the flag to false; isAnywhereReminderEnabled reads true until this has been
     * called once.
     */
    public static void resetAnywhereReminder() {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("anywhere_reminder", false).apply();
    }

    public static boolean isAnywhereReminderEnabled() {
	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("anywhere_reminder", true);
    }

    /**
     * The welcome flag defaults to true, so the dialog shows until this stores false.
     */
    public static void resetWelcomeDialog() {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("one_time_welcome_dialog", false)
	        .apply();
    }

    public static void setOneTimeConfirmationDialog(boolean value) {
	PreferenceManager.getDefaultSharedPreferences(context).edit()
	        .putBoolean("one_time_confirmation_dialog", value).apply();
    }

    public static boolean shouldShowWelcomeDialog() {
	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("one_time_welcome_dialog", true);
    }

    public static boolean shouldShowConfirmationDialog() {
	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("one_time_confirmation_dialog",
	        true);
    }

    public static void setRememberPassword(boolean rememberPass) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("remember_password", rememberPass)
	        .apply();
    }

    public static void setLoggedIn(boolean loggedIn) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_logged_in", loggedIn).apply();
    }

    public static boolean isRememberPasswordEnabled() {
	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_password", false);
    }

    public static boolean isLoggedIn() {
	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_logged_in", false);
    }

    /**
     * This user also prefixes the last dialed number key, so changing it switches which number
     * getLastDialedNumber returns.
     */
    public static void setLastLoggedInUser(String lastLoggedInUser) {
	PreferenceManager.getDefaultSharedPreferences(context).edit()
	        .putString("last_logged_in_user", lastLoggedInUser).apply();
    }

    public static void setLastSsoIdpName(String idpName) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_sso_idp_name", idpName).apply();
    }

    public static String getLastSsoIdpName() {
	return PreferenceManager.getDefaultSharedPreferences(context).getString("last_sso_idp_name", "");
    }

    public static String getLastLoggedInUser() {
	return PreferenceManager.getDefaultSharedPreferences(context).getString("last_logged_in_user", "");
    }

    /**
     * Memory only; the value is gone when the process ends.
     */
    public static void setPassword(String mPassword) {
	cachedPassword = mPassword;
    }

    public static String getPassword() {
	return cachedPassword;
    }

    public static void setLastDialedNumber(String phoneNumber) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString(buildLastDialedNumberKey(), phoneNumber)
	        .apply();
    }

    public static String getLastDialedNumber() {
	return PreferenceManager.getDefaultSharedPreferences(context).getString(buildLastDialedNumberKey(), "");
    }

    /**
     * For user "alice" the key is "alice_last_dialed_number"; with no user stored it is
     * "_last_dialed_number".
     */
    private static String buildLastDialedNumberKey() {
	return getLastLoggedInUser() + "_last_dialed_number";
    }

    public static void setXsiUrl(String xsiURL) {
	Logger.debug(logTag, "setXsiURL " + xsiURL);
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xsi_url", xsiURL).apply();
    }

    public static String getXsiUrl() {
	final String url = PreferenceManager.getDefaultSharedPreferences(context).getString("xsi_url", "");
	Logger.debug(logTag, "getXsiUrl " + url);
	return url;
    }

    public static String getXsiDomain() {
	// Falls back to AppConfig.defaultContactDomain when no domain has been stored.
	return PreferenceManager.getDefaultSharedPreferences(context).getString("xsi_domain", AppConfig.defaultContactDomain);
    }

    public static void setXsiDomain(final String domain) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xsi_domain", domain).apply();
    }

    public static void setXsiActionsPath(String xsiActionsPath) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xsi_actions_path", xsiActionsPath)
	        .apply();
    }

    private static String getStoredXsiActionsPath() {
	return PreferenceManager.getDefaultSharedPreferences(context).getString("xsi_actions_path", "");
    }

    public static String getConfigUri() {

	String uri = getXsiUrl();

	// With a single login option the first menu item's login URL wins over any stored XSI URL; the
	// cast requires that item to be a ServerProfile.
	if (LoginMenuProvider.isSingleLoginOption()) {
	    uri = ((ServerProfile) LoginMenuProvider.getLoginMenuItems().get(0)).getLoginUrl();
	} else {
	    if (TextUtils.isEmpty(uri)) {
		uri = "";
	    }
	}

	return uri;

    }

    /**
     * The stored path wins; only when it is empty and there is a single login option does the
     * profile's XSI path fill in, otherwise the result is "".
     */
    public static String getXsiActionsPath() {
	String path = getStoredXsiActionsPath();

	if (TextUtils.isEmpty(path)) {
	    if (LoginMenuProvider.isSingleLoginOption()) { // Single login option provided
		path = ((ServerProfile) LoginMenuProvider.getLoginMenuItems().get(0)).getXsiPath();
	    } else {
		path = "";
	    }
	}

	return path;
    }

    public static boolean isRestoreInfoAvailable() {
	Logger.debug("RESTORE", "checking restoreInfo");
	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	// All three values must be non-empty; the action path, token type and feature code are not
	// checked.
	return !TextUtils.isEmpty(sharedPreferences.getString("restore_url", ""))
	        && !TextUtils.isEmpty(sharedPreferences.getString("restore_user", ""))
	        && !TextUtils.isEmpty(sharedPreferences.getString("restore_pass", ""));
    }

    public static void storeRestoreInfo(String xml, CallSettingsData selImpNum) {
	Logger.debug("RESTORE", "storing restoreInfo");
	// This username names both restore files and is passed to every cipher call, so restoring
	// needs the same name.
	String username = CallController.getInstance().getCurrentUsername();
	SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
	// Uses getConfigUri, so with a single login option the profile URL is saved rather than the
	// stored xsi_url.
	edit.putString("restore_url", StorageCipher.encrypt(context, username, getConfigUri()));
	// Unlike getXsiActionsPath, only the stored path is saved, with no profile fallback.
	edit.putString("restore_action_path", StorageCipher.encrypt(context, username, getStoredXsiActionsPath()));
	// Saved as is, since restoring reads it first to name the files and pass to the decrypt calls.
	edit.putString("restore_user", username);
	edit.putString("restore_pass",
	        StorageCipher.encryptSecure(context, username, CallController.getInstance().getCurrentPassword()));
	edit.putInt("restore_token_type", CallController.getInstance().getTokenType());
        edit.putBoolean("restore_remeber_pass", isRememberPasswordEnabled());

        // Storing the Access Feature Codes
        final String kpnRetrieveFac = CallController.getInstance().getFacPNRetrieve();

        // Written only when non-empty; otherwise any earlier key_restore_pn_fac value stays as it
        // was.
        if (!TextUtils.isEmpty(kpnRetrieveFac)) {
            edit.putString("key_restore_pn_fac", StorageCipher.encrypt(context, username, kpnRetrieveFac));
        }

	// apply updates the in-memory preferences at once, so storeCallSettings below already reads
	// the new restore_user.
	edit.apply();
	xml = StorageCipher.encryptSecure(context, username, xml);
	FileOutputStream fos = null;
	try {
            // For "alice" the file is "aliceconfig.xml"; MODE_PRIVATE replaces any earlier
            // content.
            fos = context.openFileOutput(username + "config.xml", Context.MODE_PRIVATE);
            fos.write(xml.getBytes("utf-8"));

        } catch (final Exception e) {
            // A failed write is only logged; the method still goes on to store the call settings.
            Logger.error(logTag, "", e);
        } finally {
	    if (fos != null) {
		try {
		    fos.close();
		} catch (final Exception ex) {
		    Logger.error(logTag, "Cannot close config file input stream", ex);
                }
            }
        }

        storeCallSettings(selImpNum);
    }

    public static void storeCallSettings(CallSettingsData selImpNum) {
	// Keyed by the stored restore user, not the current one; with none stored nothing is written.
	String username = PreferenceManager.getDefaultSharedPreferences(context).getString("restore_user", "");
	try {
	    if (!TextUtils.isEmpty(username)) {

		// For "alice" this writes "alicecallsettings.data", replacing an earlier file.
		FileOutputStream out = context.openFileOutput(username + "callsettings.data", Context.MODE_PRIVATE);
		try {
		    StorageCipher.writeEncrypted(context, username, selImpNum, out);
		    out.flush();
		} finally {
		    out.close();
		}
            }
        } catch (Exception e) {
            // Open, write and close failures are all logged and swallowed, leaving the caller no
            // signal.
            Logger.error(logTag, "", e);
        }
    }

    /**
     * Returns true only when the stored URL deciphers to a valid server URL and a non-empty
     * password is recovered.
     */
    public static boolean restoreSession() {
	boolean res = false;
	Logger.debug("RESTORE", "restoring restoreInfo");
	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	String username = sharedPreferences.getString("restore_user", "");
	// With nothing stored the username and ciphered URL are both "", and the method returns false
	// without touching anything.
	String url = StorageCipher.decrypt(username, sharedPreferences.getString("restore_url", ""));
	if (XsiClient.isValidServerUrl(url)) {
	    res = true;
	    // URL, user and action path overwrite the live keys before the password is checked, so
	    // they stay changed even when the method returns false.
	    setXsiUrl(url);
	    setLastLoggedInUser(username);
	    setXsiActionsPath(StorageCipher.decrypt(username, sharedPreferences.getString("restore_action_path", "")));
	    String pass = null;
	    try {
		// The secure format is tried first; an exception or an empty result falls back to plain
		// decrypt.
		pass = StorageCipher.decryptSecure(context, username, sharedPreferences.getString("restore_pass", ""));
            } catch (Exception e) {
                // falls back to the other format below
            }
            if (TextUtils.isEmpty(pass)) {
		pass = StorageCipher.decrypt(username, sharedPreferences.getString("restore_pass", ""));
            }
            // Set even when empty, replacing any password already cached.
            cachedPassword = pass;
	    // Copies the saved token type to last_token_type; -1 when none was saved, which makes
	    // hasLastTokenType false.
	    setLastTokenType(sharedPreferences.getInt("restore_token_type", -1));

	    // A valid URL without a password still fails the restore.
	    if (TextUtils.isEmpty(pass)) {
		res = false;
            }
        }
        return res;
    }

    /**
     * Returns the deciphered config XML, or null when the file is missing or reading or
     * deciphering fails.
     */
    public static String getStoredUcConfig() {
	Logger.debug("RESTORE", "getStoredUCConfig");
	String username = PreferenceManager.getDefaultSharedPreferences(context).getString("restore_user", "");
	String res = null;
	FileInputStream fis = null;
	try {
	    fis = context.openFileInput(username + "config.xml");
            // Reads the file in 16384-byte chunks and joins them before deciphering.
            byte[] buffer = new byte[16384];
            int charsRead;

	    StringBuilder sb = new StringBuilder();
	    while ((charsRead = fis.read(buffer)) != -1) {
		sb.append(new String(buffer, 0, charsRead, "utf-8"));
            }
            // Closed here on success; on failure the catch block closes it instead.
            fis.close();
            res = StorageCipher.decryptSecure(context, username, sb.toString());
        } catch (final Exception e) {
            Logger.error(logTag, "", e);
            if (fis != null) {
		try {
		    fis.close();
		} catch (Exception e2) {
		    Logger.error(logTag, "Cannot close FileInputStream", e2);
                }
            }
        }
        return res;
    }

    /**
     * Returns null when the file is missing, unreadable or holds no CallSettingsData, since the
     * failed cast is caught too.
     */
    public static CallSettingsData getStoredCallSettings() {
	Logger.debug("RESTORE", "getStoredUCConfig");
	String username = PreferenceManager.getDefaultSharedPreferences(context).getString("restore_user", "");
	CallSettingsData res = null;
	try {
	    FileInputStream ois = context.openFileInput(username + "callsettings.data");
	    try {
		res = (CallSettingsData) StorageCipher.readEncrypted(context, username, ois);
	    } finally {
		ois.close();
	    }

        } catch (final Exception e) {
            Logger.error(logTag, "", e);
        }
        return res;
    }

    /**
     * Read before blanking, because the user name is needed to delete the files.
     */
    public static void clearRestoreInfo() {
	Logger.debug("RESTORE", "clearing restoreInfo");
	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	String username = sharedPreferences.getString("restore_user", "");
	SharedPreferences.Editor edit = sharedPreferences.edit();
	// Keys are set to empty or default values rather than removed, which is enough to make
	// isRestoreInfoAvailable false.
	edit.putString("restore_url", "");
	edit.putString("restore_action_path", "");
	edit.putString("restore_user", "");
	edit.putString("restore_pass", "");
	edit.putString("key_restore_pn_fac", "");
	edit.putInt("restore_token_type", -1);
	edit.putBoolean("restore_remeber_pass", false);
	edit.apply();

	// deleteFile returns false when the file is absent; this is only logged.
	boolean deleted = context.deleteFile(username + "config.xml");
	Logger.debug(logTag, "Config file deleted: " + deleted);

	deleted = context.deleteFile(username + "callsettings.data");
	Logger.debug(logTag, "Callsettings file deleted: " + deleted);
    }

    public static void setPushUmsRegistrationId(String registrationId) {
	PreferenceManager.getDefaultSharedPreferences(context).edit()
	        .putString("push_ums_registration_id", registrationId).apply();
    }

    public static String getPushUmsRegistrationId() {
	// Defaults to null, not "", when no registration id is stored.
	return PreferenceManager.getDefaultSharedPreferences(context).getString("push_ums_registration_id", null);
    }

    public static void setPushUmsToken(String pushUmsToken) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("push_ums_token", pushUmsToken).apply();
    }

    public static String getPushUmsToken() {
	return PreferenceManager.getDefaultSharedPreferences(context).getString("push_ums_token", null);
    }

    public static void setPushUmsMessageTimestamp(long timestamp) {
	// Keyed by the current username, so each user keeps a separate timestamp.
	PreferenceManager.getDefaultSharedPreferences(context).edit()
	        .putLong(CallController.getInstance().getCurrentUsername() + "_push_ums_message_timestamp", timestamp)
	        .apply();
    }

    /**
     * Returns the later of the stored timestamp and the retention limit: with limit 1000 and
     * stored 800 the result is 1000, with stored 1200 it is 1200; unset gives the limit.
     */
    public static long getPushUmsMessageTimestamp() {
	final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	final long minTimestamp = MessageRetention.getOldestTimestamp(
	        ClientCommonApplication.getInstance().getUcConfiguration().getMessageRetentionPeriod());

	final long storedTimestamp = sharedPreferences.getLong(CallController.getInstance().getCurrentUsername()
	        + "_push_ums_message_timestamp", minTimestamp);

	return (minTimestamp > storedTimestamp) ? minTimestamp : storedTimestamp;
    }

    public static void setAccepted() {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isaccepted", true).apply();
    }

    public static boolean isAccepted() {
	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isaccepted", false);
    }

    public static void setOwnLinePort(String value) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("own_line_port", value).apply();
    }

    public static String getOwnLinePort() {
	return PreferenceManager.getDefaultSharedPreferences(context).getString("own_line_port", "");
    }

    public static void setScaIncomingLinePort(String value) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sca_incoming_line_port", value)
	        .apply();
    }

    public static String getScaIncomingLinePort() {
	return PreferenceManager.getDefaultSharedPreferences(context).getString("sca_incoming_line_port", "");
    }

    public static void setScaOutgoingLinePort(String value) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sca_outgoing_line_port", value)
	        .apply();
    }

    public static String getScaOutgoingLinePort() {
	return PreferenceManager.getDefaultSharedPreferences(context).getString("sca_outgoing_line_port", "");
    }

    public static void setShortName(String value) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("short_name", value).apply();
    }

    public static String getShortName() {
	// An empty stored value falls back to the UC configuration's default short name order.
	String preferenceValue = PreferenceManager.getDefaultSharedPreferences(context).getString("short_name", "");
	if (TextUtils.isEmpty(preferenceValue)) {
	    preferenceValue = CallController.getInstance().getUCConfiguration().getDefaultShortNameOrder();
	}
	return preferenceValue;
    }

    public static void setDisplayNameOrder(String value) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("display_name_order", value).apply();
    }

    public static String getDisplayNameOrder() {
	// An empty stored value falls back to the UC configuration's default name display order.
	String preferenceValue = PreferenceManager.getDefaultSharedPreferences(context).getString("display_name_order",
	        "");
	if (TextUtils.isEmpty(preferenceValue)) {
	    preferenceValue = CallController.getInstance().getUCConfiguration().getDefaultNameDisplayOrder();
	}
	return preferenceValue;
    }

    public static void setSortNameOrder(String value) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sort_name_order", value).apply();
    }

    public static String getSortNameOrder() {
	// An empty stored value falls back to the UC configuration's sort order.
	String preferenceValue = PreferenceManager.getDefaultSharedPreferences(context).getString("sort_name_order", "");
	if (TextUtils.isEmpty(preferenceValue)) {
	    preferenceValue = CallController.getInstance().getUCConfiguration().getSortOrder();
	}
	return preferenceValue;
    }

    public static void setLastTokenType(int tokenType) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_token_type", tokenType).apply();
    }

    /**
     * -1 is the value meaning no token type, used by getLastTokenType's default and by
     * clearRestoreInfo.
     */
    public static boolean hasLastTokenType() {
	return getLastTokenType() != -1;
    }

    public static int getLastTokenType() {
	return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_token_type", -1);
    }

    public static void setLastTokenExpiration(long value) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_token_expiration", value).apply();
    }

    public static long getLastTokenExpiration() {
	// -1 when no expiration has been stored.
	return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_token_expiration", -1);
    }

    public static void setConfigHelpUrl(String url) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("config_help_url", url).apply();
    }

    public static String getConfigHelpUrl() {
	final String url = PreferenceManager.getDefaultSharedPreferences(context).getString("config_help_url", "");
	// An empty stored URL gives AppConfig's tablet or phone help link; a stored base X gives X +
	// "/android" on a phone and X + "/android/tablet" on a tablet.
	return TextUtils.isEmpty(url) ? (CallController.getInstance().isTablet() ? AppConfig.helpLinkTablet : AppConfig.helpLink)
	        : CallController.getInstance().isTablet() ? url + "/android/" + "tablet" : url + "/android";
    }

    public static void setOneTimeEmergencyDialogShown() {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("one_time_emergency_dialog", true)
	        .apply();
    }

    public static boolean isOneTimeEmergencyDialogShown() {
	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("one_time_emergency_dialog", false);
    }

    /**
     * The call controller's instance: the preference classes' context, plain string values kept
     * for the VoIP engine, the demo-mode flag and the last selected main tab.
     */
    public PreferenceStore(Context context) {
	// Hands the context to init; every static method here depends on it having been called.
	init(context);
    }

    /**
     * Writes any key as a plain string with no cipher, unlike the restore values.
     */
    public void putString(String key, String value) {
	PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
	return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public String getLastSelectedTab() {
	// "" when no tab has been selected yet.
	return getString("last_selected_tab", "");
    }

    public static boolean isDemoMode() {
	// Only read here; the flag defaults to false when never set.
	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("demo_mode", false);
    }
}
