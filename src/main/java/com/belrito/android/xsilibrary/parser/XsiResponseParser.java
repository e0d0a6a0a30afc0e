/*
 * Turns XML service responses read from a Reader into the library's model objects, with one public
 * static method per kind of response and no shared state besides the log tag. Each method first
 * calls createParser, which rejects a null reader, an HTML page or an ErrorInfo document by
 * throwing, and leaves the parser on the first tag. The method then walks the event stream once.
 * It keeps the latest start tag in currentTag, raises flags when the expected root or section tag
 * appears, copies TEXT events into locals, and builds objects at end tags or after the loop. Most
 * methods turn a missing root tag, or any exception during the walk, into NetworkProblemException.
 */
package com.belrito.android.xsilibrary.parser;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.conference.BridgeData;
import com.belrito.android.xsilibrary.conference.ConferenceRoomData;
import com.belrito.android.xsilibrary.model.Contact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.ErrorInfo;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.VoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterAgent;
import com.belrito.android.xsilibrary.core.UnavailableCodes;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallStartData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.Command;
import com.belrito.android.xsilibrary.core.CommandVersion;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocation;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.CollaborateData;
import com.belrito.android.xsilibrary.core.CollaborateRoom;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.ServiceCodes;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XsiResponseParser {

    private static final String LOG_TAG = Logger.getTag(XsiResponseParser.class);

    /**
     * Reads mobility settings. isAbove21 picks one of two tag vocabularies for the same five
     * values, so the caller must pass the flag that matches the response format. With the wrong
     * set, only the tags both formats share are found: the two alert flags and the call-control
     * flag. The other values keep their defaults. Returns a populated MobilityData, or throws
     * NetworkProblemException when neither accepted root tag was seen or parsing failed.
     */
    public static MobilityData parseMobilityData(Reader response, boolean isAbove21) throws XsiException {
        XmlPullParser xpp = createParser(response);
        MobilityData bwMobilityData = new MobilityData();

        try {
            // After createParser the parser already sits on the first event, normally the root
            // start tag, so the loop sees the root as its first event and can raise bProperXml
            // from it.
            int eventType = xpp.getEventType();

            String currentTag = null;

            String mobilePhoneNumber = null;
            String phonesToRing = null;

            // The flags start false, so a flag tag missing from the response is reported as false
            // rather than left unset.
            boolean bActive = false;
            boolean bAlertClickToDialCalls = false;
            boolean bAlertGroupPagingCalls = false;
            boolean bCallControl = false;
            boolean bUseDiversionInhibitor = false;
            boolean bAnswerConf = false;

            // Set when either accepted root tag starts. Every field capture below is gated on it,
            // so text from any other document is ignored and the method ends by throwing.
            boolean bProperXml = false;
            // True between the start and end of mobileNumbersAlertList. It keeps list entries out
            // of the single-number field and routes them into mobileNumbersAlertList instead.
            boolean isInMobileNumbersArrayList = false;
            ArrayList<String> mobileNumbersAlertList = new ArrayList<String>();

            String ACTIVE_TAG;
            String MOBILE_NUMBER_TAG;
            String DEVICES_TO_RING_TAG;
            String USE_DIVERSIONINHIBITOR_TAG;
            String ANSWER_CONFIRMATION_REQUIRED_TAG;

            // Both branches assign all five tag names, so each later comparison has a non-null
            // receiver whichever format is chosen.
            if (isAbove21) {
                ACTIVE_TAG = "enableAlerting";
                MOBILE_NUMBER_TAG = "mobileNumber";
                DEVICES_TO_RING_TAG = "devicesToRing";
                USE_DIVERSIONINHIBITOR_TAG = "useDiversionInhibitor";
                ANSWER_CONFIRMATION_REQUIRED_TAG = "answerConfirmationRequired";
            } else {
                ACTIVE_TAG = "active";
                MOBILE_NUMBER_TAG = "mobilePhoneNumber";
                DEVICES_TO_RING_TAG = "phonesToRing";
                USE_DIVERSIONINHIBITOR_TAG = "enableDiversionInhibitor";
                ANSWER_CONFIRMATION_REQUIRED_TAG = "requireAnswerConfirmation";
            }

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // currentTag holds the most recent start tag and is cleared at every end tag.
                    // A TEXT event is therefore attributed to a field only when it sits directly
                    // inside that field's element. Whitespace between elements arrives with a
                    // container name or null and matches nothing.
                    currentTag = xpp.getName();
                    if ("BroadWorksMobility".equals(currentTag) || "BroadWorksMobilityMobileIdentity".equals(currentTag))
                        bProperXml = true;
                    if ("mobileNumbersAlertList".equals(currentTag))
                        isInMobileNumbersArrayList = true;
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        if (DEVICES_TO_RING_TAG.equals(currentTag)) {
                            phonesToRing = xpp.getText();
                        } else if (MOBILE_NUMBER_TAG.equals(currentTag) && !isInMobileNumbersArrayList) {
                            mobilePhoneNumber = xpp.getText();
                        } else if (ACTIVE_TAG.equals(currentTag)) {
                            // Boolean tags compare case-insensitively with "true", so "TRUE" and
                            // "True" count as true. Any other text, including an empty or
                            // malformed value, counts as false.
                            bActive = "true".equalsIgnoreCase(xpp.getText());
                        } else if ("alertClickToDialCalls".equals(currentTag)) {
                            bAlertClickToDialCalls = "true".equalsIgnoreCase(xpp.getText());
                        } else if ("alertGroupPagingCalls".equals(currentTag)) {
                            bAlertGroupPagingCalls = "true".equalsIgnoreCase(xpp.getText());
                        } else if ("broadworksCallControl".equals(currentTag)) {
                            bCallControl = "true".equalsIgnoreCase(xpp.getText());
                        } else if (USE_DIVERSIONINHIBITOR_TAG.equals(currentTag)) {
                            bUseDiversionInhibitor = "true".equalsIgnoreCase(xpp.getText());
                        } else if (ANSWER_CONFIRMATION_REQUIRED_TAG.equals(currentTag)) {
                            bAnswerConf = "true".equalsIgnoreCase(xpp.getText());
                        }
                    }
                    // This collection is not gated on bProperXml; it depends only on being inside
                    // the list element. Entries gathered this way are still discarded when the
                    // root check fails, because the result is then replaced by an exception.
                    if (isInMobileNumbersArrayList) {
                        if ("mobileNumber".equals(currentTag)) {
                            mobileNumbersAlertList.add(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Uses the parser's current name rather than currentTag. currentTag was
                    // already cleared by the last child's end tag and would not equal the list tag
                    // here.
                    if ("mobileNumbersAlertList".equals(xpp.getName()))
                        isInMobileNumbersArrayList = false;
                    currentTag = null;
                }
                eventType = xpp.next();
            }

            // String setters are skipped for absent values, so the model keeps whatever it
            // initialised them to. The booleans and the list are always set, the list possibly
            // empty.
            if (bProperXml) {
                if (phonesToRing != null)
                    bwMobilityData.setDevicesToRing(phonesToRing);

                if (mobilePhoneNumber != null)
                    bwMobilityData.setMobileNumber(mobilePhoneNumber);

                bwMobilityData.setActive(bActive);
                bwMobilityData.setAlertClickToDialCalls(bAlertClickToDialCalls);
                bwMobilityData.setAlertGroupPagingCalls(bAlertGroupPagingCalls);
                bwMobilityData.setCallControl(bCallControl);
                bwMobilityData.setUseDiversionInhibitor(bUseDiversionInhibitor);
                bwMobilityData.setAnswerConfirmationRequired(bAnswerConf);
                bwMobilityData.setMobileNumbersAlertList(mobileNumbersAlertList);
            } else {
                bwMobilityData = null;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "cannot parse BroadWorksMobility", e);
            bwMobilityData = null;
        }
        if (bwMobilityData == null) {
            throw new NetworkProblemException();
        }
        return bwMobilityData;
    }

    /**
     * Collects received, placed and missed call records, basic or enhanced, into a CallLogData and
     * calls finishParsing on it before returning. Unlike most methods here, a document without
     * either root tag is not rejected: the loop adds nothing and an empty CallLogData is returned.
     * Only an exception during the walk leads to NetworkProblemException.
     */
    public static CallLogData parseCallLogs(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        CallLogData callLogData = new CallLogData();

        try {
            String mainTagBasic = "CallLogs";
            String mainTagEnhanced = "EnhancedCallLogs";

            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            // Starts at -1, so an entry that appears before any section tag is stored with type
            // -1.
            int currentType = -1;
            String currentTag = null;

            boolean bProperXmlEntry = false;
            // One CallRecord is filled across the events of an entry and replaced with a fresh one
            // when the entry closes. Fields therefore never leak from one entry into the next.
            CallRecord temp = new CallRecord();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if (mainTagBasic.equals(currentTag) || mainTagEnhanced.equals(currentTag)) {
                        bProperXml = true;
                    } else if ("received".equals(currentTag)) {
                        // Each section tag sets the code that is stamped on every entry closing
                        // inside it: received 64, placed 32, missed 128.
                        currentType = 64;
                        bProperXmlEntry = false;
                    } else if ("placed".equals(currentTag)) {
                        currentType = 32;
                        bProperXmlEntry = false;
                    } else if ("missed".equals(currentTag)) {
                        currentType = 128;
                        bProperXmlEntry = false;
                    } else if ("callLogsEntry".equals(currentTag) || "enhancedCallLogsExtendedEntry".equals(currentTag)) {
                        // The entry tag decides whether the record is marked enhanced. Both entry
                        // forms fill the same record fields.
                        temp.setEnhanced("enhancedCallLogsExtendedEntry".equals(currentTag));
                        bProperXmlEntry = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text is captured only after the root tag has appeared and an entry tag has
                    // opened within the current section. Each section start tag clears the entry
                    // flag until the next entry begins.
                    if (bProperXml && bProperXmlEntry) {
                        // Each field accepts the tag of either format. A basic entry's name and an
                        // enhanced entry's presentation name end up in the same record property.
                        if ("name".equals(currentTag) || "callingPresentationName".equals(currentTag)) {
                            temp.setName(xpp.getText());
                        } else if ("phoneNumber".equals(currentTag) || "callingPresentationNumber".equals(currentTag)) {
                            temp.setNumber(xpp.getText());
                        } else if ("time".equals(currentTag)) {
                            // Times go through parseDate, which substitutes the current time for
                            // text it cannot read instead of failing the whole log.
                            Date time = parseDate(xpp.getText());
                            temp.setTime(time);
                        } else if ("callLogId".equals(currentTag)) {
                            temp.setCallId(xpp.getText());
                        } else if ("subscriberType".equals(currentTag)) {
                            temp.setSubscriberType(xpp.getText());
                        } else if ("dialedNumber".equals(currentTag)) {
                            temp.setDialedNumber(xpp.getText());
                        } else if ("calledNumber".equals(currentTag)) {
                            temp.setCalledNumber(xpp.getText());
                        } else if ("calledDirectoryName".equals(currentTag)) {
                            temp.setCalledDirectoryName(xpp.getText());
                        } else if ("calledGroupId".equals(currentTag)) {
                            temp.setCalledGroupId(xpp.getText());
                        } else if ("connectedNumber".equals(currentTag)) {
                            temp.setConnectedNumber(xpp.getText());
                        } else if ("connectedName".equals(currentTag)) {
                            temp.setConnectedName(xpp.getText());
                        } else if ("basicCallType".equals(currentTag)) {
                            temp.setBasicCallType(xpp.getText());
                        } else if ("startTime".equals(currentTag)) {
                            // startTime, answerTime and releaseTime go through Long.parseLong. A
                            // non-numeric or empty value throws NumberFormatException, which
                            // aborts the whole parse and ends in NetworkProblemException; records
                            // already added are lost with it.
                            temp.setStartTime(Long.parseLong(xpp.getText()));
                        } else if ("answerTime".equals(currentTag)) {
                            temp.setAnswerTime(Long.parseLong(xpp.getText()));
                        } else if ("releaseTime".equals(currentTag)) {
                            temp.setReleaseTime(Long.parseLong(xpp.getText()));
                        } else if ("securityClassification".equals(currentTag)) {
                            temp.setSecurityClassification(xpp.getText());
                        } else if ("redirectingNumber".equals(currentTag)) {
                            temp.setRedirectingNumber(xpp.getText());
                        } else if ("redirectingName".equals(currentTag)) {
                            temp.setRedirectingName(xpp.getText());
                        } else if ("redirectingReason".equals(currentTag)) {
                            temp.setRedirectingReason(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String endTag = xpp.getName();
                    // Records are added only after the root has been seen. The type stamped is
                    // that of the most recent section start tag; for example, an entry closed
                    // inside placed gets 32.
                    if (bProperXml)
                        if ("callLogsEntry".equals(endTag) || "enhancedCallLogsExtendedEntry".equals(endTag)) {
                            temp.setType(currentType);
                            callLogData.addCallRecord(temp);

                            temp = new CallRecord();
                        }

                    // Clearing here keeps the text between one field's end and the next field's
                    // start from being assigned to the previous field.
                    currentTag = null;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseCallLogXmlResponse", e);
            callLogData = null;
        }
        if (callLogData == null) {
            throw new NetworkProblemException();
        }
        // finishParsing runs only on data that parsed without an exception, after all records are
        // added.
        callLogData.finishParsing();
        return callLogData;
    }

    /**
     * Reads an RFC 3339 timestamp through android.text.format.Time in UTC and converts it to a
     * Date; toMillis(true) tells Time to ignore its daylight-saving flag. Text that Time cannot
     * parse is logged and replaced with the current time, so a caller cannot tell a bad timestamp
     * from a call made just now.
     */
    private static Date parseDate(String date) {
        Date result;
        try {
            Time time = new Time(Time.TIMEZONE_UTC);
            time.parse3339(date);
            result = new Date(time.toMillis(true));
        } catch (TimeFormatException e) {
            Logger.logWarning("CommonFunction", "date=" + date);
            Logger.logWarning("CommonFunction", e.toString());
            result = new Date();
        }

        return result;
    }

    /*
     * Parse to get value of <totalAvailableRecords>
     * Return 0 if it is missing
     */
    public static int parseDirectoryTotal(Reader response, ArrayList<Contact> orig) throws XsiException {
        // Parses one page of the enterprise directory. Each entry element becomes a Contact
        // appended to orig, which is neither cleared nor replaced, so calling this once per page
        // accumulates all pages in one list. The return value is the server's total record count,
        // not the number of contacts added. For example, a page of 50 entries with a total of 250
        // adds 50 and returns 250.
        XmlPullParser xpp = createParser(response);

        String currentTotal = null;
        String firstName = null;
        String lastName = null;

        // One Contact is filled across an entry's events. First and last names are held in locals
        // and set on it only when the entry closes.
        Contact temp = new Contact();

        boolean bProperXml = false;

        try {
            // The directory type is fixed to ENTERPRISE, so the root and entry tag names come from
            // that constant. parseSubDirectoryTotal handles the other directory types.
            DirectoryType type = DirectoryType.ENTERPRISE;

            int eventType = xpp.getEventType();

            String currentTag = null;

            // Set at the first entry start tag and not cleared afterwards, so from then on any
            // matching field tag fills the current Contact.
            boolean bProperXmlEntryDetail = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if (type.getMainTag().equals(currentTag)) {
                        bProperXml = true;
                    } else if (type.getEntryTag().equals(currentTag)) {
                        bProperXmlEntryDetail = true;
                    }

                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        // The total is captured whether or not an entry is open, and a later
                        // occurrence replaces an earlier one.
                        if ("totalAvailableRecords".equals(currentTag)) {
                            currentTotal = xpp.getText();
                        }

                        if (bProperXmlEntryDetail) {
                            if ("firstName".equals(currentTag)) {
                                firstName = xpp.getText();
                            } else if ("lastName".equals(currentTag)) {
                                lastName = xpp.getText();
                            } else if ("number".equals(currentTag)) {
                                temp.setNumber(xpp.getText());
                            } else if ("extension".equals(currentTag)) {
                                temp.setExtension(xpp.getText());
                            } else if ("mobile".equals(currentTag)) {
                                temp.setMobile(xpp.getText());
                            } else if ("impId".equals(currentTag)) {
                                temp.setImpId(xpp.getText());
                            } else if ("userId".equals(currentTag)) {
                                temp.setId(xpp.getText());
                            } else if ("emailAddress".equals(currentTag)) {
                                temp.setEmailAddress(xpp.getText());
                            } else if ("addressLine1".equals(currentTag)) {
                                temp.setAddressLine1(xpp.getText());
                            } else if ("addressLine2".equals(currentTag)) {
                                temp.setAddressLine2(xpp.getText());
                            } else if ("city".equals(currentTag)) {
                                temp.setCity(xpp.getText());
                            } else if ("state".equals(currentTag)) {
                                temp.setState(xpp.getText());
                            } else if ("zip".equals(currentTag)) {
                                temp.setZip(xpp.getText());
                            } else if ("country".equals(currentTag)) {
                                temp.setCountry(xpp.getText());
                            } else if ("bridgeId".equals(currentTag)) {
                                temp.setBridgeId(xpp.getText());
                            } else if ("roomId".equals(currentTag)) {
                                temp.setRoomId(xpp.getText());
                            } else if ("groupId".equals(currentTag)) {
                                temp.setGroupId(xpp.getText());
                            } else if ("title".equals(currentTag)) {
                                temp.setTitle(xpp.getText());
                            } else if ("yahooId".equals(currentTag)) {
                                temp.setYahooId(xpp.getText());
                            } else if ("location".equals(currentTag)) {
                                temp.setLocation(xpp.getText());
                            } else if ("department".equals(currentTag)) {
                                temp.setDepartment(xpp.getText());
                            } else if ("pager".equals(currentTag)) {
                                temp.setPager(xpp.getText());
                            } else if ("hiranganaFirstName".equals(currentTag)) {
                                temp.setHgFirstName(xpp.getText());
                            } else if ("hiranganaLastName".equals(currentTag)) {
                                temp.setHgLastName(xpp.getText());
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Compares the parser's current name, not currentTag, because currentTag has
                    // already been cleared by the last field's end tag. The filled Contact goes
                    // into orig and the name locals reset, so names from one entry never reach the
                    // next.
                    if (bProperXml && type.getEntryTag().equals(xpp.getName())) {
                        temp.setFirstName(firstName);
                        temp.setLastName(lastName);
                        orig.add(temp);

                        temp = new Contact();

                        firstName = null;
                        lastName = null;
                    }
                    currentTag = null;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // This method throws directly from the catch. Contacts added to orig before the
            // failure stay in the caller's list.
            Logger.logError(LOG_TAG, "parseDirTotalXmlResponse", e);
            throw new NetworkProblemException();
        }

        // A missing root or an empty total gives 0. The Integer.valueOf call sits outside the try,
        // so a non-numeric total surfaces as NumberFormatException rather than
        // NetworkProblemException.
        return bProperXml && !TextUtils.isEmpty(currentTotal) ? Integer.valueOf(currentTotal) : 0;
    }

    /**
     * Same page-and-total contract as parseDirectoryTotal, for any DirectoryType. ENTERPRISE is
     * delegated there. Other types read only a name and a number per entry, using that type's root
     * and entry tag names.
     */
    public static int parseSubDirectoryTotal(Reader response, ArrayList<Contact> orig, DirectoryType subDirectoryType) throws XsiException {
        int result;

        // Calling equals on the constant keeps a null subDirectoryType out of this branch. A null
        // type then reaches getMainTag inside the try below, where the resulting exception ends in
        // NetworkProblemException.
        if (DirectoryType.ENTERPRISE.equals(subDirectoryType)) {
            result = parseDirectoryTotal(response, orig);
        } else {

            XmlPullParser xpp = createParser(response);

            String currentTotal = null;
            String name = null;

            Contact temp = new Contact();

            boolean bProperXml = false;

            try {
                int eventType = xpp.getEventType();

                String currentTag = null;

                boolean bProperXmlEntryDetail = false;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        currentTag = xpp.getName();
                        if (subDirectoryType.getMainTag().equals(currentTag)) {
                            bProperXml = true;
                        } else if (subDirectoryType.getEntryTag().equals(currentTag)) {
                            bProperXmlEntryDetail = true;
                        }

                    } else if (eventType == XmlPullParser.TEXT) {
                        if (bProperXml) {
                            if ("totalAvailableRecords".equals(currentTag)) {
                                currentTotal = xpp.getText();
                            }

                            if (bProperXmlEntryDetail) {
                                if ("name".equals(currentTag)) {
                                    name = xpp.getText();
                                } else if ("number".equals(currentTag)) {
                                    temp.setNumber(xpp.getText());
                                }
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (bProperXml && subDirectoryType.getEntryTag().equals(xpp.getName())) {
                            // The one name fills both the first-name and the name property; the
                            // last name stays unset.
                            temp.setFirstName(name);
                            temp.setName(name);
                            orig.add(temp);

                            temp = new Contact();

                            name = null;
                        }
                        currentTag = null;
                    }
                    eventType = xpp.next();
                }
            } catch (Exception e) {
                Logger.logError(LOG_TAG, "parseDirTotalXmlResponse", e);
                throw new NetworkProblemException();
            }

            result = bProperXml && !TextUtils.isEmpty(currentTotal) ? Integer.valueOf(currentTotal) : 0;
        }

        return result;
    }

    /**
     * Lists the user's conference bridges, one BridgeData per userBridge element, in document
     * order. A document without the expected root yields an empty list rather than an exception;
     * only a parse failure throws NetworkProblemException.
     */
    public static ArrayList<BridgeData> parseConferenceBridges(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        ArrayList<BridgeData> conferenceBridgeDataArray = new ArrayList<>();

        String mainTag = "MeetMeConferencingUserBridges";

        String bridgeId = null;
        String name = null;

        String number = null;
        String extension = null;
        String bridgeUri = null;
        boolean isActive = false;

        try {
            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if (mainTag.equals(currentTag)) {
                        bProperXml = true;
                    } else if ("userBridge".equals(currentTag)) {
                        bridgeId = null;
                        name = null;
                        number = null;
                        extension = null;
                        bridgeUri = null;
                        isActive = false;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        if ("bridgeId".equals(currentTag)) {
                            bridgeId = xpp.getText();
                        } else if ("name".equals(currentTag)) {
                            name = xpp.getText();
                        } else if ("phoneNumber".equals(currentTag)) {
                            number = xpp.getText();
                        } else if ("extension".equals(currentTag)) {
                            extension = xpp.getText();
                        } else if ("bridgeUri".equals(currentTag)) {
                            bridgeUri = xpp.getText();
                        } else if ("isActive".equals(currentTag)) {
                            // Boolean.parseBoolean accepts "true" in any letter case and maps
                            // everything else to false.
                            isActive = Boolean.parseBoolean(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (bProperXml && "userBridge".equals(xpp.getName())) {
                        // Built at the bridge's end tag from the values gathered since its start
                        // tag.
                        BridgeData bridgeData = new BridgeData(bridgeId, name, number, extension, bridgeUri, isActive);
                        conferenceBridgeDataArray.add(bridgeData);
                    }
                    currentTag = null;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseMeetMeConferenceBridgeData", e);
            throw new NetworkProblemException();
        }

        return conferenceBridgeDataArray;
    }

    /**
     * Lists the conferences of one bridge. Each userConference element becomes a
     * ConferenceRoomData linked to parentBridge, which is passed through as given. As with
     * bridges, a wrong root gives an empty list and only a parse failure throws.
     */
    public static ArrayList<ConferenceRoomData> parseConferenceRooms(Reader response, BridgeData parentBridge) throws XsiException {
        XmlPullParser xpp = createParser(response);
        ArrayList<ConferenceRoomData> conferenceRoomDataArray = new ArrayList<>();

        String mainTag = "MeetMeConferencingUserConferences";

        String conferenceId = null;
        String title = null;
        String conferenceUri = null;

        boolean isActive = false;
        String startTime = null;

        String type = null;

        try {
            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if (mainTag.equals(currentTag)) {
                        bProperXml = true;
                    } else if ("userConference".equals(currentTag)) {
                        conferenceId = null;
                        title = null;
                        conferenceUri = null;
                        startTime = null;
                        type = null;
                        isActive = false;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        if ("conferenceId".equals(currentTag)) {
                            conferenceId = xpp.getText();
                        } else if ("title".equals(currentTag)) {
                            title = xpp.getText();
                        } else if ("type".equals(currentTag)) {
                            type = xpp.getText();
                        } else if ("startTime".equals(currentTag)) {
                            // startTime is kept as raw text, whereas the call-log parser converts
                            // its times to Date.
                            startTime = xpp.getText();
                        } else if ("conferenceUri".equals(currentTag)) {
                            conferenceUri = xpp.getText();
                        } else if ("isActive".equals(currentTag)) {
                            isActive = Boolean.parseBoolean(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (bProperXml && "userConference".equals(xpp.getName())) {
                        ConferenceRoomData roomData = new ConferenceRoomData(parentBridge, conferenceId, title, type, isActive, startTime, conferenceUri);
                        conferenceRoomDataArray.add(roomData);
                    }
                    currentTag = null;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseMeetMeConferenceBridgeData", e);
            throw new NetworkProblemException();
        }

        return conferenceRoomDataArray;
    }

    /**
     * Fills the moderator and security PINs of an existing room from one conference document. It
     * never throws: createParser runs inside the try, so even a server error document or a null
     * reader is only logged, and the room keeps its previous PINs.
     */
    public static void parseConferencePins(Reader response, ConferenceRoomData searchedRoom) {
        try {
            XmlPullParser xpp = createParser(response);

            String mainTag = "MeetMeConferencingConference";

            String moderatorPin = null;
            String securityPin = null;

            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if (mainTag.equals(currentTag)) {
                        bProperXml = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        if ("moderatorPin".equals(currentTag)) {
                            moderatorPin = xpp.getText();
                        } else if ("securityPin".equals(currentTag)) {
                            securityPin = xpp.getText();
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The PINs are written only when the root element closes, so a document cut
                    // off before its end tag changes nothing. Absent PIN tags write null over any
                    // earlier value.
                    if (bProperXml && mainTag.equals(xpp.getName())) {
                        searchedRoom.setModeratorPin(moderatorPin);
                        searchedRoom.setSecurityPin(securityPin);
                    }
                    currentTag = null;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseMeetMeConferenceBridgeData", e);
        }
    }

    /**
     * Reads one forwarding-style setting. The expected root tag is the service name ServiceCodes
     * gives for featureType. featureType also decides which number tag is read and whether the
     * ring count is taken.
     */
    public static CallForwardData parseCallForwarding(Reader response, int featureType) throws XsiException {
        XmlPullParser xpp = createParser(response);
        CallForwardData callForwardData;

        // Computed outside the try. If it is null, the first comparison in the loop throws inside
        // the try and the call ends in NetworkProblemException.
        String mainTag = ServiceCodes.getServiceName(featureType);

        try {
            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            String currentTag = null;

            boolean bEnabled = false;
            boolean bRingSplash = false;
            String tn = null;
            // Three rings is the value returned whenever featureType is not 202 or the response
            // has no numberOfRings element.
            int nbRings = 3;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if (mainTag.equals(currentTag)) {
                        bProperXml = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        if ("forwardToPhoneNumber".equals(currentTag)) {
                            // The forwarding number is taken only for feature types 201 to 204.
                            // For 205 the number comes from remoteOfficeNumber instead, and for
                            // any other type tn stays null.
                            if (featureType == 201
                                    || featureType == 202
                                    || featureType == 203
                                    || featureType == 204) {
                                tn = xpp.getText();
                            }
                        } else if ("remoteOfficeNumber".equals(currentTag)) {
                            if (featureType == 205) {
                                tn = xpp.getText();
                            }
                        } else if ("numberOfRings".equals(currentTag)) {
                            if (featureType == 202) {
                                // Integer.parseInt fails on non-numeric text, which aborts the
                                // parse and ends in NetworkProblemException.
                                nbRings = Integer.parseInt(xpp.getText());
                            }
                        } else if ("active".equals(currentTag)) {
                            bEnabled = "true".equalsIgnoreCase(xpp.getText());
                        } else if ("ringSplash".equals(currentTag)) {
                            bRingSplash = "true".equalsIgnoreCase(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                }

                eventType = xpp.next();
            }

            // The data object is created only when the root was seen. Otherwise the null is turned
            // into NetworkProblemException below.
            if (bProperXml) {
                callForwardData = new CallForwardData(bEnabled, tn, bRingSplash, nbRings);
            } else {
                callForwardData = null;
            }

        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseServicesXmlResponse", e);
            callForwardData = null;
        }

        if (callForwardData == null) {
            throw new NetworkProblemException();
        }
        Logger.logDebug(LOG_TAG, "parseServicesXmlResponse#finished");
        return callForwardData;
    }

    /**
     * Reads voice-messaging settings into a VoiceMailData: an active flag, redirect and
     * notification flags, and several addresses and a transfer number. A document without the
     * expected root, or a parse failure, ends in NetworkProblemException.
     */
    public static VoiceMailData parseVoiceMail(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        VoiceMailData voiceMailDataHolder = new VoiceMailData();

        String mainTag = "VoiceMessaging";

        try {
            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            String currentTag = null;

            boolean bEnabled = false;
            boolean alwaysRedirectToVoiceMail = false;
            boolean busyRedirectToVoiceMail = false;
            boolean noAnswerRedirectToVoiceMail = false;
            String voiceMessageNotifyEmailAddress = null;
            String voiceMessageCarbonCopyEmailAddress = null;
            String processing = null;
            String voiceMessageDeliveryEmailAddress = null;
            String transferPhoneNumber = null;
            boolean usePhoneMessageWaitingIndicator = false;
            boolean sendVoiceMessageNotifyEmail = false;
            boolean sendCarbonCopyVoiceMessage = false;
            boolean transferOnZeroToPhoneNumber = false;
            boolean outOfPrimaryZoneRedirectToVoiceMail = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();

                    if (mainTag.equals(currentTag)) {
                        bProperXml = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        // These are separate if statements rather than an else chain. Each TEXT
                        // event still matches at most one of them because the tag names differ.
                        if ("active".equals(currentTag)) {
                            bEnabled = "true".equalsIgnoreCase(xpp.getText());
                        }
                        if ("voiceMessageNotifyEmailAddress".equals(currentTag)) {
                            voiceMessageNotifyEmailAddress = xpp.getText();
                        }
                        if ("voiceMessageCarbonCopyEmailAddress".equals(currentTag)) {
                            voiceMessageCarbonCopyEmailAddress = xpp.getText();
                        }
                        if ("alwaysRedirectToVoiceMail".equals(currentTag)) {
                            alwaysRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
                        }
                        if ("busyRedirectToVoiceMail".equals(currentTag)) {
                            busyRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
                        }
                        if ("noAnswerRedirectToVoiceMail".equals(currentTag)) {
                            noAnswerRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
                        }
                        if ("processing".equals(currentTag)) {
                            processing = xpp.getText();
                        }
                        if ("voiceMessageDeliveryEmailAddress".equals(currentTag)) {
                            voiceMessageDeliveryEmailAddress = xpp.getText();
                        }
                        if ("usePhoneMessageWaitingIndicator".equals(currentTag)) {
                            usePhoneMessageWaitingIndicator = "true".equalsIgnoreCase(xpp.getText());
                        }
                        if ("sendVoiceMessageNotifyEmail".equals(currentTag)) {
                            sendVoiceMessageNotifyEmail = "true".equalsIgnoreCase(xpp.getText());
                        }
                        if ("sendCarbonCopyVoiceMessage".equals(currentTag)) {
                            sendCarbonCopyVoiceMessage = "true".equalsIgnoreCase(xpp.getText());
                        }
                        if ("transferOnZeroToPhoneNumber".equals(currentTag)) {
                            transferOnZeroToPhoneNumber = "true".equalsIgnoreCase(xpp.getText());
                        }
                        if ("transferPhoneNumber".equals(currentTag)) {
                            transferPhoneNumber = xpp.getText();
                        }
                        if ("outOfPrimaryZoneRedirectToVoiceMail".equals(currentTag)) {
                            outOfPrimaryZoneRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                }
                eventType = xpp.next();
            }

            if (bProperXml) {
                voiceMailDataHolder.setActive(bEnabled);
                // Empty or absent strings are not passed to the holder, so its own defaults
                // survive. Booleans are always written, absent ones as false.
                if (!TextUtils.isEmpty(voiceMessageNotifyEmailAddress)) {
                    voiceMailDataHolder.setNotifyEmailAddress(voiceMessageNotifyEmailAddress);
                }
                if (!TextUtils.isEmpty(voiceMessageCarbonCopyEmailAddress)) {
                    voiceMailDataHolder.setCarbonCopyEmailAddress(voiceMessageCarbonCopyEmailAddress);
                }
                if (!TextUtils.isEmpty(processing)) {
                    voiceMailDataHolder.setProcessing(processing);
                }
                if (!TextUtils.isEmpty(voiceMessageDeliveryEmailAddress)) {
                    voiceMailDataHolder.setDeliveryEmailAddress(voiceMessageDeliveryEmailAddress);
                }
                if (!TextUtils.isEmpty(transferPhoneNumber)) {
                    voiceMailDataHolder.setTransferPhoneNumber(transferPhoneNumber);
                }
                voiceMailDataHolder.setAlwaysRedirectToVoiceMail(alwaysRedirectToVoiceMail);
                voiceMailDataHolder.setBusyRedirectToVoiceMail(busyRedirectToVoiceMail);
                voiceMailDataHolder.setNoAnswerRedirectToVoiceMail(noAnswerRedirectToVoiceMail);

                voiceMailDataHolder.setUsePhoneMessageWaitingIndicator(usePhoneMessageWaitingIndicator);
                voiceMailDataHolder.setSendVoiceMessageNotifyEmail(sendVoiceMessageNotifyEmail);
                voiceMailDataHolder.setSendCarbonCopyVoiceMessage(sendCarbonCopyVoiceMessage);
                voiceMailDataHolder.setTransferOnZeroToPhoneNumber(transferOnZeroToPhoneNumber);
                voiceMailDataHolder.setOutOfPrimaryZoneRedirectToVoiceMail(outOfPrimaryZoneRedirectToVoiceMail);
            } else {
                voiceMailDataHolder = null;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseVoiceMailEnabledServiceRequest", e);
            voiceMailDataHolder = null;
        }
        if (voiceMailDataHolder == null) {
            throw new NetworkProblemException();
        }
        Logger.logDebug(LOG_TAG, "parseVoiceMailEnabledServiceRequest#finished");
        return voiceMailDataHolder;
    }

    /**
     * Returns whether call waiting is active. The parsed active flag is stored in a fresh
     * CallSettingsData under code 212, and the result is what isFeatureEnabled reports for that
     * same code. A missing root or a parse failure throws NetworkProblemException.
     */
    public static boolean parseCallWaitingEnabled(Reader response) throws XsiException {

        XmlPullParser xpp = createParser(response);
        CallSettingsData callSettingsData = new CallSettingsData();

        String mainTag = "CallWaiting";

        try {
            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            String currentTag = null;

            boolean bEnabled = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if (mainTag.equals(currentTag)) {
                        bProperXml = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        // Any active element under the root counts, and the last one in the
                        // document wins.
                        if ("active".equals(currentTag)) {
                            bEnabled = "true".equalsIgnoreCase(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                }
                eventType = xpp.next();
            }

            if (bProperXml) {
                callSettingsData.setFeatureEnabled(212, bEnabled);
            } else {
                callSettingsData = null;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse", e);
            callSettingsData = null;
        }
        if (callSettingsData == null) {
            throw new NetworkProblemException();
        }
        Logger.logDebug(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse#finished");
        return callSettingsData != null ? callSettingsData.isFeatureEnabled(212) : false;
    }

    /**
     * Same pattern as parseCallWaitingEnabled for the remote-office root tag, stored and read back
     * under code 205. parseCallForwarding reads remoteOfficeNumber for that same code.
     */
    public static boolean parseRemoteOfficeEnabled(Reader response) throws XsiException {

        XmlPullParser xpp = createParser(response);
        CallSettingsData callSettingsData = new CallSettingsData();

        String mainTag = "RemoteOffice";

        try {
            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            String currentTag = null;

            boolean bEnabled = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if (mainTag.equals(currentTag)) {
                        bProperXml = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        if ("active".equals(currentTag)) {
                            bEnabled = "true".equalsIgnoreCase(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                }
                eventType = xpp.next();
            }

            if (bProperXml) {
                callSettingsData.setFeatureEnabled(205, bEnabled);
            } else {
                callSettingsData = null;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse", e);
            callSettingsData = null;
        }
        if (callSettingsData == null) {
            throw new NetworkProblemException();
        }
        Logger.logDebug(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse#finished");
        return callSettingsData != null ? callSettingsData.isFeatureEnabled(205) : false;
    }

    /**
     * Reads simultaneous-ring settings: the overall active flag, whether to skip ringing during a
     * call, and a list of ring locations. The locations list is attached empty before parsing, so
     * locations are added to it directly and it exists even when none appear.
     */
    public static SimRingData parseSimRing(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        SimRingData simRingData = new SimRingData();

        simRingData.setLocations(new ArrayList<SimRingLocation>());

        try {
            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            String currentTag = null;

            // Location values are buffered in locals and flushed one step late. A location is
            // added when the next location starts, and the last one is added after the loop.
            boolean bProperXmlLocations = false;
            boolean bProperXmlLocation = false;
            boolean bProperXmlCriteria = false;

            String ringOnIncoming = null;

            String address = null;
            boolean bActive = false;
            boolean bAnswerConf = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("SimultaneousRingPersonal".equals(currentTag)) {
                        bProperXml = true;
                    } else if ("simRingLocations".equals(currentTag)) {
                        // Entering the locations list clears the pending-location flag, so nothing
                        // is flushed before the first location has been read.
                        bProperXmlLocations = true;
                        bProperXmlLocation = false;
                    } else if ("simRingLocation".equals(currentTag)) {
                        // Flushes the previous location before this one starts, then resets the
                        // buffer. Example with three locations: the second start adds the first,
                        // the third start adds the second, and the block after the loop adds the
                        // third.
                        if (bProperXmlLocation) {
                            SimRingLocation temp = new SimRingLocation();
                            if (address != null) {
                                temp.setAddress(address);
                            }
                            temp.setAnswerConfirmationRequired(bAnswerConf);
                            simRingData.getLocations().add(temp);
                        }

                        bProperXmlLocation = true;
                        address = null;
                        bAnswerConf = false;
                    } else if ("criteriaActivationList".equals(currentTag)) {
                        // nothing to do
                    } else if ("criteriaActivation".equals(currentTag)) {
                        bProperXmlCriteria = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        if ("incomingCalls".equals(currentTag)) {
                            ringOnIncoming = xpp.getText();
                        } else if ("active".equals(currentTag)) {
                            // While bProperXmlCriteria is set, active text is kept away from the
                            // overall flag, so criteria activation values do not change the
                            // service's active state.
                            if (bProperXmlCriteria) {
                                "true".equalsIgnoreCase(xpp.getText());
                            } else {
                                bActive = "true".equalsIgnoreCase(xpp.getText());
                            }
                        }

                        // Once the locations list has begun, address and
                        // answerConfirmationRequired text fill the buffered location.
                        if (bProperXmlLocations) {
                            if ("address".equals(currentTag)) {
                                address = xpp.getText();
                            } else if ("answerConfirmationRequired".equals(currentTag)) {
                                bAnswerConf = "true".equalsIgnoreCase(xpp.getText());
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if ("criteriaActivationList".equals(currentTag)) {
                        // nothing to do
                    } else if ("criteriaActivation".equals(currentTag)) {
                        bProperXmlCriteria = false;
                    }

                    currentTag = null;
                }
                eventType = xpp.next();
            }

            if (bProperXml) {
                simRingData.setActive(bActive);
                // Only that exact text, compared case-insensitively, switches the do-not-ring
                // option on. Any other incomingCalls value, or a missing one, leaves it false.
                simRingData.setDoNotRingIfOnCall(ringOnIncoming != null && ringOnIncoming.equalsIgnoreCase("Do not Ring if on a Call"));
                // Flushes the final buffered location, which no later location start tag could
                // add.
                if (bProperXmlLocation) {
                    SimRingLocation temp = new SimRingLocation();
                    if (address != null) {
                        temp.setAddress(address);
                    }
                    temp.setAnswerConfirmationRequired(bAnswerConf);
                    simRingData.getLocations().add(temp);
                }
            } else {
                simRingData = null;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseSimRingServicesXmlResponse", e);
            simRingData = null;
        }
        if (simRingData == null) {
            throw new NetworkProblemException();
        }
        Logger.logDebug(LOG_TAG, "parseSimRingServicesXmlResponse#finished");
        return simRingData;
    }

    /**
     * Reads the anywhere-service settings: a click-to-dial alert flag and the list of locations,
     * each with description, number and active flag. After parsing, the data is marked enabled
     * when at least one location is active. The locations list is attached before parsing, so
     * locations can be added to it directly.
     */
    public static AnywhereData parseBroadWorksAnywhere(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        AnywhereData bwAnywhereData = new AnywhereData();

        bwAnywhereData.setLocations(new ArrayList<AnywhereLocation>());

        try {
            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            String currentTag = null;

            boolean bProperXmlLocations = false;
            boolean bProperXmlLocation = false;

            boolean bFeatureActive = false;

            String description = null;
            String tn = null;
            boolean bActive = false;

            // True between the criteriaActivations start and end tags. All text inside is skipped,
            // so criteria fields named description, phoneNumber or active cannot overwrite the
            // location's own values.
            boolean isInCriteriaActivations = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("BroadWorksAnywhere".equals(currentTag)) {
                        bProperXml = true;
                    } else if ("locations".equals(currentTag)) {
                        bProperXmlLocations = true;
                        bProperXmlLocation = false;
                    } else if ("location".equals(currentTag)) {
                        // Same one-step-late flush as in parseSimRing: the previous location is
                        // added when the next one starts, and the buffer resets.
                        if (bProperXmlLocation) {
                            AnywhereLocation temp = new AnywhereLocation();
                            if (description != null) {
                                temp.setDescription(description);
                            }
                            if (tn != null) {
                                temp.setPhoneNumber(tn);
                            }
                            temp.setActive(bActive);
                            bwAnywhereData.getLocations().add(temp);
                        }

                        bProperXmlLocation = true;
                        description = null;
                        tn = null;
                        bActive = false;
                    } else if ("criteriaActivations".equals(currentTag)) {
                        isInCriteriaActivations = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        if (!isInCriteriaActivations) {
                            if ("alertAllLocationsForClickToDialCalls".equals(currentTag)) {
                                bFeatureActive = "true".equalsIgnoreCase(xpp.getText());
                            }

                            if (bProperXmlLocations) {
                                if ("description".equals(currentTag)) {
                                    description = xpp.getText();
                                } else if ("phoneNumber".equals(currentTag)) {
                                    tn = xpp.getText();
                                } else if ("active".equals(currentTag)) {
                                    bActive = "true".equalsIgnoreCase(xpp.getText());
                                }
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Here the end tag name is read from the parser, so leaving
                    // criteriaActivations is detected even after its children's end tags have
                    // cleared currentTag.
                    currentTag = xpp.getName();
                    if ("criteriaActivations".equals(currentTag)) {
                        isInCriteriaActivations = false;
                    }

                    currentTag = null;
                }
                eventType = xpp.next();
            }

            if (bProperXml) {
                bwAnywhereData.setAlertAllLocationsForClickToDialCalls(bFeatureActive);
                if (bProperXmlLocation) {
                    AnywhereLocation temp = new AnywhereLocation();
                    if (description != null) {
                        temp.setDescription(description);
                    }
                    if (tn != null) {
                        temp.setPhoneNumber(tn);
                    }
                    temp.setActive(bActive);
                    bwAnywhereData.getLocations().add(temp);
                }
            } else {
                bwAnywhereData = null;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseBroadWorksAnywhereServicesXmlResponse", e);
            bwAnywhereData = null;
        }
        if (bwAnywhereData == null) {
            throw new NetworkProblemException();
        }

        // enabled is derived rather than read, and becomes true as soon as one location is active.
        // Example: locations whose active values are false, true, false give enabled true; an
        // empty list gives false.
        boolean enabled = false;
        for (AnywhereLocation location : bwAnywhereData.getLocations()) {
            if (location.isActive()) {
                enabled = true;
                break;
            }
        }

        bwAnywhereData.setEnabled(enabled);

        Logger.logDebug(LOG_TAG, "parseBroadWorksAnywhereServicesXmlResponse#finished");
        return bwAnywhereData;
    }

    /**
     * Reads a single anywhere location with its call-control, diversion-inhibitor and
     * answer-confirmation flags. Text inside criteriaActivation is skipped, so its active and
     * description values do not replace the location's.
     */
    public static AnywhereLocation parseAnywhereLocation(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        AnywhereLocation bwAnywhereLocData = new AnywhereLocation();

        try {
            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            String currentTag = null;

            String description = null;
            String tn = null;
            boolean bActive = false;
            boolean bCallControl = false;
            boolean bUseDiversionInhibitor = false;
            boolean bAnswerConf = false;

            boolean isInCriteriaActivation = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("BroadWorksAnywhereLocation".equals(currentTag)) {
                        bProperXml = true;
                    } else if ("criteriaActivation".equals(currentTag)) {
                        isInCriteriaActivation = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml && (isInCriteriaActivation == false)) {
                        if ("description".equals(currentTag)) {
                            description = xpp.getText();
                        } else if ("phoneNumber".equals(currentTag)) {
                            tn = xpp.getText();
                        } else if ("active".equals(currentTag)) {
                            bActive = "true".equalsIgnoreCase(xpp.getText());
                        } else if ("broadworksCallControl".equals(currentTag)) {
                            bCallControl = "true".equalsIgnoreCase(xpp.getText());
                        } else if ("useDiversionInhibitor".equals(currentTag)) {
                            bUseDiversionInhibitor = "true".equalsIgnoreCase(xpp.getText());
                        } else if ("answerConfirmationRequired".equals(currentTag)) {
                            bAnswerConf = "true".equalsIgnoreCase(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = xpp.getName();
                    if ("criteriaActivation".equals(currentTag)) {
                        isInCriteriaActivation = false;
                    }
                    currentTag = null;
                }
                eventType = xpp.next();
            }
            // As with the other settings methods, absent strings leave the model's defaults and
            // absent flags are written as false.
            if (bProperXml) {
                if (description != null) {
                    bwAnywhereLocData.setDescription(description);
                }
                if (tn != null) {
                    bwAnywhereLocData.setPhoneNumber(tn);
                }
                bwAnywhereLocData.setActive(bActive);
                bwAnywhereLocData.setCallControl(bCallControl);
                bwAnywhereLocData.setUseDiversionInhibitor(bUseDiversionInhibitor);
                bwAnywhereLocData.setAnswerConfirmationRequired(bAnswerConf);
            } else {
                bwAnywhereLocData = null;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "cannot parse BroadWorksAnywhereLoc", e);
            bwAnywhereLocData = null;
        }
        if (bwAnywhereLocData == null) {
            throw new NetworkProblemException();
        }
        Logger.logDebug(LOG_TAG, "parseBroadWorksAnywhereLocServicesXmlResponse#finished");
        return bwAnywhereLocData;
    }

    /**
     * Reads the list of services assigned to the user. Every name element after the root is
     * recorded. Each name that ServiceCodes maps to a code is also provisioned on the
     * CallSettingsData, so unknown names appear only in the name list.
     */
    public static CallSettingsData parseServices(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        CallSettingsData callSettingsData = new CallSettingsData();

        try {

            ArrayList<String> serviceNames = new ArrayList<>();

            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            String currentTag = null;
            String currentName;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("Services".equals(currentTag)) {
                        bProperXml = true;
                    } else if ("service".equals(currentTag)) {
                        // nothing to do
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        // Any name element counts, at whatever depth under the root, and
                        // duplicates are kept in document order.
                        if ("name".equals(currentTag)) {
                            currentName = xpp.getText();
                            if (currentName != null) {
                                serviceNames.add(currentName);
                                Integer serviceCode = ServiceCodes.getServiceCode(currentName);
                                if (serviceCode != null) {
                                    callSettingsData.provisionFeature(serviceCode);
                                }
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                }
                eventType = xpp.next();
            }

            if (bProperXml) {
                callSettingsData.setServiceNames(serviceNames);
            } else {
                callSettingsData = null;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseServicesXmlResponse", e);
            callSettingsData = null;
        }

        if (callSettingsData == null) {
            throw new NetworkProblemException();
        }
        Logger.logDebug(LOG_TAG, "parseServicesXmlResponse#finished");
        return callSettingsData;
    }

    /**
     * Extracts the number carried in an imrn element. Failures inside the walk, including the
     * method's own missing-value check, are logged and rethrown as a new NetworkProblemException.
     * Exceptions raised by createParser propagate as they are.
     */
    public static String parseCallPartyNumber(Reader response) throws XsiException {

        XmlPullParser xpp = createParser(response);
        try {
            int eventType = xpp.getEventType();
            String currentTag = null;

            String callPartyNumber = null;

            boolean bProperXml = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("imrn".equals(currentTag)) {
                        bProperXml = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text is taken only while currentTag is imrn, so whitespace after the
                    // element's end tag does not replace it. The last imrn text wins.
                    if (bProperXml && "imrn".equals(currentTag)) {
                        callPartyNumber = xpp.getText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                }
                eventType = xpp.next();
            }

            // Throwing here lands in the catch below, which logs it and throws a fresh exception
            // of the same type.
            if (!bProperXml || (callPartyNumber == null)) {
                throw new NetworkProblemException();
            }

            return callPartyNumber;
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot parse call session response!", e);
        }

        throw new NetworkProblemException();
    }

    /**
     * Builds the ConferenceRoomData for a newly created reservationless conference. Only the id
     * and PINs come from the response. The name, start time and bridge are the caller's, the type
     * is "Reservationless", and the room is marked active. Its URI is the bridge URI plus
     * "/conference/" plus the id.
     */
    public static ConferenceRoomData parseReservationlessRoom(String myRoomName, BridgeData parentBridge, Reader responce, String startTime) throws XsiException {
        XmlPullParser xpp = createParser(responce);

        try {
            int eventType = xpp.getEventType();

            String currentTag = null;
            String conferenceId = null;
            String moderatorPin = null;
            String securityPin = null;

            boolean bProperXml = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("MeetMeConferencingConferenceInfo".equals(currentTag)) {
                        bProperXml = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        if ("conferenceId".equals(currentTag)) {
                            conferenceId = xpp.getText();
                        } else if ("moderatorPin".equals(currentTag)) {
                            moderatorPin = xpp.getText();
                        } else if ("securityPin".equals(currentTag)) {
                            securityPin = xpp.getText();
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                }
                eventType = xpp.next();
            }

            if (!bProperXml) {
                throw new NetworkProblemException();
            }

            // String concatenation turns a missing id into the text null. For example, bridge URI
            // U with id 42 gives U/conference/42, while no conferenceId gives U/conference/null. A
            // null parentBridge throws here and ends in NetworkProblemException.
            ConferenceRoomData room = new ConferenceRoomData(parentBridge, conferenceId, myRoomName, "Reservationless", true, startTime, parentBridge.getUri() + "/conference/" + conferenceId);
            room.setModeratorPin(moderatorPin);
            room.setSecurityPin(securityPin);

            return room;

        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot parse call session response!", e);
        }

        throw new NetworkProblemException();
    }

    /**
     * Runs only createParser's checks, on a response whose body is not otherwise needed. A null
     * reader, an unreadable start, an HTML page or an ErrorInfo document throws; anything else
     * returns normally without reading further.
     */
    public static void checkResponse(Reader response) throws XsiException {
        createParser(response);
    }

    /**
     * Reads the call id and external tracking id from a call-start response. Either may be null if
     * its element is missing; only a missing root or a parse failure throws.
     */
    public static CallStartData parseCallStart(Reader response) throws XsiException {

        XmlPullParser xpp = createParser(response);
        try {
            int eventType = xpp.getEventType();
            String currentTag = null;

            String callId = null;
            String extTrackingId = null;

            boolean bProperXml = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("CallStartInfo".equals(currentTag)) {
                        bProperXml = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        if ("callId".equals(currentTag)) {
                            callId = xpp.getText();
                        } else if ("externalTrackingId".equals(currentTag)) {
                            extTrackingId = xpp.getText();
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                }
                eventType = xpp.next();
            }

            if (!bProperXml) {
                throw new NetworkProblemException();
            }

            return new CallStartData(callId, extTrackingId);

        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot parse call start response!", e);
        }

        throw new NetworkProblemException();
    }

    /**
     * Lists access devices with a nested-loop walk instead of the flag style used elsewhere. The
     * outer loop runs until the AccessDevices end tag and starts a new AccessDevice at every start
     * tag it meets at its level. The inner loop consumes events up to that device's accessDevice
     * end tag.
     */
    public static ArrayList<AccessDevice> parseAccessDevices(Reader response) throws XsiException {
        ArrayList<AccessDevice> accessDevices = new ArrayList<>();
        XmlPullParser xpp = createParser(response);

        try {
            int eventType = xpp.getEventType();
            // The parser normally starts on the root start tag, so the first next() below moves
            // into the root's content.
            String currentTag = xpp.getName();

            while (eventType != XmlPullParser.END_TAG || !"AccessDevices".equals(currentTag)) {
                eventType = xpp.next();
                currentTag = xpp.getName();

                // Any start tag reached by the outer loop is treated as the start of a device.
                // Tags inside a device are consumed by the inner loop and never reach this check.
                if (eventType == XmlPullParser.START_TAG) {
                    AccessDevice accessDevice = new AccessDevice();

                    while (eventType != XmlPullParser.END_TAG || !"accessDevice".equals(currentTag)) {
                        // For a simple field, the start tag is followed by its text. The branch
                        // reads the text and advances to the field's end tag, and the next() at
                        // the bottom of the loop moves past that end tag. An empty element yields
                        // no TEXT, so the field stays unset.
                        if ("deviceName".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                            if (xpp.next() == XmlPullParser.TEXT) {
                                accessDevice.setDeviceName(xpp.getText());
                                eventType = xpp.next();
                            }
                        } else if ("deviceLevel".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                            if (xpp.next() == XmlPullParser.TEXT) {
                                accessDevice.setDeviceLevel(xpp.getText());
                                eventType = xpp.next();
                            }
                        } else if ("deviceType".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                            if (xpp.next() == XmlPullParser.TEXT) {
                                accessDevice.setDeviceType(xpp.getText());
                                eventType = xpp.next();
                            }
                        } else if ("endpointType".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                            if (xpp.next() == XmlPullParser.TEXT) {
                                accessDevice.setEndpointType(xpp.getText());
                                eventType = xpp.next();
                            }
                        } else if ("deviceLinePort".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                            if (xpp.next() == XmlPullParser.TEXT) {
                                accessDevice.setDeviceLinePort(xpp.getText());
                                eventType = xpp.next();
                            }
                        } else if ("deviceTypeUrl".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                            if (xpp.next() == XmlPullParser.TEXT) {
                                accessDevice.setDeviceTypeUrl(xpp.getText());
                                eventType = xpp.next();
                            }
                        } else if ("deviceUserNamePassword".equals(currentTag) && eventType == XmlPullParser.START_TAG) {

                            // Credentials are nested one level deeper, so this loop walks until
                            // the deviceUserNamePassword end tag, picking up userName and password
                            // text on the way.
                            while (eventType != XmlPullParser.END_TAG || !"deviceUserNamePassword".equals(currentTag)) {
                                eventType = xpp.next();
                                currentTag = xpp.getName();
                                if ("userName".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                                    eventType = xpp.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        accessDevice.setUserName(xpp.getText());
                                        eventType = xpp.next();
                                    }
                                } else if ("password".equals(currentTag) && eventType == XmlPullParser.START_TAG) {
                                    eventType = xpp.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        accessDevice.setPassword(xpp.getText());
                                        eventType = xpp.next();
                                    }
                                }
                            }
                        }

                        eventType = xpp.next();
                        currentTag = xpp.getName();
                    }

                    // The device is added once its end tag is reached, whatever fields it had.
                    accessDevices.add(accessDevice);
                }
            }

        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot parse device response!", e);
            accessDevices = null;
        }
        if (accessDevices == null) {
            throw new NetworkProblemException();
        }
        return accessDevices;
    }

    /**
     * Returns the text of a token element, or null when there is none or the walk fails. A parse
     * failure never throws here, but exceptions raised by createParser still propagate.
     */
    public static String parseDeviceToken(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);

        String token = null;

        try {
            int eventType = xpp.getEventType();

            boolean isRightTag = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // The flag is recomputed at every start tag, so only text after a token start
                    // tag and before the next start tag is taken.
                    isRightTag = "token".equals(xpp.getName());
                } else if (eventType == XmlPullParser.TEXT) {
                    if (isRightTag) {
                        token = xpp.getText();
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot parse device token", e);
            token = null;
        }
        Logger.logDebug(LOG_TAG, "parseDeviceTokenXmlResponse#finished");
        return token;
    }

    /**
     * Returns the recording mode text from the recording root. The root and a recordingMode
     * element must both appear and the text must be present, otherwise NetworkProblemException is
     * thrown.
     */
    public static String parseRecordingMode(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);

        String recordingMode = null;

        try {
            int eventType = xpp.getEventType();

            boolean bProperXml = false;
            boolean bProperRecordingMode = false;
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("CallRecording".equals(currentTag)) {
                        bProperXml = true;
                    } else if ("recordingMode".equals(currentTag)) {
                        bProperRecordingMode = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml && "recordingMode".equals(currentTag)) {
                        recordingMode = xpp.getText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                }
                eventType = xpp.next();
            }
            // Clears the result unless both tags were seen, so the check below rejects the
            // response.
            if (!bProperXml || !bProperRecordingMode) {
                recordingMode = null;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot parse call recording", e);
            recordingMode = null;
        }
        if (recordingMode == null) {
            throw new NetworkProblemException();
        }
        Logger.logDebug(LOG_TAG, "parseCallRecordingServicesXmlResponse#finished");
        return recordingMode;
    }

    /**
     * Reads the user's profile into a UserProfileData. All values are copied as raw text, plus an
     * enterprise flag taken from an attribute. A missing Profile root or a parse failure throws
     * NetworkProblemException.
     */
    public static UserProfileData parseUserProfile(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);

        UserProfileData result;
        try {
            int eventType = xpp.getEventType();

            String userId = null;
            String firstName = null;
            String lastName = null;
            String currentTag = null;
            String ownNumber = null;
            String groupId = null;
            String serviceProvider = null;
            String impId = null;
            String emailAddress = null;
            String passwordExpiresDays = null;
            String countryCode = null;
            String nationalPrefix = null;
            String extension = null;
            String portalPasswordChange = null;
            String registrations = null;
            String fac = null;

            boolean bIsEnterprise = false;

            boolean bProperXml = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("Profile".equals(currentTag)) {
                        bProperXml = true;
                    }

                    // The enterprise flag comes from the isEnterprise attribute of the
                    // serviceProvider start tag, read whether or not the root has been seen.
                    // Without the attribute the flag stays false. The element's text is read
                    // separately below as the provider name.
                    if ("serviceProvider".equals(currentTag)) {
                        String _tmp = xpp.getAttributeValue(null, "isEnterprise");
                        if (_tmp != null) {
                            bIsEnterprise = ("true".equalsIgnoreCase(_tmp));
                        }
                    }

                } else if (eventType == XmlPullParser.TEXT) {
                    if (bProperXml) {
                        if ("userId".equals(currentTag)) {
                            userId = xpp.getText();
                        } else if ("firstName".equals(currentTag)) {
                            firstName = xpp.getText();
                        } else if ("lastName".equals(currentTag)) {
                            lastName = xpp.getText();
                        } else if ("number".equals(currentTag)) {
                            ownNumber = xpp.getText();
                        } else if ("groupId".equals(currentTag)) {
                            groupId = xpp.getText();
                        } else if ("serviceProvider".equals(currentTag)) {
                            serviceProvider = xpp.getText();
                        } else if ("passwordExpiresDays".equals(currentTag)) {
                            passwordExpiresDays = xpp.getText();
                        } else if ("impId".equals(currentTag)) {
                            impId = xpp.getText();
                        } else if ("emailAddress".equals(currentTag)) {
                            emailAddress = xpp.getText();
                        } else if ("countryCode".equals(currentTag)) {
                            countryCode = xpp.getText();
                        } else if ("nationalPrefix".equals(currentTag)) {
                            nationalPrefix = xpp.getText();
                        } else if ("extension".equals(currentTag)) {
                            extension = xpp.getText();
                        } else if ("portalPasswordChange".equals(currentTag)) {
                            portalPasswordChange = xpp.getText();
                        } else if ("registrations".equals(currentTag)) {
                            registrations = xpp.getText();
                        } else if ("fac".equals(currentTag)) {
                            fac = xpp.getText();
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                }
                eventType = xpp.next();
            }

            // Unlike the settings methods, every setter is called, so absent profile fields are
            // stored as null.
            if (bProperXml) {
                result = new UserProfileData();
                result.setUserId(userId);
                result.setFirstName(firstName);
                result.setLastName(lastName);
                result.setOwnPhoneNumber(ownNumber);
                result.setGroupId(groupId);
                result.setServiceProvider(serviceProvider);
                result.setEnterprise(bIsEnterprise);
                result.setPasswordExpiresDays(passwordExpiresDays);
                result.setCountryCode(countryCode);
                result.setExtension(extension);
                result.setEmailAddress(emailAddress);
                result.setImpId(impId);
                result.setNationalPrefix(nationalPrefix);
                result.setPortalPasswordChange(portalPasswordChange);
                result.setFac(fac);
                result.setRegistrations(registrations);
            } else {
                result = null;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot parse Profile", e);
            result = null;
        }
        if (result == null) {
            throw new NetworkProblemException();
        }
        return result;
    }

    /**
     * Reads call-center agent state: the agent's ACD state and unavailable code, and one
     * CallCenterAgent per callCenterDetails element. There is no root check, so any well-formed
     * document returns a CallCenterData; only a parse failure throws.
     */
    public static CallCenterData parseCallCenter(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        CallCenterData callCenterData = new CallCenterData();

        try {

            int eventType = xpp.getEventType();

            String currentTag = null;
            String sAgentACDState = null;
            String sAgentUnavailableCode = null;

            String sServiceUserId = null;
            String sPhoneNumber = null;
            String sExtension = null;

            boolean bAvailable = false;
            boolean bIsLogOffAllowed = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The end tag name is kept in currentTag so the details element can be
                    // recognised here. currentTag is replaced again at the next start tag.
                    currentTag = xpp.getName();
                    if ("callCenterDetails".equals(currentTag)) {
                        CallCenterAgent temp = new CallCenterAgent();
                        if (sServiceUserId != null) {
                            temp.setServiceUserId(sServiceUserId);
                        }
                        // The phone number is preferred. The extension is used only when no
                        // phoneNumber was seen for this agent.
                        if (sPhoneNumber != null) {
                            temp.setPhoneNumber(sPhoneNumber);
                        } else if (sExtension != null) {
                            temp.setPhoneNumber(sExtension);
                        }
                        // Only true flags are written, so an agent whose flag is false keeps the
                        // CallCenterAgent default.
                        if (bAvailable) {
                            temp.setAvailable(bAvailable);
                        }
                        if (bIsLogOffAllowed) {
                            temp.setLogOffAllowed(bIsLogOffAllowed);
                        }

                        // The agent list is created with the first agent, so with no
                        // callCenterDetails elements this method never sets it.
                        if (callCenterData.getAgents() == null) {
                            // this is the first agent, create the array
                            callCenterData.setAgents(new ArrayList<CallCenterAgent>());
                        }

                        callCenterData.getAgents().add(temp);

                        // Per-agent values reset after each agent. The ACD state and unavailable
                        // code are not reset because they belong to the whole response.
                        sServiceUserId = null;
                        sPhoneNumber = null;
                        sExtension = null;

                        bAvailable = false;
                        bIsLogOffAllowed = false;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if ("agentACDState".equals(currentTag)) {
                        sAgentACDState = xpp.getText();
                    } else if ("agentUnavailableCode".equals(currentTag)) {
                        sAgentUnavailableCode = xpp.getText();
                    } else if ("serviceUserId".equals(currentTag)) {
                        sServiceUserId = xpp.getText();
                    } else if ("phoneNumber".equals(currentTag)) {
                        sPhoneNumber = xpp.getText();
                    } else if ("extension".equals(currentTag)) {
                        sExtension = xpp.getText();
                    } else if ("available".equals(currentTag)) {
                        bAvailable = "true".equalsIgnoreCase(xpp.getText());
                    } else if ("isLogOffAllowed".equals(currentTag)) {
                        bIsLogOffAllowed = "true".equalsIgnoreCase(xpp.getText());
                    }
                }
                eventType = xpp.next();
            }

            // Written after the loop, so when those tags repeat the last value is kept.
            callCenterData.setAgentAcdState(sAgentACDState);
            callCenterData.setAgentUnavailableCode(sAgentUnavailableCode);

        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseCallCenterServicesXmlResponse", e);
            callCenterData = null;
        }
        if (callCenterData == null) {
            throw new NetworkProblemException();
        }
        return callCenterData;
    }

    /**
     * Returns the name inside a serviceInstanceProfile element; name elements elsewhere are
     * ignored. With no such name, or on a parse failure, NetworkProblemException is thrown.
     */
    public static String parseServiceInstanceName(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        String result;

        try {
            int eventType = xpp.getEventType();

            String name = null;
            String currentTag = null;

            boolean insideServiceInstanceProfile = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("serviceInstanceProfile".equals(currentTag)) {
                        insideServiceInstanceProfile = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (insideServiceInstanceProfile) {
                        // Several name elements inside profiles leave the last one.
                        if ("name".equals(currentTag)) {
                            name = xpp.getText();
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = xpp.getName();
                    if ("serviceInstanceProfile".equals(currentTag)) {
                        insideServiceInstanceProfile = false;
                    }
                }
                eventType = xpp.next();
            }

            result = name;
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot parse Profile", e);
            result = null;
        }
        if (result == null) {
            throw new NetworkProblemException();
        }
        return result;
    }

    /**
     * Reads the unavailable-code settings: whether codes are enabled and forced, and the active
     * codes with their descriptions. There is no root check; only a parse failure throws
     * NetworkProblemException.
     */
    public static UnavailableCodes parseCallCenterUnavailableCodes(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        UnavailableCodes callCenterData = new UnavailableCodes();

        try {
            int eventType = xpp.getEventType();

            String currentTag = null;
            String code = null;
            String description = null;

            boolean bActive = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = xpp.getName();
                    if ("unavailableCodeDetail".equals(currentTag)) {
                        // A code is kept only if it was active and had a code value. Its
                        // description falls back to the code itself, so code X without a
                        // description is stored with description X.
                        if (bActive && (code != null)) {
                            // only active codes are kept
                            if (callCenterData.getCodes() == null) {
                                // this is the first code, create the list
                                callCenterData.setCodes(new ArrayList<String>());
                            }

                            if (description == null) {
                                description = code;
                            }

                            callCenterData.getCodes().add(code);
                            callCenterData.putDescription(code, description);
                        }
                        // Reset after every detail element, kept or not, so values never carry
                        // into the next code.
                        code = null;
                        description = null;
                        bActive = false;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // These checks are not exclusive, but each tag name matches at most one of
                    // them.
                    if ("enableAgentUnavailableCodes".equals(currentTag)) {
                        callCenterData.setEnabled("true".equalsIgnoreCase(xpp.getText()));
                    }
                    if ("forceUseOfAgentUnavailableCodes".equals(currentTag)) {
                        callCenterData.setForced("true".equalsIgnoreCase(xpp.getText()));
                    }
                    if ("active".equals(currentTag)) {
                        bActive = "true".equalsIgnoreCase(xpp.getText());
                    }
                    if ("code".equals(currentTag)) {
                        code = xpp.getText();
                    }
                    if ("description".equals(currentTag)) {
                        description = xpp.getText();
                    }
                }
                eventType = xpp.next();
            }

        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parseCallCenterUnavailableCodeXmlResponse", e);
            callCenterData = null;
        }
        if (callCenterData == null) {
            throw new NetworkProblemException();
        }
        return callCenterData;
    }

    /**
     * Reads the server's baseline version and its patched commands. The baseline is accepted only
     * from a baseline element inside commands inside Versions. Each patchedCommand becomes a
     * Command holding its uri and one CommandVersion per version element, each with its feature
     * list. A missing baseline throws NetworkProblemException.
     */
    public static ProtocolVersion parseServerVersion(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);

        String version = null;
        ArrayList<Command> patchedCommands = new ArrayList<>();

        try {
            int eventType = xpp.getEventType();

            boolean isProperMainTag = false;
            boolean isProperSecondaryTag = false;
            boolean isProperBaselineTag = false;

            boolean isInPatchedCommand = false;
            boolean isInVersion = false;

            String uri = null;
            ArrayList<CommandVersion> commandVersions = null;

            String patchedVersion = null;
            ArrayList<String> patchedFeatures = null;

            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();

                    if ("Versions".equals(currentTag)) {
                        isProperMainTag = true;
                    } else if ("commands".equals(currentTag)) {
                        // Each level flag can be raised only after the level above it has been
                        // seen, which enforces the nesting order Versions, commands, baseline.
                        if (isProperMainTag) {
                            isProperSecondaryTag = true;
                        }
                    } else if ("baseline".equals(currentTag)) {
                        if (isProperSecondaryTag) {
                            isProperBaselineTag = true;
                        }
                    } else if ("patchedCommand".equals(currentTag)) {
                        // A fresh version list is started for each patched command, and a fresh
                        // feature list for each version inside it.
                        if (isProperSecondaryTag) {
                            isInPatchedCommand = true;
                            commandVersions = new ArrayList<>();
                        }
                    } else if ("version".equals(currentTag)) {
                        if (isInPatchedCommand) {
                            isInVersion = true;
                            patchedFeatures = new ArrayList<>();
                        }
                    }

                } else if (eventType == XmlPullParser.TEXT) {
                    if ("baseline".equals(currentTag)) {
                        if (isProperBaselineTag) {
                            version = xpp.getText();
                        }
                    } else if ("uri".equals(currentTag)) {
                        if (isInPatchedCommand) {
                            uri = xpp.getText();
                        }
                    } else if ("value".equals(currentTag)) {
                        if (isInVersion) {
                            patchedVersion = xpp.getText();
                        }
                    } else if ("feature".equals(currentTag)) {
                        if (isInVersion) {
                            patchedFeatures.add(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = xpp.getName();

                    // A command is kept only if it had a uri; its version list may be empty.
                    // Example: a patchedCommand with uri u and two version elements with values 1
                    // and 2 becomes one Command with two CommandVersions.
                    if ("patchedCommand".equals(currentTag)) {
                        if (uri != null && commandVersions != null) {
                            patchedCommands.add(new Command(uri, commandVersions));
                        }
                        uri = null;
                        commandVersions = null;
                        isInPatchedCommand = false;
                    } else if ("version".equals(currentTag)) {
                        // A version without a value is dropped along with its features.
                        if (patchedVersion != null) {
                            commandVersions.add(new CommandVersion(patchedVersion, patchedFeatures));
                        }
                        patchedVersion = null;
                        patchedFeatures = null;
                        isInVersion = false;
                    }

                    currentTag = null;
                }
                eventType = xpp.next();
            }

            // Any missing level leaves the version null, which the check below turns into
            // NetworkProblemException.
            if (!isProperMainTag || !isProperSecondaryTag || !isProperBaselineTag) {
                version = null;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot parse server version", e);
            version = null;
        }
        if (version == null) {
            throw new NetworkProblemException();
        }

        return new ProtocolVersion(version, patchedCommands);
    }

    /**
     * Reads collaboration bridge info and rooms. Bridge fields are read inside bridgeInfo. Each
     * room element is handed to parseCollaborateRoom, and the room list is stored when rooms
     * closes. Unlike the other methods, a failure returns null instead of throwing, and a document
     * with another root returns an object with nothing set. Exceptions raised by createParser
     * still propagate.
     */
    public static CollaborateData parseCollaborateData(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        CollaborateData data = new CollaborateData();

        try {
            int eventType = xpp.getEventType();

            boolean isProperMainTag = false;
            boolean isProperLastTag = false;

            String currentTag = null;

            ArrayList<CollaborateRoom> rooms = null;
            CollaborateRoom room;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("Collaborate".equals(currentTag)) {
                        isProperMainTag = true;
                    } else if ("bridgeInfo".equals(currentTag)) {
                        if (isProperMainTag) {
                            // isProperLastTag marks being inside either section. It enables field
                            // capture and room handling and is cleared at the section's end tag.
                            isProperLastTag = true;
                        }
                    } else if ("rooms".equals(currentTag)) {
                        if (isProperMainTag) {
                            isProperLastTag = true;
                            rooms = new ArrayList<>();
                        }
                    } else if ("room".equals(currentTag) && isProperLastTag) {
                        // parseCollaborateRoom consumes every event up to the room's end tag. When
                        // it returns, the parser sits on that end tag, and this loop's next()
                        // continues after the room.
                        room = parseCollaborateRoom(currentTag, xpp);
                        rooms.add(room);
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (isProperLastTag) {
                        if ("bridgeID".equals(currentTag)) {
                            data.setBridgeId(xpp.getText());
                        } else if ("phonenumber".equals(currentTag)) {
                            data.setPhoneNumber(xpp.getText());
                        } else if ("extension".equals(currentTag)) {
                            data.setExtension(xpp.getText());
                        } else if ("maxParticipants".equals(currentTag)) {
                            // A non-numeric maxParticipants aborts the parse and makes the method
                            // return null.
                            data.setMaxParticipants(Integer.parseInt(xpp.getText()));
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                    if ("bridgeInfo".equals(xpp.getName())) {
                        isProperLastTag = false;
                    } else if ("rooms".equals(xpp.getName())) {
                        // The rooms list is attached only when its section closes, so a document
                        // cut off earlier leaves the rooms unset.
                        data.setRooms(rooms);
                        isProperLastTag = false;
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot parse UVS data", e);
            data = null;
        }
        return data;
    }

    /**
     * Walks from a start tag already consumed by the caller to its matching end tag, copying
     * roomId, roomType and name text into a new CollaborateRoom. The loop starts as if on that
     * start tag, so its first iteration only advances the parser.
     */
    private static CollaborateRoom parseCollaborateRoom(String tagName, XmlPullParser xpp) throws Exception {
        CollaborateRoom room = new CollaborateRoom();

        String currentTag = tagName;
        int eventType = XmlPullParser.START_TAG;

        while (!(eventType == XmlPullParser.END_TAG && currentTag.equals(tagName))) {
            if (eventType == XmlPullParser.TEXT) {
                if ("roomId".equals(currentTag)) {
                    room.setRoomId(xpp.getText());
                } else if ("roomType".equals(currentTag)) {
                    room.setRoomType(xpp.getText());
                } else if ("name".equals(currentTag)) {
                    room.setName(xpp.getText());
                }
            }
            eventType = xpp.next();

            // currentTag changes only at tags, so text events keep the name of the latest tag. The
            // loop ends at the first end tag whose name equals tagName.
            if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) {
                currentTag = xpp.getName();
            }
        }

        return room;
    }

    /**
     * Shared entry step of every parse method. It builds a namespace-aware pull parser over the
     * reader and advances it once, so callers start on the first event, normally the root start
     * tag. It throws NetworkProblemException for a null reader or a failure to start reading, a
     * plain XsiException for an HTML page, and the exception built by parseErrorInfo for an
     * ErrorInfo document.
     */
    private static XmlPullParser createParser(Reader response) throws XsiException {
        XmlPullParser xpp;
        String mainTag;

        if (response == null) {
            throw new NetworkProblemException();
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getName returns local names without prefixes, which is the
            // form every tag comparison in this class uses.
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            xpp.setInput(response);

            // Without this step the parser would still be at the document start, where there is no
            // tag name, and the root checks below could not work.
            xpp.next();
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot createXmlPullParser", e);
            throw new NetworkProblemException();
        }

        mainTag = xpp.getName();

        // An HTML root is matched regardless of letter case and rejected as a plain XsiException.
        if ("html".equalsIgnoreCase(mainTag)) {
            throw new XsiException();
        }

        if ("ErrorInfo".equals(mainTag)) {
            throw parseErrorInfo(xpp);
        }

        return xpp;
    }

    /**
     * Turns an ErrorInfo document into the exception to throw. It returns the exception rather
     * than throwing it; createParser does the throwing. The parser is already on the ErrorInfo
     * start tag, so the loop sees it first and sets bProperXml.
     */
    private static XsiException parseErrorInfo(XmlPullParser xpp) {
        boolean bProperXml = false;
        String errorMsg = null;

        int errorCode = 0;

        boolean hasParserException = false;

        try {
            int eventType = xpp.getEventType();
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("ErrorInfo".equals(currentTag)) {
                        bProperXml = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if ("summary".equals(currentTag)) {
                        errorMsg = xpp.getText();
                    } else if ("errorCode".equals(currentTag)) {
                        errorCode = Integer.parseInt(xpp.getText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = null;
                }
                eventType = xpp.next();
            }

        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Cannot parse error response!", e);
            hasParserException = true;
        }

        // A non-empty summary under the root gives XsiRequestException with the parsed code, or 0
        // if none was read. Otherwise a parse failure gives NetworkProblemException, and anything
        // else a plain XsiException. Example: summary text followed by a non-numeric errorCode
        // stops the loop, but the summary is already set, so the result is XsiRequestException
        // with code 0.
        return (bProperXml && !TextUtils.isEmpty(errorMsg)) ? new XsiRequestException(new ErrorInfo(errorCode, errorMsg)) : hasParserException ? new NetworkProblemException() : new XsiException();
    }

    /**
     * Reads personal-assistant settings straight into the model as each text arrives. There is no
     * root check, so any well-formed document returns an object; only a parse failure throws
     * NetworkProblemException.
     */
    public static PersonalAssistantData parsePersonalAssistant(Reader response) throws XsiException {
        XmlPullParser xpp = createParser(response);
        PersonalAssistantData personalAssistantData = new PersonalAssistantData();

        try {
            int eventType = xpp.getEventType();

            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    if ("presence".equals(currentTag)) {
                        personalAssistantData.setPresence(xpp.getText());
                    }
                    if ("enableExpirationTime".equals(currentTag)) {
                        // These flags compare with equals, not equalsIgnoreCase, so only lowercase
                        // "true" turns them on; "TRUE" yields false.
                        personalAssistantData.setEnableExpirationTime("true".equals(xpp.getText()));
                    }
                    if ("expirationTime".equals(currentTag)) {
                        personalAssistantData.setExpirationTime(xpp.getText());
                    }
                    if ("enableTransferToAttendant".equals(currentTag)) {
                        personalAssistantData.setEnableTransferToAttendant("true".equals(xpp.getText()));
                    }
                    if ("attendantNumber".equals(currentTag)) {
                        personalAssistantData.setAttendantNumber(xpp.getText());
                    }
                    if ("ringSplash".equals(currentTag)) {
                        personalAssistantData.setRingSplash("true".equals(xpp.getText()));
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parsePersonalAssistanceServicesXmlResponse", e);
            personalAssistantData = null;
        }
        if (personalAssistantData == null) {
            throw new NetworkProblemException();
        }
        return personalAssistantData;
    }

    /**
     * Reads the four message counters into a map under the keys newVM, oldVM, newUrgentVM and
     * oldUrgentVM. Values are the raw text, not numbers, and a counter absent from the response
     * has no key at all.
     */
    public static HashMap<String, String> parsePendingVoiceMessages(Reader reader) throws XsiException {
        XmlPullParser xpp = createParser(reader);

        HashMap<String, String> bundle = new HashMap<>();

        try {
            int eventType = xpp.getEventType();
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    if ("newMessages".equals(currentTag)) {
                        bundle.put("newVM", xpp.getText());
                    } else if ("oldMessages".equals(currentTag)) {
                        bundle.put("oldVM", xpp.getText());
                    } else if ("newUrgentMessages".equals(currentTag)) {
                        bundle.put("newUrgentVM", xpp.getText());
                    } else if ("oldUrgentMessages".equals(currentTag)) {
                        bundle.put("oldUrgentVM", xpp.getText());
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "parsePendingVoiceMessagesResponse", e);
            bundle = null;
        }
        if (bundle == null) {
            throw new NetworkProblemException();
        }
        return bundle;
    }

    /**
     * Reads mobile identities in two forms: a list of mobileIdentity elements, or a single
     * identity root. A parse failure never throws here; the error is logged and the identities
     * collected so far are returned, possibly none. Exceptions raised by createParser still
     * propagate.
     */
    public static ArrayList<MobileIdentity> parseMobileIdentities(Reader httpResult) throws XsiException {
        XmlPullParser xpp = createParser(httpResult);
        ArrayList<MobileIdentity> mobileIdentities = new ArrayList<>();

        try {
            int eventType = xpp.getEventType();
            String currentTag = null;

            boolean isInMobileIdentity = false;

            String mobileNumber = "";
            String identityUrl = "";
            boolean enableAlerting = false;
            boolean useMobilityCallingLineID = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    if ("mobileIdentity".equals(currentTag) || "BroadWorksMobilityMobileIdentity".equals(currentTag)) {
                        isInMobileIdentity = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (isInMobileIdentity) {
                        if ("mobileNumber".equals(currentTag)) {
                            mobileNumber = xpp.getText();
                        } else if ("identityUri".equals(currentTag)) {
                            identityUrl = xpp.getText();
                        } else if ("enableAlerting".equals(currentTag)) {
                            enableAlerting = Boolean.parseBoolean(xpp.getText());
                        } else if ("useMobilityCallingLineID".equals(currentTag)) {
                            useMobilityCallingLineID = Boolean.parseBoolean(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = xpp.getName();
                    if ("mobileIdentity".equals(currentTag)) {
                        isInMobileIdentity = false;
                        // A list entry is added only when both its number and its identity URI
                        // were present and non-empty.
                        if (!TextUtils.isEmpty(mobileNumber) && !TextUtils.isEmpty(identityUrl)) {
                            mobileIdentities.add(new MobileIdentity(mobileNumber, identityUrl, enableAlerting));
                            mobileNumber = "";
                            identityUrl = "";
                        }
                    } else if ("BroadWorksMobilityMobileIdentity".equals(currentTag)) {
                        // The single-identity root always yields one entry when it closes, even
                        // with empty values. It is the only form that records the calling-line-id
                        // flag.
                        MobileIdentity broadWorksMobileIdentity = new MobileIdentity(mobileNumber, identityUrl, enableAlerting);
                        broadWorksMobileIdentity.setUseMobilityCallingLineId(useMobilityCallingLineID);
                        mobileIdentities.add(broadWorksMobileIdentity);
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "cannot parse BroadWorks mobile identities", e);
        }
        return mobileIdentities;
    }
}
