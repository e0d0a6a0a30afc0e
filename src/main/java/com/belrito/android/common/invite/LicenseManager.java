package com.belrito.android.common.invite;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.device.DeviceCapabilities;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.welmelin.android.common.helpers.ActivityHelper;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Class that represents the user's license.
 */
public class LicenseManager {
    /**
     * Created lazily by the first getInstance call.
     */
    private static LicenseManager instance;

    private static final String TAG = Logger.getTag(LicenseManager.class);

    /**
     * Holds every license flag. It is changed in place by setClientLicense and applyCallSettings.
     */
    private LicenseState licenseState;

    /**
     * Instantiate a new Client License.
     *
     */
    private LicenseManager() {
        Logger.debug(TAG, "LicenseManager()#");
        this.licenseState = new LicenseState();
    }

    /**
     * Instantiate a new {@link LicenseManager} instance, if it doesn't already exist.
     *
     * @return a LicenseManager object
     */
    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }

        return instance;
    }

    private void setCallCenterLicense(final String callCenterLicense) {
        // Only the three known editions are kept, compared ignoring case. Any other value,
        // including null, stores an empty string, so hasLicenseString then returns false.
        if ("Call Center - Basic".equalsIgnoreCase(callCenterLicense)
                || "Call Center - Standard".equalsIgnoreCase(callCenterLicense)
                || "Call Center - Premium".equalsIgnoreCase(callCenterLicense)) {

            licenseState.setCallCenterLicense(callCenterLicense);
        } else {
            licenseState.setCallCenterLicense("");
        }
    }

    /**
     * Set the user license.
     *
     * @param userLicense the user's license string
     */
    public final void setClientLicense(final String userLicense) {
        // An audio license gives audio only. A video license gives both audio and video. Anything
        // else, including null, clears both.
        if ("broadtouch business communicator mobile - audio".equalsIgnoreCase(userLicense)) {
            licenseState.setAudioLicensed(true);
            licenseState.setVideoLicensed(false);
        } else if ("broadtouch business communicator mobile - video".equalsIgnoreCase(userLicense)) {
            licenseState.setAudioLicensed(true);
            licenseState.setVideoLicensed(true);
        } else {
            licenseState.setAudioLicensed(false);
            licenseState.setVideoLicensed(false);
        }
    }

    private void setCollaborateLicense(final String uvsLicense) {
        // Same rule for Collaborate: audio alone, or audio plus video. Null or unknown clears
        // both.
        if ("Collaborate-Audio".equalsIgnoreCase(uvsLicense)) {
            licenseState.setCollaborateAudio(true);
            licenseState.setCollaborateVideo(false);
        } else if ("Collaborate-Video".equalsIgnoreCase(uvsLicense)) {
            licenseState.setCollaborateAudio(true);
            licenseState.setCollaborateVideo(true);
        } else {
            licenseState.setCollaborateAudio(false);
            licenseState.setCollaborateVideo(false);
        }

    }

    /**
     * Indicate that the current user has a Basic service license.
     *
     * @param isBasicLicensed true if the user has a Basic service license
     */
    private void setBasicLicensed(final boolean isBasicLicensed) {
        licenseState.setBasicLicensed(isBasicLicensed);
    }

    /**
     * Indicate that the current user has a Standard service license.
     *
     * @param isStandardLicensed true if the user has a Standard service license
     */
    private void setStandardLicensed(final boolean isStandardLicensed) {
        licenseState.setStandardLicensed(isStandardLicensed);
    }

    /**
     * Indicate that the current user has a Premium service license.
     *
     * @param isPremiumLicensed true if the user has a Premium service licence
     */
    private void setPremiumLicensed(final boolean isPremiumLicensed) {
        licenseState.setPremiumLicensed(isPremiumLicensed);
    }

    /**
     * Check if UVS is enabled.
     *
     * @return True if UVS is enabled
     */
    public final boolean isUvsEnabled() {
        UcConfiguration ucConfig = ClientCommonApplication.getInstance().getUcConfiguration();
        // Needs server type "UVS", ignoring case, and at least one of the Collaborate flags.
        if (ucConfig != null && "UVS".equalsIgnoreCase(ucConfig.getServerType())
                && (licenseState.hasCollaborateAudio() || licenseState.hasCollaborateVideo())) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether the user has a video collaboration license.
     *
     * @return True if video collaboration is licensed
     */
    public final boolean hasVideoCollaboration() {
        return licenseState.hasCollaborateVideo();
    }

    /**
     * Indicates if collaboration is enabled and the user has a Standard service license.
     * 
     * @return true if collaboration is enabled and the user has a Standard service license
     */
    public final boolean hasCollaborationFeature() {
        UcConfiguration ucConfig = ClientCommonApplication.getInstance().getUcConfiguration();
        // No configuration yet means no collaboration.
        if (ucConfig == null) {
            return false;
        }

        // "Collaborate - Sharing" is what applyCallSettings stores as the basic flag.
        return ucConfig.isCollaborationEnabled() && licenseState.hasBasicLicense();
    }

    /**
     * Indicates whether the user has a Call Center Audio or Video license.
     *
     * @return True if this user has a Call Center Audio or Video license
     */
    public final boolean hasCallCenterLicense() {
        // The call center edition is what applyCallSettings stores for it.
        return hasLicenseString();
    }

    public final boolean hasCollaborateAudio() {
        return licenseState.hasCollaborateAudio();
    }

    /**
     * Presence comes with XMPP: no licence flag is stored for it.
     */
    public final boolean hasPresenceLicense() {
        return isXmppEnabled();
    }

    /**
     * "Basic Call Logs", stored by applyCallSettings as the standard flag.
     */
    public final boolean hasBasicCallLogsLicence() {
        return licenseState.hasStandardLicense();
    }

    /**
     * "Enhanced Call Logs", stored by applyCallSettings as the premium flag.
     */
    public final boolean hasEnhancedCallLogsLicence() {
        return licenseState.hasPremiumLicense();
    }

    /**
     * Indicates if the current user is able to use XMPP is available on the server and LoginType is set to use XMPP.
     *
     * @return true if the user is XMPP enabled
     */
    public static boolean isXmppEnabled() {
        UcConfiguration ucConfig = ClientCommonApplication.getInstance().getUcConfiguration();
        // Depends only on configuration, not on the stored license state.
        return ucConfig != null && ucConfig.isXmppSupported() && LicenseManager.isXmppAvailable();
    }

    /**
     * Indicates if XMPP service is available on the server and LoginType is set to use XMPP.
     *
     * @return true if the XMPP service is available, regardless of the user license
     */
    public static boolean isXmppAvailable() {
        UcConfiguration ucConfig = ClientCommonApplication.getInstance().getUcConfiguration();
        // The access type must be exactly "xmpp", case-sensitive, unlike the other string checks
        // here.
        return ucConfig != null && ucConfig.getAccessType().equals("xmpp") && ucConfig.isXmppLoginEnabled();
    }

    /**
     * Indicates if the current user can use chat, i.e. XMPP is available and chat is supported by the configuration.
     *
     * @return true if XMPP is available and chat is supported
     */
    public static boolean isXmppChatEnabled() {
        UcConfiguration ucConfig = ClientCommonApplication.getInstance().getUcConfiguration();
        return LicenseManager.isXmppAvailable() && ucConfig != null && ucConfig.isXmppChatSupported();
    }

    /**
     * Indicate wether the user is licensed for audio.
     *
     * @return true if the user has an audio-enabled license, false otherwise
     */
    public final boolean isAudioLicensed() {
        UcConfiguration ucConfig = ClientCommonApplication.getInstance().getUcConfiguration();
        return ucConfig != null && ucConfig.isAudioSupported() && licenseState.hasAudioLicense();
    }

    /**
     * Indicate wether the user is licensed for video.
     *
     * @return true if the user has a video-enabled license, false otherwise
     */
    public final boolean isVideoLicensed() {
        UcConfiguration ucConfig = ClientCommonApplication.getInstance().getUcConfiguration();
        // Video also requires audio support in the configuration.
        return ucConfig != null && ucConfig.isAudioSupported() && ucConfig.isVideoSupported() && licenseState.hasVideoLicense();
    }

    public final boolean hasLicenseString() {
        // A blank call center edition counts the same as none.
        return !StringUtils.isBlank(licenseState.getCallCenterLicense());
    }

    public final String getLicenseString() {
        return licenseState.getCallCenterLicense();
    }

    /**
     * Check if the current user is allowed to use at least one of: video call, audio call, click-to-dial, split call, call back.
     *
     * @return true if the user is allowed to use at least one of: video call, audio call, click-to-dial, split call, call back
     */
    public static boolean hasAnyCallCapability() {
        // Unlike the other checks, this one assumes the configuration is not null. Any of audio
        // setup, enabled video, or a supported call back is enough.
        final boolean canSetupAudioCall = DeviceCapabilities.hasAudioCapability() && ClientCommonApplication.getInstance().getCallController().isAudioEnabled() && ClientCommonApplication.getInstance().getUcConfiguration().isAudioCallingEnabled();
        if (canSetupAudioCall || ClientCommonApplication.getInstance().getCallController().isVideoEnabled()
                || (CallSettings.getInstance().canCallBack() && ClientCommonApplication.getInstance().getUcConfiguration().isCallBackSupported())) {
            return true;
        }
        final CallSettings callSettings = CallSettings.getInstance();
        // Split call needs call-through device capability plus either permitted and supported
        // call-through, or usable telephony with both click-to-dial and call center supported.
        final boolean hasSplitCall =
                (DeviceCapabilities.hasCallThroughCapability() && callSettings.canCallThrough() && ClientCommonApplication.getInstance().getUcConfiguration().isCallThroughSupported()) ||
                (DeviceCapabilities.hasCallThroughCapability() && ActivityHelper.canUseTelephony(ClientCommonApplication.getInstance()) && ClientCommonApplication.getInstance().getUcConfiguration().isClickToDialSupported()
                        && ClientCommonApplication.getInstance().getUcConfiguration().isCallCenterSupported());
        return hasSplitCall;
    }


    /**
     * Apply information from the {@link CallSettingsData} to cached data for use within the app.
     *
     * @param callSettings the settings to use in the cache
     */
    public final void applyCallSettings(final CallSettingsData callSettings) {
        // Null settings reset everything to unlicensed: no Collaborate, no service levels and an
        // empty call center edition.
        if (callSettings != null) {
            setCollaborateLicense(callSettings.getCollaborateMode());
            setBasicLicensed(callSettings.hasCollaborateSharing());
            setStandardLicensed(callSettings.hasBasicCallLogs());
            setPremiumLicensed(callSettings.hasEnhancedCallLogs());
            setCallCenterLicense(callSettings.getCallCenterEdition());
        } else {
            setCollaborateLicense(null);
            setBasicLicensed(false);
            setStandardLicensed(false);
            setPremiumLicensed(false);
            setCallCenterLicense(null);
        }
    }
}
