/*
 * Builds, caches and serves the list of login server profiles shown on the login screen. The first
 * call to getLoginMenuItems fills a static list once. The list holds either a single fixed profile
 * from AppConfig.loginUrl, or profiles parsed from a resource array, sorted, with device-locale
 * entries moved first and a manual fallback when nothing is valid. refreshUserDefinedItem patches
 * the cached manual entry from stored preferences. discoverIdps queries the configured URL for the
 * authentication type, records a token type, and fetches identity providers only for OAuth2.
 */
package com.belrito.android.common.login2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppConfig;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.invite.ServerProfile;
import com.belrito.android.util.ContextHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.sso.IdentityProvider;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.url.AuthenticateInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import nz.co.spark.cloudphone.android.R;

/**
 * Provides a list of available login sewrver profiles.
 *
 */
public class LoginMenuProvider
{
    private static final String TAG = LoginMenuProvider.class.getName();

    /**
     * Null until the first getLoginMenuItems call; after that it is reused, and nothing here
     * resets it.
     */
    private static List<ServerProfile> loginMenuItems      = null;

    /**
     * @return {@code true} if exactly one login option is available that is not the manual/custom option
     */
    public static boolean isSingleLoginOption() {
        // True, for example, when AppConfig.loginUrl produced the only entry, because that entry
        // is not manual.
        List<ServerProfile> loginMenu = getLoginMenuItems();
        return loginMenu.size() == 1 && !loginMenu.get(0).isManual();
    }

