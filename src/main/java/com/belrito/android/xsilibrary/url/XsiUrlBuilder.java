package com.belrito.android.xsilibrary.url;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.ServiceCodes;
import com.belrito.android.xsilibrary.XsiResources.ConfigResources;
import com.belrito.android.xsilibrary.conference.BridgeData;
import com.belrito.android.xsilibrary.conference.ConferenceRoomData;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.sso.IdentityProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class encapsulates the building of known URLs that are used to talk to
 * XSI.
 */
public class XsiUrlBuilder {

    private static final String TAG = XsiUrlBuilder.class.getSimpleName();

    private Context context;
    /**
     * Built once in the constructor: the domain, minus a trailing "/user", plus the actions path,
     * plus the XSI version path. Stays null when the domain is null.
     */
    private String baseUrl;
    /**
     * Same as baseUrl but without the version path. Null when the domain is null.
     */
    private String rootUrl;
    private String username;
    private String domain;

    /**
     * Create a new XSI URL builder for the specified username.
     * 
     * @param context
     *            A context used for querying app resources.
     * @param username
     *            The username
     * @param domain
     *            The XSP base server URL.
     * @param customUrlPath
     *            An optional server URL resource path.
     */
    public XsiUrlBuilder(Context context, String username, String domain, String customUrlPath) {
        this.context = context;
        this.username = username;
        this.domain = domain;

        // An empty custom path falls back to the configured default, which is used exactly as
        // stored. A custom one is made to start and end with "/", so "xsi" becomes "/xsi/".
        if (TextUtils.isEmpty(customUrlPath)) {
            customUrlPath = context.getString(ConfigResources.default_actions_path);
        } else {
            if (!customUrlPath.startsWith("/")) {
                customUrlPath = "/" + customUrlPath;
            }

            if (!customUrlPath.endsWith("/")) {
                customUrlPath = customUrlPath + "/";
            }
        }

        // Cuts the domain field at the actions marker, keeping only the server part. The bridge
        // and room URLs use this field; baseUrl below starts from the domain argument as it was
        // passed.
        if (this.domain != null && this.domain.contains("/com.belrito.xsi-actions")) {
            this.domain = this.domain.substring(0, this.domain.indexOf("/com.belrito.xsi-actions"));
        }

        this.baseUrl = domain;
        if (baseUrl != null) {
            // The 5 removed characters are "/user".
            if (baseUrl.endsWith("/user")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 5);
            }

            // Skips appending the actions path when the domain already holds it, so it is never
            // doubled.
            if (!baseUrl.contains(customUrlPath)) {
                baseUrl = baseUrl + customUrlPath;
            }

            // Captured before the version path is added, so root URLs are version-free.
            rootUrl = baseUrl;

            String xsiVersionPath = context.getString(ConfigResources.default_xsi_version);
            // Appends the version path only when it is not already at the end, so a domain that
            // already carries it is not extended twice.
            if (!baseUrl.endsWith(xsiVersionPath)) {
                baseUrl = baseUrl + xsiVersionPath;
            }
        }
    }

    /**
     * Despite the name, this starts from rootUrl, not baseUrl. At most one trailing "/" is
     * removed, so the url argument should start with "/". A null domain leaves rootUrl null, and
     * this then throws.
     */
    public final String appendToBaseUrl(final String url) {
        StringBuilder sb = new StringBuilder(rootUrl);

        if (sb.toString().endsWith("/")) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.append(url).toString();
    }

    public final String appendToRootUrl(final String url) {
        // Always drops the last character of rootUrl, assuming it is the trailing "/". An empty
        // rootUrl makes substring throw.
        StringBuilder sb = new StringBuilder(rootUrl.substring(0, rootUrl.length() - 1));

        return sb.append(url).toString();
    }

    /**
     * Get the XSI Actions URL for the Message Summary.
     * 
     * @return The URL for the Message Summary.
     */
    public final String getMessageSummaryUrl() {
        return buildUserUrl("/calls/MessageSummary").toString();
    }

    /**
     * Get the XSI Actions URL that will log the user out.
     * 
     * @return The user logout URL.
     */
    public final String getLogoutUrl() {
        return buildUserUrl("/j_logout").toString();
    }

    public static String getSsoUrl(IdentityProvider idp, String appName, String key) {
        // callback URL "<appName>://authCallback", already URL-encoded
        final StringBuilder url = new StringBuilder(idp.getUrl()).append("?url=").append(appName)
                .append("%3A%2F%2FauthCallback");

        // The key parameter is left out entirely when the key is null or empty. appName and key
        // are appended as given, without encoding.
        if (!TextUtils.isEmpty(key)) {
            url.append("&key=").append(key);
        }

        return url.toString();
    }

    /**
     * Get the XSI Actions URL for the Remote Office service for this user.
     * 
     * @return The URL for the Remote Office service for this user.
     */
    public final String getRemoteOfficeUrl() {
        return buildUserUrl(getServicesBaseUrl()).append("RemoteOffice").toString();
    }

    /**
     * Get the XSI Actions URL for the BroadWorks Mobility service for this
     * user.
     * 
     * @return The URL for the BroadWorks Mobility service for this user.
     */
    public final String getBroadWorksMobilityUrl() {
        return buildUserUrl(getServicesBaseUrl()).append("BroadWorksMobility").toString();
    }

    /**
     * Get the XSI Actions URL for the Voice Messaging service for this user.
     * 
     * @return The URL for the Voice Messaging service for this user.
     */
    public final String getVoiceMessagingUrl() {
        return buildUserUrl(getServicesBaseUrl()).append("VoiceMessaging").toString();
    }

    /**
     * Get the XSI Actions URL for the Simultaneous Ringing service for this
     * user.
     * 
     * @return The URL for the Simultaneous Ringing service for this user.
     */
    public final String getSimultaneousRingUrl() {
        return buildUserUrl(getServicesBaseUrl()).append("SimultaneousRingPersonal").toString();
    }

    /**
     * Get the XSI Actions URL for the Call Waiting service for this user.
     * 
     * @return The URL for the Call Waiting service for this user.
     */
    public final String getCallWaitingUrl() {
        return buildUserUrl(getServicesBaseUrl()).append("CallWaiting").toString();
    }

    /**
     * Get the XSI Actions URL for the BroadWorks Anywhere service for this
     * user.
     * 
     * @return The URL for the BroadWorks Anywhere service for this user.
     */
    public final String getBroadWorksAnywhereUrl() {
        return buildUserUrl(getServicesBaseUrl()).append("BroadWorksAnywhere").toString();
    }

    /**
     * Get the XSI Actions URL for the Call Recording service for this user.
     * 
     * @return The URL for the Call Recording service for this user.
     */
    public final String getCallRecordingUrl() {
        return buildUserUrl(getServicesBaseUrl()).append("CallRecording").toString();
    }

    /**
     * Get the XSI Actions URL for this user.
     * 
     * @return The URL for this user.
     */
    public final String getUserUrl() {
        return buildUserUrl(getServicesBaseUrl()).toString();
    }

    /**
     * Get the XTSI URL for the specified service.
     * 
     * @param code
     *            The service code.
     * @return The URL for the specified service.
     */
    public final String getServiceUrl(int code) {
        return buildUserUrl(getServicesBaseUrl()).append(ServiceCodes.getServicePath(code)).toString();
    }

    /**
     * Get the XTSI URL for this user.
     * 
     * @return The URL for this user.
     */
    public final String getProfileUrl() {
        return buildUserUrl(context.getString(ConfigResources.default_profile_url)).toString();
    }

    /**
     * Get the XTSI location URL for this user.
     * 
     * The resulting URL is specific to the version of XSI.
     * 
     * @param locationName
     *            The name of the location.
     * @return The Xtended Services location URL for this user.
     */
    public final String getLocationUrl(String locationName) {
        final StringBuilder sb = getLocationBaseBuilder();
        sb.append(locationName);

        return sb.toString();
    }

    /**
     * Get the basic call log history URL.
     * 
     * @return The call logs URL.
     */
    public final String getBasicCallLogsUrl() {
        return buildUserUrl(getBasicCallLogBaseUrl()).toString();
    }

    public final String getCallLogUrl(CallRecord call) {
        final String baseCallLogUrl;

        if (!call.isEnhanced()) {
            baseCallLogUrl = getBasicCallLogBaseUrl();
        } else {
            baseCallLogUrl = getEnhancedCallLogBaseUrl();
        }

        final StringBuilder sb = buildUserUrl(baseCallLogUrl);

        // Only incoming and outgoing are tested. Any other call ends in "missed".
        if (call.isIncoming()) {
            sb.append("received");
        } else if (call.isOutgoing()) {
            sb.append("placed");
        } else {
            sb.append("missed");
        }

        sb.append("/");
        sb.append(call.getCallId());

        return sb.toString();
    }

    /**
     * Get the enhanced call log history URL.
     * 
     * @return The call logs URL.
     */
    public final String getEnhancedCallLogsUrl() {
        String url = getEnhancedCallLogBaseUrl();
        return buildUserUrl(url).toString();
    }

    /**
     * Get the enhanced call log for the specified log type.
     * 
     * @param logType
     *            The call log type: 64 for received, 32 for placed, 128 for
     *            missed.
     * @return The URL for the specified call log type.
     */
    public final String getCallLogUrlForType(int logType) {
        final String baseCallLogUrl = getEnhancedCallLogBaseUrl();
        final StringBuilder sb = buildUserUrl(baseCallLogUrl);

        // Any other logType appends no suffix, so the bare enhanced call log URL is returned.
        if (64 == logType) {
            sb.append("received");
        } else if (32 == logType) {
            sb.append("placed");
        } else if (128 == logType) {
            sb.append("missed");
        }

        return sb.toString();
    }

    /**
     * Get the base location URL for this user.
     * 
     * The resulting URL is specific to the version of XSI.
     * 
     * @return The location base URL for this user.
     */
    public final String getLocationRootUrl() {
        return getLocationBaseBuilder().toString();
    }

    /**
     * Get the location path URL for this user.
     * 
     * For example: locationPath="locationName", rootUrl="http://xsp.example/user",
     * produces:
     * "http://xsp.example/user/BroadWorksAnywhere/Location/locationName"
     * 
     * @param locationPath
     *            The location path.
     * @return The location path URL.
     */
    public final String getLocationPathUrl(String locationPath) {
        final StringBuilder sb = getLocationBaseBuilder();
        sb.append(locationPath);

        return sb.toString();
    }

    private StringBuilder getLocationBaseBuilder() {
        final StringBuilder sb = buildUserUrl(getServicesBaseUrl());
        sb.append("BroadWorksAnywhere");
        sb.append("/Location/");
        return sb;
    }

    public final String getVersionsUrl() {
        return new StringBuilder(baseUrl).append("/versions").toString();
    }

    public final String getCollaborateUrl() {
        return buildUserUrl(getServicesBaseUrl()).append("collaborate").toString();
    }

    /**
     * The order is baseUrl, then the user path, then the URL-encoded username, then the suffix.
     * Only the username is encoded. Every suffix must begin with whatever separator the user path
     * leaves out.
     */
    private StringBuilder buildUserUrl(String overrideUrl) {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.baseUrl);
        sb.append(context.getString(ConfigResources.default_user_path));
        sb.append(encodeUrlComponent(username));
        sb.append(overrideUrl);
        return sb;
    }

    /**
     * Get the URL for this user's device list
     * 
     * @return The URL for this user's device list.
     */
    public final String getDeviceUrl() {
        return buildUserUrl(context.getString(ConfigResources.default_device_url)).toString();
    }

    /**
     * Get the URL for this user's device token.
     * 
     * @return The URL for this user's device token.
     */
    public final String getDeviceTokenUrl(String deviceName, String deviceLevel) {
        // appendQueryParameter encodes deviceName and deviceLevel, so they are passed raw.
        final Uri uri = Uri.parse(buildUserUrl(context.getString(ConfigResources.default_device_token_url)).toString());

        final Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("deviceName", deviceName);
        builder.appendQueryParameter("deviceLevel", deviceLevel);
        return builder.toString();
    }

    // Directory Query Methods

    /**
     * Get the XTSI URL for searching the specified directory.
     * 
     * @param searchTerm
     *            The search string.
     * @param directoryType
     *            The type of directory.
     * @return The directory search URL.
     */
    public final StringBuilder getDirectorySearchUrl(String searchTerm, String orderBy, boolean searchNumbers,
            DirectoryType directoryType, boolean supportedBySP) {
        final StringBuilder url;

        // The supportedBySP branch ends with its own break, so the block after it runs only when
        // supportedBySP is false.
        switch (directoryType) {
            case ENTERPRISE:
                if (supportedBySP) {
                    url = buildUserUrl(getDirectoriesBaseUrl());
                    url.append(DirectoryType.ENTERPRISE.getPath());

                    // An empty or "*" term returns the directory URL with no filter, which lists
                    // the whole directory.
                    if (TextUtils.isEmpty(searchTerm) || "*".equals(searchTerm)) {
                        break;
                    }

                    final String encodedSearchTerm = encodeSearchTerm(searchTerm);
                    url.append("?name=").append(encodedSearchTerm).append("/i");

                    // The limits apply to the encoded term, which includes the two added "*" and
                    // any percent escapes. For example, "1234" becomes "*1234*" (6 characters), so
                    // all three number fields are added. A longer term adds fewer of them.
                    if (searchNumbers && encodedSearchTerm.length() <= 25) {
                        url.append("&number=").append(encodedSearchTerm);
                    }

                    if (searchNumbers && encodedSearchTerm.length() <= 22) {
                        url.append("&extension=").append(encodedSearchTerm);
                    }

                    if (searchNumbers && encodedSearchTerm.length() <= 30) {
                        url.append("&mobileNo=").append(encodedSearchTerm);
                    }

                    url.append("&emailAddress=").append(encodedSearchTerm).append("/i");
                    url.append("&impId=").append(encodedSearchTerm).append("/i");
                    url.append("&searchCriteriaModeOr=true");

                    if (orderBy != null) {
                        url.append("&sortColumn=").append(orderBy);
                    }

                    break;
                }

                url = buildUserUrl(getDirectoriesBaseUrl());
                url.append(DirectoryType.ENTERPRISE.getPath());

                // indexOf runs before any empty check, so searchTerm must be non-null on this
                // branch.
                final int index = searchTerm.indexOf(' ', 0);

                // For "Ann Lee", firstName is "*Ann*" and lastName is "*Lee*". Both must match,
                // because the mode is not OR. Only the first space splits the term; the rest stays
                // in the last name.
                if (index != -1) {
                    // search both first + last names individually.

                    String firstName = searchTerm.substring(0, index).trim();
                    String lastName = searchTerm.substring(index, searchTerm.length()).trim();

                    firstName = encodeSearchTerm(firstName);
                    lastName = encodeSearchTerm(lastName);

                    url.append("?firstName=").append(firstName).append("/i");
                    url.append("&lastName=").append(lastName).append("/i");
                    url.append("&searchCriteriaModeOr=false");
                } else {
                    // Without a space, the same term is tried against names, numbers, email and IM
                    // id, and any one may match.
                    if (TextUtils.isEmpty(searchTerm) || "*".equals(searchTerm)) {
                        break;
                    }

                    final String encodedSearchTerm = encodeSearchTerm(searchTerm);
                    url.append("?firstName=").append(encodedSearchTerm).append("/i");
                    url.append("&lastName=").append(encodedSearchTerm).append("/i");

                    if (encodedSearchTerm.length() <= 25) {
                        url.append("&number=").append(encodedSearchTerm);
                    }

                    if (encodedSearchTerm.length() <= 22) {
                        url.append("&extension=").append(encodedSearchTerm);
                    }

                    if (encodedSearchTerm.length() <= 30) {
                        url.append("&mobileNo=").append(encodedSearchTerm);
                    }

                    url.append("&emailAddress=").append(encodedSearchTerm).append("/i");
                    url.append("&impId=").append(encodedSearchTerm).append("/i");
                    url.append("&searchCriteriaModeOr=true");
                }

                break;

            default:
                url = buildUserUrl(getDirectoriesBaseUrl());
                url.append(directoryType.getPath());

                // An empty or "*" term returns the unfiltered directory URL.
                if (TextUtils.isEmpty(searchTerm) || "*".equals(searchTerm)) {
                    break;
                }

                final String encodedSearchTerm = encodeSearchTerm(searchTerm);
                url.append("?name=").append(encodedSearchTerm).append("/i");
                url.append("&number=").append(encodedSearchTerm);
                url.append("&searchCriteriaModeOr=true");
        }

        return url;
    }

    public final StringBuilder getDirectoryUrl(String number, DirectoryType directoryType) {
        final StringBuilder url = buildUserUrl(getDirectoriesBaseUrl());
        url.append(directoryType.getPath());

        String encodedNumber = encodeSearchTerm(number);
        // Cuts an encoded number longer than 22 characters down to 21. After this the number is at
        // most 22 long, so the extension check below always passes.
        if (encodedNumber.length() > 22) {
            encodedNumber = encodedNumber.substring(0, 21);
        }

        url.append("?number=").append(encodedNumber);

        // Only the enterprise directory also matches extension and mobile number, with OR
        // semantics. Other directories match on number alone.
        if (directoryType == DirectoryType.ENTERPRISE) {

            if (encodedNumber.length() <= 22) {
                url.append("&extension=").append(encodedNumber);
            }

            url.append("&mobileNo=").append(encodedNumber);
            url.append("&searchCriteriaModeOr=true");
        }

        return url;
    }

    /**
     * Get the enterprise user directory URL.
     * 
     * @param profileId
     *            The user id.
     * @return The enterprise user directory URL.
     */
    public final StringBuilder getEnterpriseUserUrl(String profileId) {
        final StringBuilder url = buildUserUrl(getDirectoriesBaseUrl());
        url.append(DirectoryType.ENTERPRISE.getPath());
        url.append("?userId=").append(encodeUrlComponent(profileId));
        return url;
    }

    /**
     * Get the enterprise user directory URL.
     * 
     * @param profileId
     *            The user's impId.
     * @return The enterprise user directory URL.
     */
    public final StringBuilder getEnterpriseImpIdUrl(String profileId) {
        final StringBuilder url = buildUserUrl(getDirectoriesBaseUrl());
        url.append(DirectoryType.ENTERPRISE.getPath());
        // Unlike the search terms, the IM id is encoded without "*" wildcards. The "/i" suffix
        // follows the same convention as the searches.
        url.append("?impId=").append(encodeUrlComponent(profileId)).append("/i");
        return url;
    }

    /** The enterprise directory entries with this e-mail address, case ignored. */
    public final StringBuilder getEnterpriseEmailUrl(String email) {
        final StringBuilder url = buildUserUrl(getDirectoriesBaseUrl());
        url.append(DirectoryType.ENTERPRISE.getPath());
        url.append("?emailAddress=").append(encodeUrlComponent(email)).append("/i");
        return url;
    }

    /**
     * Removes any "*" the user typed and wraps the term in one "*" on each side, so "a*b" becomes
     * "*ab*". URLEncoder leaves "*" unescaped. A null term throws.
     */
    private static String encodeSearchTerm(String rawSearchTerm) {
        final String searchTerm = "*" + rawSearchTerm.replace("*", "") + "*";

        return encodeUrlComponent(searchTerm);
    }

    private static String encodeUrlComponent(final String raw) {
        String encoded;

        try {
            // UTF-8 is a charset every Java platform must support, so the empty-string fallback is
            // not reached in practice.
            encoded = URLEncoder.encode(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logException(TAG, "", e);
            encoded = "";
        }

        return encoded;
    }

    private String getDirectoriesBaseUrl() {
        return context.getString(ConfigResources.default_directories_url);
    }

    private String getServicesBaseUrl() {
        return context.getString(ConfigResources.default_services_url);
    }

    private String getBasicCallLogBaseUrl() {
        return context.getString(ConfigResources.default_basic_calllog_url);
    }

    private String getEnhancedCallLogBaseUrl() {
        return context.getString(ConfigResources.default_enhanced_calllog_url);
    }

    /**
     * Get the Xtended Services IMRN URL for the specified calling and called
     * party.
     * 
     * The resulting URL is specific to the version of XSI being used.
     * 
     * @param callingPartyNumber
     *            The calling party address.
     * @param calledPartyNumber
     *            The remote phone number.
     * @return The Xtended Services IMRN URL for this user.
     */
    public final String getImrnUrl(String callingPartyNumber, String calledPartyNumber) {
    	final StringBuilder url = buildUserUrl(context.getString(ConfigResources.default_imrn_url));
        url.append("?callingPartyAddress=");
        url.append(encodeUrlComponent(callingPartyNumber));
        url.append("&calledPartyAddress=");
        url.append(encodeUrlComponent(calledPartyNumber));

        return url.toString();
    }

    public final String getNewCallUrl(String number, String conferenceId, String pin,
            boolean isBroadWorksMobility, boolean isFlexClientControl) {
        final StringBuilder url = buildUserUrl(context.getString(ConfigResources.default_newcall_url));
        url.append("?address=");
        url.append(encodeUrlComponent(number));

        // The mobility location is added before the conference parameters.
        if (isBroadWorksMobility) {
            url.append("&location=Mobility");
        }

        // With client control, only roomId is sent and the pin is ignored. Otherwise conferenceId
        // is sent, plus the pin when one is present.
        if (!TextUtils.isEmpty(conferenceId)) {
            if (isFlexClientControl) {
                url.append("&roomId=");
                url.append(encodeUrlComponent(conferenceId));
            } else {
                url.append("&conferenceId=");
                url.append(encodeUrlComponent(conferenceId));
                if (!TextUtils.isEmpty(pin)) {
                    url.append("&pin=");
                    url.append(encodeUrlComponent(pin));
                }
            }
        }

        return url.toString();
    }

    public final String getBridgeUrl(BridgeData bridgeData) {
        // Uses the domain field with the actions part cut off, not baseUrl, because the bridge URI
        // is appended straight to the server part.
        return domain + bridgeData.getUri();
    }

    public final String getBridgeConferenceUrl(BridgeData bridgeData) {
        return domain + bridgeData.getUri() + "/conference";
    }

    public final String getRoomUrl(ConferenceRoomData room) {
        return domain + room.getUri();
    }

    /**
     * Get the Xtended Services call center unavailable codes URL.
     * 
     * The resulting URL is specific to the version of XSI being used.
     * 
     * @param profile
     *            The user's profile object.
     * @return The Xtended Services unavailable codes URL.
     */
    public final String getUnavailableCodesUrl(final UserProfileData profile) {
        // Starts from baseUrl plus the group path, not the user path. appendPath encodes the group
        // id; appendEncodedPath adds the fixed segments unencoded.
        final Uri.Builder builder = Uri.parse(baseUrl
                + context.getString(ConfigResources.default_group_path)).buildUpon();
        builder.appendPath(profile.getGroupId());
        builder.appendEncodedPath("services/callcenter/unavailablecodes");

        // Enterprise profiles are sent as enterpriseId and the rest as serviceproviderId. Both
        // take their value from getServiceProvider().
        if (profile.isEnterprise()) {
            builder.appendQueryParameter("enterpriseId", profile.getServiceProvider());
        } else {
            builder.appendQueryParameter("serviceproviderId", profile.getServiceProvider());
        }

        return builder.toString();
    }

    public final String getCallCenterUrl() {
        return buildUserUrl(getServicesBaseUrl()).append("callcenter").toString();
    }

    public final String getCallCenterProfileUrl(String agentId) {

        // Built from baseUrl with no user path. Only the agent id is encoded.
        final StringBuilder sb = new StringBuilder(baseUrl);

        sb.append("/callcenter/").append(encodeUrlComponent(agentId));
        sb.append("/profile");

        return sb.toString();
    }

    public final String getPersonalAssistantUrl() {
        return buildUserUrl(getServicesBaseUrl()).append("personalassistant").toString();
    }

    public final String getMeetMeConferenceUrl() {
        return buildUserUrl(getServicesBaseUrl()).append("meetmeconference").toString();
    }

}
