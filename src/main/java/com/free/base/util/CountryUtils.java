package com.free.base.util;

import java.util.Locale;

public class CountryUtils {

    /**
     * The display name of an ISO country code, e.g. "United States" for "US".
     */
    public static String getCountryName(String countryCode) {
        return new Locale("", countryCode == null ? "" : countryCode).getDisplayCountry();
    }
}
