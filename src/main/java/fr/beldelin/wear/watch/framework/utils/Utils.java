/*
 * Helpers for the painter's text: measuring a string's drawn width and formatting the current date
 * for the face.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static float getWidthFromString(String text, Paint paint) {
        // Width in pixels at the paint's current text size and typeface.
        return paint.measureText(text);
    }

    /**
     * Today's weekday, short ("MON") or full ("MONDAY"), in English when forcedUs.
     */
    public static String getWatchDate(boolean small, boolean forcedUs, boolean upperCase) {
        return formatNow(small ? "EEE" : "EEEE", forcedUs, upperCase);
    }

    /**
     * Today's month and day: "DEC 15", or "15 DEC" when european.
     */
    public static String getWatchMonth(boolean small, boolean european, boolean forcedUs, boolean upperCase) {
        final String month = small ? "MMM" : "MMMM";
        // The day comes first or last around the month pattern, and small picks the abbreviated
        // month name.
        return formatNow(european ? "d " + month : month + " d", forcedUs, upperCase);
    }

    private static String formatNow(String pattern, boolean forcedUs, boolean upperCase) {
        final Locale locale = forcedUs ? Locale.US : Locale.getDefault();
        // A new formatter is made on every call and reads the current date, so each call reflects
        // the date at that moment. Forcing the US locale fixes the language of the names.
        final String text = new SimpleDateFormat(pattern, locale).format(new Date());
        // Upper-casing uses the same locale as the formatting.
        return upperCase ? text.toUpperCase(locale) : text;
    }
}
