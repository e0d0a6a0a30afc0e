/*
 * Keeps per-feature call settings as FeatureState objects and reaches them by integer codes 200 to
 * 222 through featureStateFor. It also keeps a list of service names, which the edition,
 * client-type and capability queries search by exact string. The public feature accessors all go
 * through featureStateFor, and each dereferences its result. setServiceNames must be called before
 * any service-name query, because serviceNames is null until then and contains would throw.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

public final class CallSettingsData implements Serializable {
    /**
     * volatile applies only to these field references, which are set once in the constructor. It
     * does not cover the enabled, provisioned and data fields inside each FeatureState.
     */
    private volatile FeatureState dndFeature;
    private volatile FeatureState callFwdAlwaysFeature;
    private volatile FeatureState callFwdNoAnswerFeature;
    private volatile FeatureState callFwdBusyFeature;
    private volatile FeatureState callFwdNotReachableFeature;
    private volatile FeatureState remoteOfficeFeature;
    private volatile FeatureState hideNumberFeature;
    private volatile FeatureState broadworksAnywhereFeature;
    private volatile FeatureState broadworksMobilityFeature;
    private volatile FeatureState feature211;
    private volatile FeatureState feature212;
    private volatile FeatureState voiceManageFeature;
    private volatile FeatureState feature220;
    private volatile FeatureState feature221;
    private volatile FeatureState voiceThirdPartyFeature;
    private volatile FeatureState feature219;
    private volatile FeatureState license19Feature;
    private volatile FeatureState feature213;
    private volatile FeatureState feature216;
    private volatile FeatureState feature217;
    private volatile FeatureState feature218;
    private volatile FeatureState broadworksImrnFeature;
    private volatile FeatureState personalAssistantFeature;
    
    /**
     * Null until setServiceNames is called. The list is stored by reference, so later changes the
     * caller makes to it are seen by the queries.
     */
    private ArrayList<String> serviceNames;

    /**
     * One feature's state. The defaults are data null and enabled and provisioned false. data is
     * untyped, and toString prints it for the forwarding and remote-office features.
     */
    static final class FeatureState implements Serializable {
        public Object data;
        public boolean enabled;
        public boolean provisioned;
    }

    /**
     * Each of the 23 codes gets its own FeatureState, so setting one feature never changes
     * another. Every code from 200 to 222 therefore resolves to a non-null object.
     */
    public CallSettingsData() {
        this.dndFeature = new FeatureState();
        this.callFwdAlwaysFeature = new FeatureState();
        this.callFwdNoAnswerFeature = new FeatureState();
        this.callFwdBusyFeature = new FeatureState();
        this.callFwdNotReachableFeature = new FeatureState();
        this.remoteOfficeFeature = new FeatureState();
        this.hideNumberFeature = new FeatureState();
        this.broadworksAnywhereFeature = new FeatureState();
        this.broadworksMobilityFeature = new FeatureState();
        this.feature211 = new FeatureState();
        this.feature212 = new FeatureState();
        this.voiceManageFeature = new FeatureState();
        this.feature220 = new FeatureState();
        this.feature221 = new FeatureState();
        this.voiceThirdPartyFeature = new FeatureState();
        this.feature219 = new FeatureState();
        this.license19Feature = new FeatureState();
        this.feature213 = new FeatureState();
        this.feature216 = new FeatureState();
        this.feature217 = new FeatureState();
        this.feature218 = new FeatureState();
        this.broadworksImrnFeature = new FeatureState();
        this.personalAssistantFeature = new FeatureState();
    }

    /**
     * Maps a code to its field. The order does not follow the declarations; for example, 209 is
     * broadworksImrnFeature and 210 is license19Feature. Any code outside 200 to 222 returns null,
     * so every public feature accessor then throws NullPointerException.
     */
    private FeatureState featureStateFor(int feature) {
        switch (feature) {
            case 200:
                return this.dndFeature;
            case 201:
                return this.callFwdAlwaysFeature;
            case 202:
                return this.callFwdNoAnswerFeature;
            case 203:
                return this.callFwdBusyFeature;
            case 204:
                return this.callFwdNotReachableFeature;
            case 205:
                return this.remoteOfficeFeature;
            case 206:
                return this.hideNumberFeature;
            case 207:
                return this.broadworksAnywhereFeature;
            case 208:
                return this.broadworksMobilityFeature;
            case 209:
                return this.broadworksImrnFeature;
            case 210:
                return this.license19Feature;
            case 211:
                return this.feature211;
            case 212:
                return this.feature212;
            case 213:
                return this.feature213;
            case 214:
                return this.voiceManageFeature;
            case 215:
                return this.voiceThirdPartyFeature;
            case 216:
                return this.feature216;
            case 217:
                return this.feature217;
            case 218:
                return this.feature218;
            case 219:
                return this.feature219;
            case 220:
                return this.feature220;
            case 221:
                return this.feature221;
            case 222:
                return this.personalAssistantFeature;
            default:
                return null;
        }
    }

    public final boolean isFeatureEnabled(int feature) {
        // Reads false for any feature that has never been set.
        return this.featureStateFor(feature).enabled;
    }

    public final void setFeatureEnabled(int feature, boolean featureEnabled) {
        this.featureStateFor(feature).enabled = featureEnabled;
    }

    public final boolean isFeatureProvisioned(int feature) {
        return this.featureStateFor(feature).provisioned;
    }

    /**
     * Provisioning is one-way: nothing here clears the flag.
     */
    public final void provisionFeature(int feature) {
        this.featureStateFor(feature).provisioned = true;
        // Provisioning 214 also provisions 220 and 221. Provisioning 220 or 221 on its own does
        // not touch 214.
        if (feature == 214) {
            this.featureStateFor(220).provisioned = true;
            this.featureStateFor(221).provisioned = true;
        }
    }

    public final Object getFeatureData(int feature) {
        // Returns whatever setFeatureData stored, or null if it was never set. Callers must cast
        // the result themselves.
        return this.featureStateFor(feature).data;
    }

    public final void setFeatureData(int feature, Object featureData) {
        this.featureStateFor(feature).data = featureData;
    }

    public final void setServiceNames(ArrayList<String> serviceNames) {
        this.serviceNames = serviceNames;
    }

    public final String getCallCenterEdition() {
        String edition = null;
        // Precedence is Premium, then Standard, then Basic. For example, a list holding both Basic
        // and Standard gives "Call Center - Standard". The result is null when none of the three
        // is present.
        if (this.serviceNames.contains("Call Center - Premium")) {
            return "Call Center - Premium";
        }
        if (this.serviceNames.contains("Call Center - Standard")) {
            edition = "Call Center - Standard";
        } else if (this.serviceNames.contains("Call Center - Basic")) {
            edition = "Call Center - Basic";
        }
        return edition;
    }

    public final String getBusinessCommunicatorMobileType() {
        String mobileType = null;
        // Either name yields the video label, and it is checked before the audio and plain names.
        // The returned labels are lowercase, unlike the service names they are matched from.
        if (this.serviceNames.contains("Client License 17") || this.serviceNames.contains("BroadTouch Business Communicator Mobile - Video")) {
            return "broadtouch business communicator mobile - video";
        }
        if (this.serviceNames.contains("BroadTouch Business Communicator Mobile - Audio")) {
            return "broadtouch business communicator mobile - audio";
        }
        if (this.serviceNames.contains("BroadTouch Business Communicator Mobile")) {
            mobileType = "broadtouch business communicator mobile";
        }
        return mobileType;
    }

    /**
     * Matches the tablet service names but returns the same mobile label strings as
     * getBusinessCommunicatorMobileType. The result is null when no tablet name is present.
     */
    public final String getBusinessCommunicatorTabletType() {
        String tabletType = null;
        if (this.serviceNames.contains("BroadTouch Business Communicator Tablet - Video")) {
            return "broadtouch business communicator mobile - video";
        }
        if (this.serviceNames.contains("BroadTouch Business Communicator Tablet - Audio")) {
            return "broadtouch business communicator mobile - audio";
        }
        if (this.serviceNames.contains("BroadTouch Business Communicator Tablet")) {
            tabletType = "broadtouch business communicator mobile";
        }
        return tabletType;
    }

    public final String getCollaborateMode() {
        // Video counts only when Audio is also present. For example, a list with only "Collaborate
        // - Video" gives "Collaborate-None".
        return this.serviceNames.contains("Collaborate - Audio") ? this.serviceNames.contains("Collaborate - Video") ? "Collaborate-Video" : "Collaborate-Audio" : "Collaborate-None";
    }

    public final boolean hasCollaborateSharing() {
        return this.serviceNames.contains("Collaborate - Sharing");
    }

    public final boolean hasBasicCallLogs() {
        return this.serviceNames.contains("Basic Call Logs");
    }

    public final boolean hasEnhancedCallLogs() {
        return this.serviceNames.contains("Enhanced Call Logs");
    }

    public final boolean hasVoiceMessaging() {
        // Either of the two service names is enough.
        return this.serviceNames.contains("Voice Messaging User") || this.serviceNames.contains("Third-Party Voice Mail Support");
    }

    public final String toString() {
        // Prints the enabled flags for the named features, and data for the forwarding and
        // remote-office features. The numbered features and all provisioned flags are left out.
        return "CallSettingsData [dndEnable=" + this.dndFeature.enabled + ", callFwdAlwaysEnable=" + this.callFwdAlwaysFeature.enabled + ", callFwdAlwaysTn=" + this.callFwdAlwaysFeature.data + ", callFwdNoAnswerEnable=" + this.callFwdNoAnswerFeature.enabled + ", callFwdNoAnswerTn=" + this.callFwdNoAnswerFeature.data + ", callFwdBusyEnable=" + this.callFwdBusyFeature.enabled + ", callFwdBusyTn=" + this.callFwdBusyFeature.data + ", callFwdNotReachableEnable=" + this.callFwdNotReachableFeature.enabled + ", callFwdNotReachableTn=" + this.callFwdNotReachableFeature.data + ", remoteOfficeEnable=" + this.remoteOfficeFeature.enabled + ", remoteOffice-Tn=" + this.remoteOfficeFeature.data + ", hideNumber=" + this.hideNumberFeature.enabled + ", voiceManageEnable=" + this.voiceManageFeature.enabled + ", voiceThirdPartyEnable=" + this.voiceThirdPartyFeature.enabled + ", broadworksAnywhere=" + this.broadworksAnywhereFeature.enabled + ", broadworksMobility=" + this.broadworksMobilityFeature.enabled + ", broadworksImrn=" + this.broadworksImrnFeature.enabled + ", license19=" + this.license19Feature.enabled + " , personalAssistant=" + this.personalAssistantFeature.enabled + "]";
    }
}
