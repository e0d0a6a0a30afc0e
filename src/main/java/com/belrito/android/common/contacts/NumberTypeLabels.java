/*
 * Maps a phone number's Contacts provider type to the app's localized string resource id for that
 * type, giving 0 when the switch has no case for the type.
 */
package com.belrito.android.common.contacts;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import nz.co.spark.cloudphone.android.R;

import com.belrito.android.xsilibrary.model.UcPhoneNumber;

/**
 * Holds only a static lookup and keeps no state.
 */
public final class NumberTypeLabels {
    
    /**
     * Returns the string id of the localized string of number type label
     *
     * @return the string id of the localized string of number type label
     */
    public static int getNumberTypeLabel(UcPhoneNumber number) {
        // 0 is never a valid Android resource id, so it stays the result for custom or
        // unrecognized types, and callers must check for it before resolving a string.
        int labelStrResId = 0;
        
        // Each platform phone type constant selects one string; any other int value, custom types
        // included, matches no case and leaves the result at 0.
        switch (number.getType()) {
            case Phone.TYPE_ASSISTANT:
                labelStrResId = R.string.number_type_assistant;
                break;
            case Phone.TYPE_CALLBACK:
                labelStrResId = R.string.number_type_callback;
                break;
            case Phone.TYPE_CAR:
                labelStrResId = R.string.number_type_car;
                break;
            case Phone.TYPE_COMPANY_MAIN:
                labelStrResId = R.string.number_type_company_main;
                break;
            case Phone.TYPE_FAX_HOME:
                labelStrResId = R.string.number_type_fax_home;
                break;
            case Phone.TYPE_FAX_WORK:
                labelStrResId = R.string.number_type_fax_work;
                break;
            case Phone.TYPE_HOME:
                labelStrResId = R.string.number_type_home;
                break;
            case Phone.TYPE_ISDN:
                labelStrResId = R.string.number_type_isdn;
                break;
            case Phone.TYPE_MAIN:
                labelStrResId = R.string.number_type_main;
                break;
            case Phone.TYPE_MMS:
                labelStrResId = R.string.number_type_mms;
                break;
            case Phone.TYPE_MOBILE:
                labelStrResId = R.string.number_type_mobile;
                break;
            case Phone.TYPE_OTHER:
                labelStrResId = R.string.number_type_other;
                break;
            case Phone.TYPE_OTHER_FAX:
                labelStrResId = R.string.number_type_other_fax;
                break;
            case Phone.TYPE_PAGER:
                labelStrResId = R.string.number_type_pager;
                break;
            case Phone.TYPE_RADIO:
                labelStrResId = R.string.number_type_radio;
                break;
            case Phone.TYPE_TELEX:
                labelStrResId = R.string.number_type_telex;
                break;
            case Phone.TYPE_TTY_TDD:
                labelStrResId = R.string.number_type_tty_tdd;
                break;
            case Phone.TYPE_WORK:
                labelStrResId = R.string.number_type_work;
                break;
            case Phone.TYPE_WORK_MOBILE:
                labelStrResId = R.string.number_type_work_mobile;
                break;
            // Last case; no break is needed because the switch ends here.
            case Phone.TYPE_WORK_PAGER:
                labelStrResId = R.string.number_type_work_pager;
        }
        
        return labelStrResId;
    }
}
