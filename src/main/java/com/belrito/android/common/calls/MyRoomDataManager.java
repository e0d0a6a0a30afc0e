/*
 * Keeps the user's MyRoom conference details in step across the app configuration, the XSI server,
 * XMPP and the chat layer. populateMyRoomData picks one of three sources: UVS session settings
 * when that license is on, an XSI meet-me room found or created on a bridge, or else an
 * auto-provisioned bridge that arrives later through onMyRoomCallBridgeChanged. A successful
 * lookup builds ConferenceData, publishes one copy through updateMyRoomInfo and hands one to
 * ChatManager, followed by a change notification. The myRoomBridge and myRoomData fields carry the
 * current bridge and the last given info between calls. storeOwnConferenceData fills the caches
 * that getConferenceData matches dialled numbers against.
 */
package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.conference.BridgeData;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.conference.ConferenceRoomData;
import com.belrito.android.xsilibrary.core.CollaborateData;
import com.belrito.android.xsilibrary.core.CollaborateRoom;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.bridge.MyRoomCallBridge;
import com.belrito.xmpp.android.bridge.MyRoomCallBridgeListener;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class MyRoomDataManager implements MyRoomCallBridgeListener {
    
    private ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * Current MyRoom bridge, set by setMyRoomData, updateMyRoomBridgeData and an enabled bridge in
     * onMyRoomCallBridgeChanged; set to null on the listener path until a bridge arrives.
     */
    private ConferenceRoomData myRoomBridge;
    /**
     * Info from the last enabled populateMyRoomData call; updateMyRoomBridgeData passes it as the
     * first argument of updateMyRoomInfo and to disableMyRoomConference.
     */
    private ConferenceData myRoomData = new ConferenceData();
    /**
     * Meet-me bridges cached by storeOwnConferenceData; null until a fetch succeeds, and a failed
     * fetch keeps the previous list.
     */
    private ArrayList<BridgeData> ownConfereceData;

    /**
     * UVS session settings cached by storeOwnConferenceData, fetched only while the UVS license is
     * on.
     */
    private CollaborateData ownUVSData;

    /**
     * When MyRoom is off in the configuration it clears the room id and conference info and stops.
     * Otherwise it records the info and locus id and picks a source; the UVS check comes first, so
     * a UVS license wins over XSI MyRoom when both are enabled.
     */
    public void populateMyRoomData( String locusId, ConferenceData myRoomInfoData ) { 
        if( !app.getUcConfiguration().isMyRoomEnabled() ) {
            disableMyRoom(locusId, myRoomInfoData); 
            return; 
        }
        /* Updating MyRoom data */
        this.myRoomData = myRoomInfoData;
        // A null locus id keeps the chat manager's previous room id.
        if(locusId != null) {
            ChatManager.getInstance().setMyRoomId(locusId);
        }
        
        if (LicenseManager.getInstance().isUvsEnabled()) {
          try {
              setMyRoomUvsData(myRoomInfoData);
          } catch (XsiException e) {
              handleXsiException(e, myRoomInfoData);
          }
        } else if( app.getUcConfiguration().isXsiMyRoomEnabled() ) {
            
            /* Process chat meeting data */
            try {
                setMyRoomData(myRoomInfoData);
            } catch (XsiException e) {
                handleXsiException(e, myRoomInfoData);
            }

            // Added even when setMyRoomData failed above, so the auto-provisioned bridge is
            // registered whatever the XSI outcome.
            MyRoomCallBridge autoProvBridge = new MyRoomCallBridge();
            autoProvBridge.setAutoProvisioned();

            app.getXmppManager().addBridge(autoProvBridge);
        } else {
            // No XSI source: chat gets empty info and myRoomBridge is dropped until the XMPP layer
            // reports a bridge to onMyRoomCallBridgeChanged.
            ChatManager.getInstance().setMyRoomInfoData(new ConferenceData());
            myRoomBridge = null;

            /* Listen MyRoom */
            app.getXmppManager().addBridgeListener(this);
        }
    }

    public ConferenceRoomData getMyRoomBridgeData() {
        return myRoomBridge; 
    }

    /**
     * Builds a bridge from an explicit dial number, conference id, moderator pin and security pin,
     * registers it with XMPP and mirrors it into myRoomBridge. The published info carries the
     * conference id as access code; the same object is then rebuilt with the moderator pin for
     * chat, so publishing after the second build would send the pin instead of the id.
     */
    public void updateMyRoomBridgeData(String dial, String id, String pin, String securityPin) {
        /* Constructing MyRoom conference object structure for internal use */
        MyRoomCallBridge autoProvBridge = new MyRoomCallBridge();
        autoProvBridge.setDialNumber(dial);
        autoProvBridge.setConferenceId(id);
        autoProvBridge.setModeratorPin(pin);
        autoProvBridge.setSecurityPin(securityPin);

        app.getXmppManager().addBridge(autoProvBridge);

        BridgeData meeting = new BridgeData(autoProvBridge.getDialNumber(), "",
                autoProvBridge.getDialNumber(), autoProvBridge.getDialNumber(), "", true);
        ConferenceRoomData bridgeData = new ConferenceRoomData(meeting, autoProvBridge.getConferenceId(), "MyRoom",
                "", true, "", "");
        bridgeData.setModeratorPin(autoProvBridge.getModeratorPin());
        bridgeData.setSecurityPin(autoProvBridge.getSecurityPin());
        myRoomBridge = bridgeData; 

        // A disabled bridge still replaces myRoomBridge above, but empty conference info is
        // published.
        if (autoProvBridge.isEnabled()) {
            /* Process chat meeting data */
            ConferenceData infoData = new ConferenceData();
            infoData.setType(app.getUcConfiguration().getMyRoomType());
            infoData.setDialNumber(handleNationalPrefix(dial));
            infoData.setAccessCode(id);
            infoData.setBridgeId(bridgeData.getBridge().getId());
            if (!TextUtils.isEmpty(securityPin)) {
                infoData.setSecurityPin(securityPin);
            }
            infoData.build();
            app.getXmppManager().updateMyRoomInfo(myRoomData, infoData);
            
            infoData.setAccessCode(pin);
            infoData.build();

            ChatManager.getInstance().setMyRoomInfoData(infoData);
            ChatManager.getInstance().notifyMyRoomChanged();
        } else {
            disableMyRoomConference(myRoomData);
        }
    }

    /**
     * Receives the bridge asked for by addBridgeListener. A disabled bridge leaves
     * myRoomBridge and the chat data as they were, but listeners are still notified.
     */
    @Override
    public void onMyRoomCallBridgeChanged(MyRoomCallBridge autoProvBridge) {
        if (autoProvBridge.isEnabled()) {
            BridgeData b = new BridgeData(autoProvBridge.getDialNumber(), "", autoProvBridge.getDialNumber(),
                    autoProvBridge.getDialNumber(), "", true);
            ConferenceRoomData bridgeData = new ConferenceRoomData(b, autoProvBridge.getConferenceId(), "MyRoom", "", true, "", "");
            bridgeData.setModeratorPin(autoProvBridge.getModeratorPin());
            bridgeData.setSecurityPin(autoProvBridge.getSecurityPin());
            myRoomBridge = bridgeData;
            
            /* Process chat meeting data */
            ConferenceData infoData = new ConferenceData();
            infoData.setType(app.getUcConfiguration().getMyRoomType());
            // Unlike updateMyRoomBridgeData, nothing is published to XMPP here; only chat receives
            // the info, with the moderator pin as access code.
            infoData.setDialNumber(handleNationalPrefix(bridgeData.getBridge().getPhoneNumber()));
            infoData.setBridgeId(bridgeData.getBridge().getId());
            if (!TextUtils.isEmpty(bridgeData.getSecurityPin())) {
                infoData.setSecurityPin(bridgeData.getSecurityPin());
            }
            infoData.setAccessCode(bridgeData.getModeratorPin());
            infoData.build();
            ChatManager.getInstance().setMyRoomInfoData(infoData);
            ChatManager.getInstance().notifyMyRoomChanged();
        }
        ChatManager.getInstance().notifyMyRoomChanged();
    }

    /**
     * Looks up the configured room name on the default bridge, or on the active bridge when none
     * is configured, and creates it the same way if it is missing. A room that also fails to
     * create raises NetworkProblemException, which populateMyRoomData handles like any other XSI
     * error; an existing but inactive room is refreshed first.
     */
    private void setMyRoomData( ConferenceData myRoomInfoData ) throws XsiException {
        /* Get Collaborate settings */
        String moderator = app.getUcConfiguration().getMyRoomDefaultBridge();
        String roomName = app.getUcConfiguration().getMyRoomName();
        
        /* XSI request room info */
        ConferenceRoomData bridgeData = null; 
        
        XsiClient xsManager = app.getXsiClient();
        if(TextUtils.isEmpty(moderator)) {
            bridgeData = xsManager.findRoomOnActiveBridge( roomName ); 
        }
        else {
            bridgeData = xsManager.findRoomOnBridge( roomName, moderator );
        }
        
        
        /* If XSI fails */
        if(bridgeData == null) { 
            /* Trying to create MyRoom instead */
            
            if(TextUtils.isEmpty(moderator) == true) {
                bridgeData = xsManager.createRoomOnActiveBridge(roomName); 
            } else {
                bridgeData = xsManager.createRoomOnBridge(roomName, moderator);
            }
            
            if(bridgeData == null) {
                throw new NetworkProblemException(); 
            }
        }
        /* Else start the bridge if it's not active */
        else if( !bridgeData.isActive() ) {
            xsManager.refreshRoom( bridgeData );
        }
        
        myRoomBridge = bridgeData;

        ConferenceData infoData = new ConferenceData();
        infoData.setType(app.getUcConfiguration().getMyRoomType());
        infoData.setDialNumber(handleNationalPrefix(bridgeData.getBridge().getPhoneNumber()));
        infoData.setAccessCode(bridgeData.getConferenceId());
        infoData.setBridgeId(bridgeData.getBridge().getId());
        if (!TextUtils.isEmpty(bridgeData.getSecurityPin())) {
            infoData.setSecurityPin(bridgeData.getSecurityPin());
        }
        infoData.build();
        // The published copy uses the conference id as access code, while the chat copy below uses
        // the moderator pin.
        app.getXmppManager().updateMyRoomInfo(myRoomInfoData, infoData);
        
        ConferenceData infoPerspectiveData = new ConferenceData();
        infoPerspectiveData.setType(app.getUcConfiguration().getMyRoomType());
        infoPerspectiveData.setDialNumber(handleNationalPrefix(bridgeData.getBridge().getPhoneNumber()));
        infoPerspectiveData.setBridgeId(bridgeData.getBridge().getId());
        infoPerspectiveData.setAccessCode(bridgeData.getModeratorPin());
        if (!TextUtils.isEmpty(bridgeData.getSecurityPin())) {
            infoPerspectiveData.setSecurityPin(bridgeData.getSecurityPin());
        }
        infoPerspectiveData.build();
        ChatManager.getInstance().setMyRoomInfoData(infoPerspectiveData);
        ChatManager.getInstance().notifyMyRoomChanged();

    }

    /**
     * Null session settings raise NetworkProblemException. The dial number falls back to the
     * extension when no phone number is set. Only the first room whose type is exactly "MyRoom" is
     * used; with none, nothing is published and chat keeps its previous info.
     */
    private void setMyRoomUvsData(ConferenceData myRoomInfoData) throws XsiException {
        CollaborateData collaborateData = app.getXsiClient().getSessionSettings();
        if(collaborateData == null) {
            throw new NetworkProblemException();
        }

        ConferenceData infoData = new ConferenceData();
        infoData.setBridgeId(collaborateData.getBridgeId());
        infoData.setType(app.getUcConfiguration().getMyRoomType());
        if (TextUtils.isEmpty(collaborateData.getPhoneNumber())) {
            infoData.setDialNumber(handleNationalPrefix(collaborateData.getExtension()));
        } else {
            infoData.setDialNumber(handleNationalPrefix(collaborateData.getPhoneNumber()));            
        }

        for( CollaborateRoom room : collaborateData.getRooms() ) {
            if("MyRoom".equals( room.getType() ) == false) {
                continue; // skip all other than MyRoom 
            }
            
            infoData.setAccessCode(room.getId());
            infoData.build(); 
            app.getXmppManager().updateMyRoomInfo(myRoomInfoData, infoData);
            
            ChatManager.getInstance().setMyRoomInfoData(infoData);
            ChatManager.getInstance().notifyMyRoomChanged();
            break;
        }
    }

    /**
     * A missing meet-me bridge disables the conference; any other XSI error hands the incoming
     * info to chat as it was given.
     */
    private void handleXsiException( XsiException ex, ConferenceData myRoomInfoData )
    {
        if(ex instanceof NoActiveMeetMeBridgeException) {
            disableMyRoomConference(myRoomInfoData);
        }
        else {
            ChatManager.getInstance().setMyRoomInfoData(myRoomInfoData);    
        }
        
    }

    /**
     * Replaces the XMPP room id for locusId and the chat room id with empty strings, then
     * publishes empty conference info.
     */
    private void disableMyRoom( String locusId, ConferenceData myRoomInfoData ) {
        app.getXmppManager().changeMyRoomId( locusId, "" );
        ChatManager.getInstance().setMyRoomId("");
        
        disableMyRoomConference(myRoomInfoData);
    }

    /**
     * Publishes a fresh empty ConferenceData in place of myRoomInfoData and gives chat a separate
     * empty object, so the two are never shared.
     */
    private void disableMyRoomConference( ConferenceData myRoomInfoData )
    {
        app.getXmppManager().updateMyRoomInfo(myRoomInfoData, new ConferenceData());
        ChatManager.getInstance().setMyRoomInfoData(new ConferenceData());
    }
    
    /**
     * Runs only when CallSettings' version check passes. Each fetch is logged and skipped on
     * XsiException, so one failing does not block the other.
     */
    public void storeOwnConferenceData() {
        if(CallSettings.getInstance().isBroadWorksVersionAbove20()) {
            XsiClient xsiManager = ClientCommonApplication.getInstance().getXsiClient();
            try {
                ownConfereceData = xsiManager.getMeetMeBridges();
            } catch (XsiException ex) {
                Logger.error(Logger.getTag(MyRoomDataManager.class), "",  ex);
            }
            
            if (LicenseManager.getInstance().isUvsEnabled()) {
                try {
                    ownUVSData = xsiManager.getSessionSettings();
                } catch (XsiException ex) {
                    Logger.error(Logger.getTag(MyRoomDataManager.class), "",  ex);
                }
            }
        }
    }
    
    /**
     * The UVS check wins. Otherwise the first non-null bridge whose phone number or extension
     * matches makes the number a Meet-me entry. An empty id, unset caches or no match return an
     * empty ConferenceData. Only the UVS result carries a bridge id, falling back to the cached
     * one when none is passed; only the Meet-me result carries the security pin. The locus id
     * becomes the access code in both.
     */
    public ConferenceData getConferenceData(String id, String locusId, String securityPin, String bridgeId) {
        ConferenceData infoPerspectiveData = new ConferenceData();
        if(TextUtils.isEmpty(id) == false) {            
            if (ownUVSData != null && (StringUtils.isSamePhoneNumber(id, ownUVSData.getPhoneNumber()) || StringUtils.isSamePhoneNumber(id, ownUVSData.getExtension()))) {
                infoPerspectiveData.setDialNumber(id);
                infoPerspectiveData.setType("UVS");      
                if(TextUtils.isEmpty(bridgeId)) {
                    infoPerspectiveData.setBridgeId(ownUVSData.getBridgeId());
                } else {
                    infoPerspectiveData.setBridgeId(bridgeId);
                }
                infoPerspectiveData.setAccessCode(locusId);
            } else if (ownConfereceData != null && !ownConfereceData.isEmpty()) { 
                for(BridgeData meetingData : ownConfereceData) {
                    if(meetingData == null) {
                        continue;
                    }
                    if(StringUtils.isSamePhoneNumber(id, meetingData.getPhoneNumber())
                            || StringUtils.isSamePhoneNumber(id, meetingData.getExtension())) {
                        infoPerspectiveData.setDialNumber(id);
                        infoPerspectiveData.setType("Meet-me");      
                        infoPerspectiveData.setAccessCode(locusId);
                        if (!TextUtils.isEmpty(securityPin)) {
                            infoPerspectiveData.setSecurityPin(securityPin);
                        }
                        break;
                    }
                }
                
            } 
        }
        
        return infoPerspectiveData;
    }
    
    /**
     * Turns a national number into international form using the user profile. Example: prefix "0",
     * country code "49" and input "0301234" drop the "0" and return "+49301234". Empty input,
     * numbers already starting with "+" or a missing profile come back unchanged; with an empty
     * country code the prefix is still stripped but no "+" is added.
     */
    private String handleNationalPrefix( String phoneNumber ) {
        if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.startsWith("+")) {
            UserProfileData uData = ClientCommonApplication.getInstance().getUserProfileData();
            if (uData != null) {
                if (!TextUtils.isEmpty(uData.getNationalPrefix())
                        && phoneNumber.startsWith(uData.getNationalPrefix())) {
                    phoneNumber = phoneNumber.substring(uData.getNationalPrefix().length());
                }

                if (!TextUtils.isEmpty(uData.getCountryCode())) {
                    phoneNumber = "+" + uData.getCountryCode() + phoneNumber;
                }
            }
        }
        
        return phoneNumber;
    }

    
}
