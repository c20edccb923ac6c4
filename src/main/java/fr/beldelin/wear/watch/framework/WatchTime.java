/*
 * Keeps a single Calendar that setToNow updates once per frame; the getters read fields from that
 * instant, so the hour, minute and second always agree within one frame.
 */
package fr.beldelin.wear.watch.framework;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The time of the frame being drawn, in the watch's time zone.
 */
public class WatchTime {

    private final Calendar mCalendar = Calendar.getInstance();

    public void setToNow() {
        // The default zone is read again on every call, so a change of time zone shows on the next
        // frame.
        mCalendar.setTimeZone(TimeZone.getDefault());
        mCalendar.setTimeInMillis(System.currentTimeMillis());
    }

    public int getHours() {
        return mCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinutes() {
        return mCalendar.get(Calendar.MINUTE);
    }

    public int getSeconds() {
        return mCalendar.get(Calendar.SECOND);
    }

    public int getMilliSeconds() {
        return mCalendar.get(Calendar.MILLISECOND);
    }
}
