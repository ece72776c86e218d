/*
 * Builds a map from two-letter ISO country code to the country's display name in the device's
 * default locale, dropping any country that lacks a three-letter code, a code or a name.
 */
package com.daldalia.huohupubnet.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryNames {

    /**
     * 获取所有国家
     */
    public static Map<String, String> getCountryNames() {

        Map<String, String> countrys = new HashMap<String, String>();// <国家缩写, 国家名称>

        String[] countries = Locale.getISOCountries();

        for (String country : countries) {

            Locale locale = new Locale("", country);
            String iso = locale.getISO3Country();
            // 3位缩写
            country = locale.getCountry(); // 2位国家缩写
            String name = locale.getDisplayCountry(); // 国家名称

            // Each ISO code appears once in getISOCountries, so no entry overwrites another.
            if (!"".equals(iso) && !"".equals(country) && !"".equals(name)) {
                countrys.put(country, name);
            }
        }
        return countrys;
    }
}
