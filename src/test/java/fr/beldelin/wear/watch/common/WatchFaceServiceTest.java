/*
 * Drives the face's engine through the host's calls and reads back what it drew, from the texts,
 * line count and pixels recorded by HostSurface. Settings are changed the way the phone link does
 * it, by writing to the BridgeConfig preferences file. Each assertion right after such a write
 * expects the face to have already redrawn. Wear commands go through onCommand, taps through
 * onTouchEvent, and launched activities are read from Robolectric's queue of started intents.
 * Positions are given in the face's 600-unit space: baseline 193 holds the hour, 146 the minutes
 * and seconds, 225 the day line and 265 the date line.
 */
package fr.beldelin.wear.watch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The face as Wear runs it: the service's engine drawing on the host's surface.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceServiceTest {

    /**
     * Compared with the first three characters of the day line, so longer day texts that start
     * with one of these also match.
     */
    private static final List<String> DAYS = Arrays.asList("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");
    /**
     * A regex alternation used inside the date patterns below.
     */
    private static final String MONTHS = "(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)";

    /**
     * Captured when each test instance is built, before atHour changes the JVM-wide default zone,
     * and put back after every test.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HostSurface mSurface;

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /**
     * Creates and sizes the engine but never makes it visible. Tests that read the surface right
     * after this depend on the engine drawing once the surface size is known.
     */
    private WatchFaceService.FaceEngine start(int size) {
        final WatchFaceService service = Robolectric.setupService(WatchFaceService.class);
        final WatchFaceService.FaceEngine engine = (WatchFaceService.FaceEngine) service.onCreateEngine();
        mSurface = new HostSurface(size, size);
        engine.onCreate(mSurface);
        engine.onSurfaceChanged(mSurface, PixelFormat.RGBA_8888, size, size);
        return engine;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(BridgeConfig.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The phone link writes a setting */
    private void set(String key, int value) {
        // apply() writes to the same preferences file the face reads; no other notification is
        // sent to the engine.
        prefs().edit().putInt(key, value).apply();
    }

    private void tap(WatchFaceService.FaceEngine engine, float x, float y) {
        // Converts 600-unit coordinates to pixels. On a 400-pixel surface, 79 becomes about 52.67.
        // Only an ACTION_UP is sent, with no preceding down.
        final float scale = mSurface.bitmap.getWidth() / 600f;
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * scale, y * scale, 0));
    }

    private String started() {
        // Each call removes the intent from Robolectric's queue, so null means nothing was
        // launched since the previous call.
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getAction();
    }

    private void command(WatchFaceService.FaceEngine engine, String action, String... flags) {
        // Each named flag becomes a boolean extra set to true; flags not named are simply absent
        // from the bundle.
        final Bundle extras = new Bundle();
        for (String flag : flags) {
            extras.putBoolean(flag, true);
        }
        engine.onCommand(action, 0, 0, 0, extras, false);
    }

    /** The watch's time zone such that its hour is now the given one */
    private static void atHour(int hour) {
        final int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is the wanted hour minus the current UTC hour, kept in 0 to 23. With UTC at
        // 20 and hour 9, (9 − 20 + 24) % 24 = 13, so GMT+13 shows 20 + 13 − 24 = 9. Minutes are
        // untouched.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (hour - utcHour + 24) % 24));
    }

    private boolean touchable(WatchFaceService.FaceEngine engine) {
        // Reads the engine's private window flags by reflection. The face counts as touchable
        // while FLAG_NOT_TOUCHABLE is clear.
        final int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        return (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void startDrawsTheInteractiveFace() {
        // Set before start so the first frame shows 9, with no leading zero under the default
        // settings.
        atHour(9);
        start(400);
        final Calendar now = Calendar.getInstance();

        assertEquals("9", mSurface.at(193).get(0));
        final List<String> minutesAndSeconds = mSurface.at(146);
        // The minutes come first on their baseline and the seconds second. Seconds keep changing,
        // so only their two-digit shape is checked.
        assertEquals(String.format("%02d", now.get(Calendar.MINUTE)), minutesAndSeconds.get(0));
        assertTrue(minutesAndSeconds.get(1).matches("\\d\\d"));
        assertTrue(DAYS.contains(mSurface.at(225).get(0).substring(0, 3)));
        assertTrue(mSurface.at(265).get(0).matches("[A-Z]+ \\d{1,2}"));
        // hour, minute and second hands
        assertEquals(3, mSurface.lines);
        // The SETTINGS label is drawn with the default settings, before any shortcut is set.
        assertNotNull(mSurface.find("SETTINGS"));
        // title and brand, baked into the background
        assertTrue(mSurface.count(Color.GRAY, 200, 530, 400, 575) > 0);
        // the dial's ticks
        assertTrue(mSurface.count(Color.WHITE, 375, 371, 505, 501) > 0);
    }

    @Test
    public void twelveHourModeAndLeadingZero() {
        // Midnight in twelve-hour mode must show 12, not 0, with the AM marker drawn on the same
        // baseline after the hour.
        atHour(0);
        start(400);
        set("TWELVE_MODE", 1);
        assertEquals(Arrays.asList("12", "AM"), mSurface.at(193));

        // Changing the zone alone does not redraw. The next setting write makes a frame that reads
        // the new hour: 13 shows as 01 PM once the leading zero is on.
        atHour(13);
        set("LEADING_ZERO", 1);
        assertEquals(Arrays.asList("01", "PM"), mSurface.at(193));
        set("TWELVE_MODE", 0);
        // Back in 24-hour mode the marker is gone and 13 needs no leading zero.
        assertEquals(Arrays.asList("13"), mSurface.at(193));
    }

    @Test
    public void secondTimeZoneShowsTheCityTime() {
        start(400);
        set("SECOND_TIMEZONE", 2);

        // The expected text is built from the live Los Angeles time, in the same hour:minute
        // format as the face. The city name is cut to eight characters.
        final Calendar city = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
        assertEquals(String.format("%d:%02d - LOS ANGE", city.get(Calendar.HOUR_OF_DAY), city.get(Calendar.MINUTE)),
                mSurface.at(225).get(0));
        // the date moves to one line
        assertEquals(2, mSurface.at(265).size());
    }

    @Test
    @Config(qualifiers = "fr")
    public void dateFollowsItsSettings() {
        // The fr qualifier gives a French locale, so the day line shows full French day names in
        // upper case.
        start(400);
        assertTrue(Arrays.asList("LUNDI", "MARDI", "MERCREDI", "JEUDI", "VENDREDI", "SAMEDI", "DIMANCHE")
                .contains(mSurface.at(225).get(0)));

        set("FORCED_US_DATE", 1);
        set("SMALL_DATE", 1);
        // With the forced date setting, the day returns to the three-letter English form and the
        // date puts the month first.
        assertTrue(DAYS.contains(mSurface.at(225).get(0)));
        assertTrue(mSurface.at(265).get(0).matches(MONTHS + " \\d{1,2}"));

        set("EUROPEAN_DATE", 1);
        // The European date setting swaps the order to day, then month.
        assertTrue(mSurface.at(265).get(0).matches("\\d{1,2} " + MONTHS));
    }

    @Test
    public void ambientModeFromWearCommands() {
        set("DIGIT_TEXT_COLOR", Color.GREEN);
        set("SECOND_TIMEZONE", 1);
        // The colour and second-zone settings are written before start so the engine reads them
        // when it is created.
        final WatchFaceService.FaceEngine engine = start(400);
        engine.onVisibilityChanged(true);
        // Kept to check that leaving ambient restores this same typeface object, not just an equal
        // one.
        final Typeface hourFace = mSurface.find(mSurface.at(193).get(0)).paint.getTypeface();

        // Properties are sent first so the low-bit and burn-in flags are already known when
        // ambient mode starts.
        command(engine, WatchFaceService.ACTION_SET_PROPERTIES, "low_bit_ambient", "burn_in_protection");
        command(engine, WatchFaceService.ACTION_BACKGROUND, "ambient_mode");
        final HostSurface.Text hour = mSurface.find(mSurface.at(193).get(0));
        assertEquals(Color.WHITE, hour.paint.getColor());
        assertFalse(hour.paint.isAntiAlias());
        assertNotEquals(hourFace, hour.paint.getTypeface());
        assertFalse(mSurface.find(mSurface.at(225).get(0)).paint.isAntiAlias());
        // no seconds, date, hands
        assertEquals(1, mSurface.at(146).size());
        assertTrue(mSurface.at(265).isEmpty());
        assertEquals(0, mSurface.lines);

        // no redraw each second; Wear's ambient update redraws
        final int frames = mSurface.frames;
        // The looper runs three seconds of queued work, and the frame count must not move.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(frames, mSurface.frames);
        // An ambient update must draw exactly one frame.
        command(engine, WatchFaceService.ACTION_AMBIENT_UPDATE);
        assertEquals(frames + 1, mSurface.frames);

        set("DATE_AMB", 1);
        set("DIGITAL_AMB", 0);
        // Both ambient settings apply in the same frame: the date line now has two texts and the
        // hour line is empty.
        assertEquals(2, mSurface.at(265).size());
        assertTrue(mSurface.at(193).isEmpty());

        // The background command without the ambient_mode flag returns to interactive mode.
        command(engine, WatchFaceService.ACTION_BACKGROUND);
        final HostSurface.Text back = mSurface.find(mSurface.at(193).get(0));
        // The exact typeface object from before ambient, the user's colour and anti-aliasing must
        // all come back.
        assertSame(hourFace, back.paint.getTypeface());
        assertEquals(Color.GREEN, back.paint.getColor());
        assertTrue(mSurface.find(mSurface.at(146).get(0)).paint.isAntiAlias());
        assertTrue(mSurface.find(mSurface.at(225).get(0)).paint.isAntiAlias());
        assertEquals(2, mSurface.at(146).size());
        // One second of looper time must bring new frames, showing the per-second redraw has
        // resumed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(mSurface.frames > frames + 1);

        // the interactive look in ambient
        set("AMBIENT_FULL", 2);
        // With this ambient setting, entering ambient keeps the interactive colour.
        command(engine, WatchFaceService.ACTION_BACKGROUND, "ambient_mode");
        assertEquals(Color.GREEN, mSurface.find(mSurface.at(193).get(0)).paint.getColor());
    }

    @Test
    public void settingsChangeTheFaceAndStay() {
        // The expected background colour at pixel (27, 133) after background index 0 is chosen.
        // The first assertion makes sure the default background differs, so the later checks mean
        // something.
        final int bg0 = 0xFF102038;
        final WatchFaceService.FaceEngine engine = start(400);
        assertNotEquals(bg0, mSurface.bitmap.getPixel(27, 133));

        set("DIGIT_TEXT_COLOR", Color.GREEN);
        set("BACKGROUND_IDX", 0);
        prefs().edit().putString("WF_NAME", "").apply();
        assertEquals(Color.GREEN, mSurface.find(mSurface.at(193).get(0)).paint.getColor());
        assertEquals(bg0, mSurface.bitmap.getPixel(27, 133));
        assertEquals(0, mSurface.count(Color.GRAY, 200, 530, 400, 555));

        // The engine is destroyed and a new service and engine are started. Robolectric keeps the
        // preferences within a test, so the same settings must be read back on the new start.
        engine.onDestroy();
        start(400);
        assertEquals(Color.GREEN, mSurface.find(mSurface.at(193).get(0)).paint.getColor());
        assertEquals(bg0, mSurface.bitmap.getPixel(27, 133));
        assertEquals(0, mSurface.count(Color.GRAY, 200, 530, 400, 555));
    }

    @Test
    public void complicationsShowThePhoneData() {
        // At 600 pixels the scale is 1, so the pixel coordinates below equal 600-unit positions.
        final WatchFaceService.FaceEngine engine = start(600);
        assertTrue(mSurface.at(332).isEmpty());

        final Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.MAGENTA);
        // Slot 0 gets an icon, no level and the parts "12" and "C", which the face shows as one
        // text "12°C" with the icon at (185, 322).
        engine.onBridgeData(0, icon, -1, null, "12", "C");
        // Slot 13 gets a level of 0.5. Its value is drawn at baseline 387 and its label at 422.
        engine.onBridgeData(13, null, 0.5f, "STEPS", "4200");
        assertEquals(Arrays.asList("12°C"), mSurface.at(332));
        assertEquals(Color.MAGENTA, mSurface.bitmap.getPixel(185, 322));
        assertEquals(Arrays.asList("4200"), mSurface.at(387));
        assertEquals(Arrays.asList("STEPS"), mSurface.at(422));
        // the range line: coloured up to the level, faint after it
        assertEquals(Color.WHITE, mSurface.bitmap.getPixel(165, 422));
        assertNotEquals(Color.WHITE, mSurface.bitmap.getPixel(210, 422));

        set("WIDGET_LEFT", -1);
        // Setting WIDGET_LEFT to −1 removes what slot 0 drew, both the text and the icon.
        assertTrue(mSurface.at(332).isEmpty());
        assertNotEquals(Color.MAGENTA, mSurface.bitmap.getPixel(185, 322));
    }

    @Test
    public void batteriesOfTheWatchAndThePhone() {
        // The sticky broadcast is sent before start so the engine's battery level of 57 out of 100
        // is available when it first draws.
        mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        final WatchFaceService.FaceEngine engine = start(400);
        assertNotNull(mSurface.find("57%"));
        // the level images: 57 % and 80 % of four
        assertTrue(mSurface.count(0xFFC0CA33, 0, 0, 600, 600) > 0);
        assertEquals(0, mSurface.count(0xFF43A047, 0, 0, 600, 600));

        // Slot 1 carries a second battery level, which is drawn next to the watch's own level.
        engine.onBridgeData(1, null, 1f, null, "100%");
        assertNotNull(mSurface.find("100%"));
        assertTrue(mSurface.count(0xFF43A047, 0, 0, 600, 600) > 0);
        engine.onBridgeData(1, null, 0.8f, null, "80%");
        assertNotNull(mSurface.find("80%"));
        assertTrue(mSurface.count(0xFF43A047, 0, 0, 600, 600) > 0);

        set("HIDE_BATT_W", 1);
        // Each hide setting removes only its own percentage text.
        assertNull(mSurface.find("57%"));
        assertNotNull(mSurface.find("80%"));
        set("HIDE_BATT_M", 1);
        assertNull(mSurface.find("80%"));
    }

    @Test
    public void widgetPainterDrawsWithoutLiveSeconds() {
        final IInteractiveAreaUser user = () -> { };
        // The painter is built directly, without a service or engine, with a no-op area user and a
        // PathGiver using only its defaults.
        final WatchFacePainter painter = new WatchFacePainter(mContext, user, new PathGiver() { }, new BridgeConfig(mContext), true);
        painter.setSurfaceSize(400, 400, true);
        mSurface = new HostSurface(400, 400);
        // The canvas is never posted, so frames stays 0. Only the record of this one draw is read.
        painter.draw(mSurface.lockCanvas());

        // One text on the minutes line, so no seconds are drawn.
        assertEquals(1, mSurface.at(146).size());
        assertEquals(1, mSurface.at(193).size());
        // hour and minute hands only
        assertEquals(2, mSurface.lines);
        // The return value differs by key: false for WIDGET_LEFT set to −1, true for a top-left
        // shortcut set to 1.
        assertFalse(painter.updateUiForKey(user, "WIDGET_LEFT", -1));
        assertTrue(painter.updateUiForKey(user, "SHORTCUT_TLEFT", 1));
    }

    @Test
    public void shortcutsShowTheirLabelsAndLaunch() {
        final WatchFaceService.FaceEngine engine = start(400);
        // The face takes touches from the start, since default shortcuts such as SETTINGS are
        // shown.
        assertTrue(touchable(engine));
        set("SHORTCUT_TLEFT", 1);
        assertNotNull(mSurface.find("ALARM"));
        assertNotNull(mSurface.find("SETTINGS"));

        // (79, 79) is inside the top-left shortcut on this square surface; (300, 300) is the
        // centre, which launches nothing.
        tap(engine, 79, 79);
        assertEquals("android.intent.action.SET_ALARM", started());
        tap(engine, 300, 300);
        assertNull(started());

        set("SHORTCUT_HIDE", 1);
        // Hiding the shortcuts removes their labels.
        assertNull(mSurface.find("ALARM"));
        assertNull(mSurface.find("SETTINGS"));

        for (String key : new String[] {"SHORTCUT_TLEFT", "SHORTCUT_TRIGHT", "SHORTCUT_BLEFT", "SHORTCUT_BRIGHT"}) {
            set(key, 0);
        }
        // Once all four shortcuts are 0, the engine turns touches off in its window flags.
        assertFalse(touchable(engine));
    }

    @Test
    public void customShortcutOpensTheStoredApp() {
        final PackageInfo app = new PackageInfo();
        app.packageName = "com.example.notes";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Notes";
        // The app is installed and given a launcher activity so the face can look up both its
        // label and its launch intent.
        shadowOf(mContext.getPackageManager()).installPackage(app);
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName);
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app.packageName;
        info.activityInfo.name = "com.example.notes.Main";
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(launcher, info);

        final WatchFaceService.FaceEngine engine = start(400);
        set("SHORTCUT_TLEFT", 9);
        // Shortcut 9 with no stored package draws no label, and a tap there launches nothing.
        assertNull(mSurface.find("NOTES"));
        tap(engine, 79, 79);
        assertNull(started());

        prefs().edit().putString("CUSTOM_SHORTCUT_VALUE0", app.packageName).apply();
        // Once the package is stored, its label appears in upper case and a tap starts its main
        // activity.
        assertNotNull(mSurface.find("NOTES"));
        tap(engine, 79, 79);
        assertEquals(Intent.ACTION_MAIN, started());
    }

    @Test
    public void lockerStopsTheShortcuts() {
        // The bottom-right shortcut is left at its default, which the later taps show opens the
        // Wi-Fi settings.
        for (String key : new String[] {"SHORTCUT_TLEFT", "SHORTCUT_TRIGHT", "SHORTCUT_BLEFT"}) {
            set(key, 0);
        }
        final WatchFaceService.FaceEngine engine = start(600);
        set("LOCKER_ACTIVATED", 1);
        assertTrue(touchable(engine));
        // The locker's button at (75, 300) is drawn in this colour while unlocked.
        assertEquals(0xFF43A047, mSurface.bitmap.getPixel(75, 300));

        // A tap on the button toggles KEY_LOCKER in the preferences and redraws the button in the
        // other colour.
        tap(engine, 75, 300);
        assertTrue(prefs().getBoolean("KEY_LOCKER", false));
        assertEquals(0xFFE53935, mSurface.bitmap.getPixel(75, 300));
        // While locked, a tap on the bottom-right shortcut launches nothing. After a second tap
        // unlocks it, the same tap launches.
        tap(engine, 521, 521);
        assertNull(started());

        tap(engine, 75, 300);
        tap(engine, 521, 521);
        assertEquals("android.settings.WIFI_SETTINGS", started());

        set("SHORTCUT_BRIGHT", 0);
        // With no shortcuts left, the locker alone still keeps the face touchable. Turning it off
        // removes the last touch target.
        assertTrue(touchable(engine));
        set("LOCKER_ACTIVATED", 0);
        assertFalse(touchable(engine));
    }

    @Test
    public void roundAndSquareScreensOfAnySize() {
        final int overlay = 0xFF303030;
        final WatchFaceService.FaceEngine engine = start(320);
        // With no round qualifier the screen is square. The hour's x is 151 units scaled to 320
        // px: 151 × 320 / 600 ≈ 80.53.
        assertEquals(151 * 320 / 600f, mSurface.find(mSurface.at(193).get(0)).x, 0.01f);
        assertNotEquals(overlay, mSurface.bitmap.getPixel(21, 21));
        set("SHORTCUT_TLEFT", 1);
        tap(engine, 79, 79);
        assertEquals("android.intent.action.SET_ALARM", started());

        RuntimeEnvironment.setQualifiers("+round");
        // After switching to round, the same size is reported again so the engine redoes its
        // layout. A corner pixel now shows the overlay colour.
        engine.onSurfaceChanged(mSurface, PixelFormat.RGBA_8888, 320, 320);
        assertEquals(overlay, mSurface.bitmap.getPixel(21, 21));
        // On the round screen the top-left shortcut no longer answers at (79, 79) but does at
        // (110, 110), further from the corner.
        tap(engine, 79, 79);
        assertNull(started());
        tap(engine, 110, 110);
        assertEquals("android.intent.action.SET_ALARM", started());
    }
}