    /**
     * Only called while the list is being built. It sees the partly filled list, because the field
     * is assigned before parsing starts.
     */
    private static boolean hasUserDefinedItem() {
        for (ServerProfile item : getLoginMenuItems()) {
            if (item.isManual()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact string comparison; a null xsiUrl throws.
     */
    public static boolean containsUrl (String xsiUrl) {
        for (ServerProfile item : getLoginMenuItems()) {
            if (xsiUrl.equals(item.getLoginUrl())) {
                return true;
            }
        }
        return false;
    }

    public static List<ServerProfile> getLoginMenuItems() {
        if (null == loginMenuItems) {
            // read loginProfiles from resource
            final Resources res = CallController.getInstance().getContext().getResources();

            // Assigned before filling so the nested hasUserDefinedItem call reads this list
            // instead of starting another build.
            loginMenuItems = new ArrayList<>();

            if (!TextUtils.isEmpty(AppConfig.loginUrl)) {
                final ServerProfile loginItem = new ServerProfile();
                loginItem.setLoginUrl(AppConfig.loginUrl);
                loginItem.setXsiPath(AppConfig.xsiActionsPathDefault);
                loginItem.setDomain(AppConfig.defaultContactDomain);
                loginItem.setManual(false);
                loginMenuItems.add(loginItem);
            } else {
                // The array is read in records of five entries. Each field's position inside a
                // record comes from the locale, regionName, hostname, xsiactionsstring and domain
                // integer resources. For example, the second record starts at index 5, and its
                // domain is at 5 plus the domain offset.
                final TypedArray ta = res.obtainTypedArray(R.array.loginMenu);

                String xsiUrl = PreferenceStore.getXsiUrl();
                String xsiActionsPath = PreferenceStore.getXsiActionsPath();

                try {
                    for (int i = 0; i < ta.length(); i += 5)
                    {
                        final ServerProfile item = new ServerProfile();
                        item.setLocale(ta.getString(i + res.getInteger(R.integer.locale)));
                        // A locale value of "user_defined", compared without case, marks the
                        // manual entry.
                        if ("user_defined".equalsIgnoreCase(item.getLocale())) {
                            item.setManual(true);
                        }
                        item.setRegionName(ta.getString(i + res.getInteger(R.integer.regionName)));
                        if (item.isManual() && TextUtils.isEmpty(item.getRegionName())) {
                            item.setRegionName(res.getString(R.string.login_regions_advanced));
                        }
                        // The manual entry takes the stored XSI URL and path when a URL has been
                        // stored, and the resource values otherwise. getXsiUrl must not return
                        // null here.
                        if (item.isManual() && !xsiUrl.isEmpty()) {
                            item.setLoginUrl(xsiUrl);
                            item.setXsiPath(xsiActionsPath);
                        } else {
                            item.setLoginUrl(ta.getString(i + res.getInteger(R.integer.hostname)));
                            item.setXsiPath(ta.getString(i + res.getInteger(R.integer.xsiactionsstring)));
                        }
                        item.setDomain(ta.getString(i + res.getInteger(R.integer.domain)));
                        // Keeps only valid profiles, and only the first manual one.
                        if (item.isValid() && !(item.isManual() && hasUserDefinedItem())) {
                            loginMenuItems.add(item);
                        }
                    }
                } catch (final Exception e) {
                    // A failure stops parsing, but profiles added so far are kept, and the typed
                    // array is still recycled.
                    Logger.logException(TAG, "Exception while parsing loginMenu.", e);
                } finally {
                    ta.recycle();
                }

                // Uses ServerProfile's natural ordering before the locale reordering below.
                Collections.sort(loginMenuItems);

                Locale deviceLocale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    deviceLocale = CallController.getInstance().getContext().getResources().getConfiguration().getLocales().get(0);
                else
                    deviceLocale = CallController.getInstance().getContext().getResources().getConfiguration().locale;

            /* Move elements with identical locale to the top */
                List<ServerProfile> matching = new ArrayList<>();
                Iterator<ServerProfile> iter = loginMenuItems.listIterator();
                while (iter.hasNext()) {
                    ServerProfile loginItem = iter.next();
                    // Compares against Locale.toString, such as "en_US". Matching entries are
                    // moved to the front in their sorted order.
                    if (loginItem.getLocale().equals(deviceLocale.toString())) {
                        matching.add(loginItem);
                        iter.remove();
                    }
                }

                loginMenuItems.addAll(0, matching);

                // no items configured?
                if (loginMenuItems.isEmpty()) {
                    final ServerProfile loginItem = new ServerProfile();
                    loginItem.setLoginUrl(xsiUrl);
                    loginItem.setXsiPath(xsiActionsPath);
                    loginItem.setDomain(AppConfig.defaultContactDomain);
                    loginItem.setManual(true);
                    loginMenuItems.add(loginItem);
                }
            }
        }
        return loginMenuItems;
    }

    /**
     * Has no effect before the list is built. It updates only the first manual entry, and leaves
     * it unchanged when no URL is stored.
     */
    public static void refreshUserDefinedItem() {
        if (loginMenuItems != null) {
            for (ServerProfile loginItem : loginMenuItems) {
                if (loginItem.isManual()) {
                    String URL = PreferenceStore.getXsiUrl();
                    String XSI = PreferenceStore.getXsiActionsPath();

                    if (!URL.isEmpty()) {
                        loginItem.setLoginUrl(URL);
                        loginItem.setXsiPath(XSI);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns an empty list unless the server reports OAuth2. The stored token type becomes 2 for
     * OAuth2, 3 for SAML, and -1 otherwise or when the request fails.
     */
    public static ArrayList<IdentityProvider> discoverIdps (Context context) {
        ArrayList<IdentityProvider> identityProviders = new ArrayList<>();

        final String configUrl = PreferenceStore.getConfigUri();
        try {
            AuthenticateInfo ai = XsiClient.fetchAuthenticationInfo(
                    context, ContextHelper.getUserAgent(context), configUrl);
            if (ai.isOAuth2()) {
                PreferenceStore.setLastTokenType(2);
            } else {
                if (ai.isSaml()) {
                    PreferenceStore.setLastTokenType(3);
                    return identityProviders;
                } else {
                    PreferenceStore.setLastTokenType(-1);
                    return identityProviders;
                }
            }
        } catch (XsiException e) {
            PreferenceStore.setLastTokenType(-1);
            return identityProviders;
        }

        try {
            // A failure here keeps the empty list, while the token type already recorded for
            // OAuth2 remains.
            identityProviders = XsiClient.fetchSsoIdpList(ContextHelper.getUserAgent(context), configUrl, AppConfig.ssoContext);
        } catch (XsiException e) {
            // ignore failures fetching the IDP list
        }

        return identityProviders;
    }
}
