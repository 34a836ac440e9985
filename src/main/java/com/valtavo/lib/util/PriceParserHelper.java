/*
 * Turns a store-formatted price of a several-month plan into its price per month, keeping the
 * currency text around the number and ending in the month label: "$22.99" over 6 months with the
 * label "/month" gives "$3.83/month", "22,99 €" gives "3,83 €/month".
 */
package com.valtavo.lib.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PriceParserHelper {

    private static final Pattern AMOUNT = Pattern.compile("\\d[\\d\\s.,\u00a0]*");

    private PriceParserHelper() {
    }

    /** The per-month price, or "" when no amount can be read from the price. */
    public static String getPerMonthPrice(int months, String price, String monthLabel) {
        if (price == null || months <= 0) {
            return "";
        }
        Matcher matcher = AMOUNT.matcher(price);
        if (!matcher.find()) {
            return "";
        }
        String number = matcher.group().trim();
        // The last '.' or ',' followed by one or two digits is the decimal separator; any other
        // separator groups thousands.
        int separator = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
        boolean hasDecimals = separator >= 0 && number.length() - separator - 1 <= 2;
        char decimalChar = hasDecimals ? number.charAt(separator) : '.';
        String digits = hasDecimals
                ? number.substring(0, separator).replaceAll("\\D", "") + "." + number.substring(separator + 1)
                : number.replaceAll("\\D", "");
        double amount;
        try {
            amount = Double.parseDouble(digits) / months;
        } catch (NumberFormatException e) {
            return "";
        }
        String perMonth = String.format(Locale.US, "%.2f", amount).replace('.', decimalChar);
        return price.substring(0, matcher.start()) + perMonth + price.substring(matcher.start() + number.length()) + monthLabel;
    }
}
