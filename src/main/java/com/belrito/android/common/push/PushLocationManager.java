/*
 * Keeps the routing entries for the user's own number in step with push notification state.
 * syncLocationStatus reads the own number from CallSettings and uses the find helpers below to
 * locate the matching mobility, anywhere and remote office entries. It switches each entry whose
 * active flag differs from the target state through the controller's request manager, then shows
 * one toast naming what changed. The helpers check provisioning in the controller's cached call
 * settings before querying the server, and return null when nothing matches.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.BasePreferences;
import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;

import org.belrito.android.common.R;

import java.util.Iterator;

/**
 * Helper class that provides utility functions for processing location changes on push notifications.
 */
public class PushLocationManager {

    /** The logging tag. */
    private static final String LOG_TAG = Logger.getTag(PushLocationManager.class);
    
    /**
     * Numbers are compared with libphonenumber: EXACT_MATCH, NSN_MATCH and SHORT_NSN_MATCH count
     * as a match, NO_MATCH and NOT_A_NUMBER do not. With no own number stored, nothing is compared
     * or shown.
     */
    public static void notifyLocationEnabled(final String msisdn) {
        final String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
        if (!TextUtils.isEmpty(ownNumber)) {                        
            boolean isMatch = false;
            final MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, msisdn);
            if (!MatchType.NO_MATCH.equals(matchType) && !MatchType.NOT_A_NUMBER.equals(matchType)) {
                isMatch = true;
            }
            if (isMatch) {
                Toaster.show(CallController.getInstance().getContext(), CallController.getInstance().getContext()
                        .getString(R.string.push_notification_location_enabled));
            }
        }
    }

    /**
     * Runs each service step in its own try block, so a failure in one step is logged and the
     * remaining steps still run. The three change flags then select the toast.
     */
    public static void syncLocationStatus() {

        final CallController controller = CallController.getInstance();
        final Context ctx = controller.getContext();

        // Check for PN registration, BWA/BWM must be enabled here
        if (!controller.isAudioEnabled() || !controller.arePNConnected() && !controller.getUCConfiguration().isPushNotificationEnabled()) {
            return;
        }

        // Consider only if PN is active or no PN provided and preference is set
        // Any of them will activate location.
        boolean activate = false;
        // The guard above returns unless at least one push check holds. So the target state here
        // is active unless the deactivate-on-push preference is set.
        if (controller.arePNConnected() || controller.getUCConfiguration().isPushNotificationEnabled()) {
            if (!BasePreferences.isDeactivateLocationsOnPush()) {
                activate = true;
            }
        } else {
            activate = true;
        }

        final String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
        // Without an own number no entry can be matched. The final else branch then only tells the
        // user there are no locations, and only when activating.
        if (!TextUtils.isEmpty(ownNumber)) {

            // Phone has address with available phone number
            boolean hasChangedBWM = false;
            boolean hasChangedBWA = false;
            boolean hasChangedRO = false;
            // When activating, hasOwnBWM records that something was already active, which
            // suppresses the no-locations toast even though nothing changed. The anywhere and
            // remote office checks set it as well.
            boolean hasOwnBWM = false;

            final XsiClient xsiRequestManager = controller.getXsiRequestManager();

            // Try to handle BWM data for address (208: mobility service)
            try {
            	if (CallController.getInstance().getCallSettingsData().isFeatureProvisioned(208)) {
	                // Above version 21 the server keeps a list of mobile identities. Older
	                // versions hold a single mobility record, which the else branch handles.
	                if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
	                	
	                	final MobilityData mobilityData = xsiRequestManager.getMobilityData(true);
	                	// Identities are only touched while the mobility service itself is active.
	                	// An inactive service leaves every flag false.
	                	if (mobilityData.isActive()) {
		                	for (final MobileIdentity mi : xsiRequestManager.getMobileIdentities()) {
		                		// Only identities that match the own number and whose enabled
		                		// state differs from the target have their alerting switched; the
		                		// CallSettings copy is updated to match. Otherwise, when
		                		// activating, any identity that is already enabled sets hasOwnBWM.
		                		if (StringUtils.isSamePhoneNumber(mi.getPhoneNumber(), ownNumber) && mi.isEnabled() != activate) {
		                			xsiRequestManager.setAlertingEnabled(mi.getUrl(), activate);
		                			CallSettings.getInstance().setIdentityEnabled(activate);
		                			hasChangedBWM = true;
		                		} else if (activate && mi.isEnabled()) {
		                			hasOwnBWM = true;
		                		}
		                	}
	                	}
	                } else {
	                	final boolean aboveR20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
	                    // Returns null when the service is not provisioned in the cached settings
	                    // or the record's mobile number does not match. In that case nothing
	                    // changes.
	                    MobilityData data = getMobilityData(ownNumber);
	                    if (data != null) {
	                        if (data.isActive() != activate) {
	                            // After the toggled record is written, it is read back from the
	                            // server and stored in CallSettings, so the local copy holds what
	                            // the server returned.
	                            data.setActive(activate);
	                            xsiRequestManager.setMobilityData(data, aboveR20);
	                            data = xsiRequestManager.getMobilityData(aboveR20);
	                            CallSettings.getInstance().setMobilityData(data);
	                            hasChangedBWM = true;
	                        } else if (activate && data.isActive()) {
	                            hasOwnBWM = true;
	                        }
	                    }
	                }
	            }
            } catch (Exception e) {
                // This block catches every Exception, including the NullPointerException that
                // getMobilityData declares. So a mobility failure still lets the anywhere and
                // remote office steps run.
                Logger.error(LOG_TAG, "Can't handle mobility data", e);
            }

            // Try to handle BWA data
            try {
                // Follows the same pattern for the anywhere location: toggle it, write it under
                // its phone number, then refetch all anywhere data into CallSettings.
                final AnywhereLocation location = getMatchingAnywhereLocation(ownNumber);
                if (location != null) {
                    if (location.isActive() != activate) {
                        location.setActive(activate);
                        xsiRequestManager.setLocation(location.getPhoneNumber(), location);
                        final AnywhereData data = xsiRequestManager.getAnywhereData();
                        CallSettings.getInstance().setAnywhereData(data);
                        hasChangedBWA = true;
                    } else if (activate && location.isActive()) {
                        // An anywhere location that is already active also counts toward
                        // hasOwnBWM.
                        hasOwnBWM = true;
                    }
                }
            } catch (XsiException e) {
                Logger.error(LOG_TAG, "Can't handle anywhere data", e);
            }

            // Handle RO data (205: remote office service)
            if (!controller.ignoreRemoteOffice()) {
	            try {
	                // The caught XsiException covers the server reads and writes in this step.
	                final CallForwardData roDataSet = getMatchingRemoteOffice(ownNumber);
	                if (roDataSet != null) {
	                    if (roDataSet.isActive() != activate) {
	                        // A new CallForwardData copies the number, ring splash flag and ring
	                        // count, and replaces only the active flag. Unlike the other services,
	                        // nothing is refetched into CallSettings afterwards.
	                        final CallForwardData newRoData = new CallForwardData(activate, roDataSet.getNumber(),
	                                roDataSet.isRingSplash(), roDataSet.getNumberOfRings());
	                        xsiRequestManager.setServiceSettings(205, newRoData);
	                        hasChangedRO = true;
	                    } else if (activate && roDataSet.isActive()) {
	                        hasOwnBWM = true;
	                    }
	                }
	            } catch (XsiException e) {
	                Logger.error(LOG_TAG, "Can't handle remote office data", e);
	            }
            }

            // select correct notification
            int notificationId = 0;
            int updatedLabelId = 0;
            int disabledLabelId = 0;
            // Each target state has three format strings: one for all three services, one for two,
            // and one for one. The service display names are passed as format arguments.
            if (activate) {
                notificationId = R.string.push_notification_enable_all;
                updatedLabelId =  R.string.push_notification_enable_both;
                disabledLabelId =  R.string.push_notification_enable_one;
            } else {
                notificationId = R.string.push_notification_disable_all;
                updatedLabelId =  R.string.push_notification_disable_both;
               disabledLabelId =  R.string.push_notification_disable_one;
            }
            
            // all services updated
            if (hasChangedBWA && hasChangedBWM && hasChangedRO) {
                try {
                    // If formatting with the names throws, the bare format string is shown
                    // instead. Every branch below has the same fallback.
                    Toaster.show(ctx, ctx.getString(notificationId, ctx.getString(R.string.callsettings_broadworks_anywhere), ctx.getString(R.string.mobility_enabled), ctx.getString(R.string.callsettings_remote_office)));
                } catch (Exception e) {
                    Toaster.show(ctx, ctx.getString(notificationId));
                }
            // two of three services updated
            } else if (hasChangedBWM && hasChangedRO) {
                try {
                    Toaster.show(ctx, ctx.getString(updatedLabelId, ctx.getString(R.string.mobility_enabled), ctx.getString(R.string.callsettings_remote_office)));
                } catch (Exception e) {
                    Toaster.show(ctx, ctx.getString(updatedLabelId));
                }
            } else if (hasChangedBWA && hasChangedRO) {
                try {
                    Toaster.show(ctx, ctx.getString(updatedLabelId, ctx.getString(R.string.callsettings_broadworks_anywhere), ctx.getString(R.string.callsettings_remote_office)));
                } catch (Exception e) {
                    Toaster.show(ctx, ctx.getString(updatedLabelId));
                }                
            } else if (hasChangedBWA && hasChangedBWM) {
                try {
                    Toaster.show(ctx, ctx.getString(updatedLabelId, ctx.getString(R.string.callsettings_broadworks_anywhere), ctx.getString(R.string.mobility_enabled)));
                } catch (Exception e) {
                    Toaster.show(ctx, ctx.getString(updatedLabelId));
                }                
            // one service updated
            } else if (hasChangedBWA) {
                try {
                    Toaster.show(ctx, ctx.getString(disabledLabelId, ctx.getString(R.string.callsettings_broadworks_anywhere)));
                } catch (Exception e) {
                    Toaster.show(ctx, ctx.getString(disabledLabelId));
                }
            } else if (hasChangedBWM) {
                try {
                    Toaster.show(ctx, ctx.getString(disabledLabelId, ctx.getString(R.string.mobility_enabled)));
                } catch (Exception e) {
                    Toaster.show(ctx, ctx.getString(disabledLabelId));
                }
            } else if (hasChangedRO) {
                try {
                	Toaster.show(ctx, ctx.getString(disabledLabelId, ctx.getString(R.string.callsettings_remote_office)));
                } catch (Exception e) {
                	Toaster.show(ctx, ctx.getString(disabledLabelId));
                }
            // no location updated
            } else if (activate) {
            	// When deactivating with nothing changed, no toast is shown. When activating, the
            	// no-locations toast appears only if nothing was already active.
            	if (!hasOwnBWM) {
            		Toaster.show(ctx, ctx.getString(R.string.push_notification_no_locations));
            	}
            }
        } else if (activate) {
        	// Phone has no address
            Toaster.show(ctx, ctx.getString(R.string.push_notification_no_locations));
        }
    }

    /**
     * Fetches the single mobility record, passing the above-version-20 flag to the request.
     * Returns it only when its mobile number matches ownNumber under the libphonenumber rule.
     * Returns null when the cached settings are missing, the service is not provisioned, the
     * server returns null or the numbers differ.
     */
    public static MobilityData getMobilityData(final String ownNumber) throws XsiException, NullPointerException {

        final CallController controller = CallController.getInstance();
        final CallSettingsData csd = controller.getCachedCallSettingsData();

        if ((csd != null) && csd.isFeatureProvisioned(208)) {
            final XsiClient xsiRequestManager = controller.getXsiRequestManager();
            final boolean aboveR20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
            final MobilityData data = xsiRequestManager.getMobilityData(aboveR20);
            if (data != null) {
                boolean isMatch = false;
                final MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, data.getMobilePhoneNumber());
                if (!MatchType.NO_MATCH.equals(matchType) && !MatchType.NOT_A_NUMBER.equals(matchType)) {
                    isMatch = true;
                }
                if (isMatch) {
                    return data;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the first mobile identity whose number StringUtils.isSamePhoneNumber treats as equal
     * to ownNumber, or null. It is gated on the same mobility feature as getMobilityData.
     */
    public static MobileIdentity getMatchingMobileIdentity(final String ownNumber) throws XsiException, NullPointerException {
        final CallController controller = CallController.getInstance();
        final CallSettingsData csd = controller.getCachedCallSettingsData();

        if ((csd != null) && csd.isFeatureProvisioned(208)) {
            final XsiClient xsiRequestManager = controller.getXsiRequestManager();
        	final Iterator<MobileIdentity> identities = xsiRequestManager.getMobileIdentities().iterator();
        	while (identities.hasNext()) {
        		final MobileIdentity identity = identities.next();
        		if (StringUtils.isSamePhoneNumber(identity.getPhoneNumber(), ownNumber)) {
        			return identity;
        		}
        	}
        }
        return null;
    }

    /**
     * Returns the first anywhere location whose number matches ownNumber under the libphonenumber
     * rule. If several match, only the earliest in the server's list is used. Returns null when
     * the service is not provisioned or nothing matches.
     */
    public static AnywhereLocation getMatchingAnywhereLocation(final String ownNumber) throws XsiException {
        final CallController controller = CallController.getInstance();
        final CallSettingsData csd = controller.getCachedCallSettingsData();

        // 207: BroadWorks Anywhere service
        if ((csd != null) && csd.isFeatureProvisioned(207)) {
            final XsiClient xsiRequestManager = controller.getXsiRequestManager();
            final AnywhereData data = xsiRequestManager.getAnywhereData();
            if (data != null) {
                final Iterator<AnywhereLocation> it = data.getLocations().iterator();
                while (it.hasNext()) {
                    final AnywhereLocation loc = it.next();
                    boolean isMatch = false;
                    final MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, loc.getPhoneNumber());
                    if (!MatchType.NO_MATCH.equals(matchType) && !MatchType.NOT_A_NUMBER.equals(matchType)) {
                        isMatch = true;
                    }
                    if (isMatch) {
                        return loc;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the remote office settings only when their forward number is non-empty and matches
     * ownNumber. An empty number returns null without calling the matcher.
     */
    public static CallForwardData getMatchingRemoteOffice(final String ownNumber) throws XsiException {
        final CallController controller = CallController.getInstance();
        final CallSettingsData csd = controller.getCachedCallSettingsData();

        if ((csd != null) && csd.isFeatureProvisioned(205)) {
            final XsiClient xsiRequestManager = controller.getXsiRequestManager();
            final CallForwardData data = xsiRequestManager.getServiceSettings(205);
            if (data != null) {
                final String physicalNumber = data.getNumber();
                if (!TextUtils.isEmpty(physicalNumber)) {
                    boolean isMatch = false;
                    final MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, physicalNumber);
                    if (!MatchType.NO_MATCH.equals(matchType) && !MatchType.NOT_A_NUMBER.equals(matchType)) {
                        isMatch = true;
                    }
                    if (isMatch) {
                        return data;
                    }
                }
            }
        }
        return null;
    }
}
