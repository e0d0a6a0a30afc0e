package com.belrito.android.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Formats phone numbers for display: national form for numbers of the device's region,
 * international form for others. Text that is not a valid number is returned as it is.
 */
public final class PhoneNumberFormatter {

    private PhoneNumberFormatter() {
    }

    public static String format(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String region = Locale.getDefault().getCountry();
        try {
            Phonenumber.PhoneNumber parsed = util.parse(number, region);
            if (!util.isValidNumber(parsed)) {
                return number;
            }
            return util.format(parsed, region.equals(util.getRegionCodeForNumber(parsed))
                    ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL
                    : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }
}
