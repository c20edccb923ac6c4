/*
 * Runs the watch face as a wallpaper service whose engine owns the surface, feeds a
 * WatchFacePainter and decides when to redraw. Stored BridgeConfig settings are replayed into the
 * painter at creation and then followed through a SharedPreferences listener. Battery broadcasts
 * and onBridgeData fill the widgets' BridgeData, and wallpaper commands switch ambient mode. Every
 * redraw goes through drawFrame, which locks the holder's canvas and hands it to the painter.
 * updateTimer keeps a self-rescheduling Runnable ticking on the main looper only while the face is
 * visible and interactive. onCreate must run first, because every other callback uses the painter
 * and config it builds.
 */
package fr.beldelin.wear.watch.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;

import java.util.Map;

/**
 * The watch face that Wear starts: its engine draws the painter's frames.
 */
public class WatchFaceService extends WallpaperService {
    private static final String TAG = "WatchFaceService";

    public static final String ACTION_BACKGROUND = "com.google.android.wearable.action.BACKGROUND_ACTION";
    public static final String ACTION_SET_PROPERTIES = "com.google.android.wearable.action.SET_PROPERTIES";
    public static final String ACTION_AMBIENT_UPDATE = "com.google.android.wearable.action.AMBIENT_UPDATE";

    /**
     * A one-second tick, aligned by updateTimer to the next whole second; the 40 ms tick is used
     * instead when SMOOTH_ANIM is set, giving about 25 frames a second.
     */
    private static final long INTERACTIVE_UPDATE_MS = 1000;
    private static final long SMOOTH_UPDATE_MS = 40;

    @Override
    public Engine onCreateEngine() {
        return new FaceEngine();
    }

    public class FaceEngine extends Engine implements IInteractiveAreaUser, PathGiver, SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Posts to the main looper, so ticks run on the same thread as the engine callbacks that
         * also call drawFrame.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * Draws, then schedules the next tick; updateTimer decides whether there is one, so the
         * loop stops by itself when hidden or ambient.
         */
        private final Runnable mUpdateTime = new Runnable() {
            @Override
            public void run() {
                drawFrame();
                updateTimer();
            }
        };
        private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The level is turned into a percentage through the scale. For example, level 45
                // with scale 50 gives 45 * 100 / 50 = 90, stored as 0.9 with the text "90%". The
                // painter's watch-battery widget is cast to BridgeBattery, which
                // InteractiveAreaWidget creates for the battery types.
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                ((BridgeBattery) mPainter.mWBatteryWatch.getBridgeData()).setLevel(level * 100 / scale);
            }
        };

        private BridgeConfig mConfig;
        private WatchFacePainter mPainter;
        private SurfaceHolder mHolder;
        /**
         * Set by onVisibilityChanged and read only by updateTimer.
         */
        private boolean mVisible;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
            mConfig = new BridgeConfig(WatchFaceService.this);
            mPainter = new WatchFacePainter(WatchFaceService.this, this, this, mConfig, false);

            // A restarted face looks as it was left
            final SharedPreferences prefs = mConfig.getPreferences();
            // Every stored key is replayed before the listener is registered. The painter
            // therefore starts in the saved state without each key triggering background
            // regeneration and a redraw.
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                mPainter.updateUiForKey(this, entry.getKey(), intValue(entry.getValue()));
            }
            // Registered after the replay, so only later writes, from the phone link or the
            // locker's toggle, reach onSharedPreferenceChanged.
            prefs.registerOnSharedPreferenceChangeListener(this);
            // Run after the replay so touch handling matches the stored locker flag and shortcut
            // types.
            computeWatchFaceStyle();

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering returns its last
            // intent. Feeding that intent in at once gives the watch battery a level before the
            // next change is broadcast.
            final Intent battery = registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                mBatteryReceiver.onReceive(WatchFaceService.this, battery);
            }
        }

        @Override
        public void onDestroy() {
            // Stops the tick first so no frame is drawn on a surface that is being destroyed.
            mHandler.removeCallbacks(mUpdateTime);
            unregisterReceiver(mBatteryReceiver);
            mConfig.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        /**
         * Values that are not Integer, such as the WF_NAME string or the locker's boolean, are
         * passed on as 0; a removed key gives null and therefore 0 as well.
         */
        private int intValue(Object value) {
            return value instanceof Integer ? (Integer) value : 0;
        }

        /**
         * A setting written by the phone link.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Both cached backgrounds are marked stale only when the painter reports the key as
            // baked into them. Any other key just gets the style update and the redraw.
            if (mPainter.updateUiForKey(this, key, intValue(prefs.getAll().get(key)))) {
                mPainter.needGenerateBackgroundInteractive();
                mPainter.needGenerateBackgroundAmbient();
            }
            // A change to LOCKER_ACTIVATED or to a shortcut's type changes whether the face must
            // take touches.
            computeWatchFaceStyle();
            drawFrame();
        }

        /**
         * Data from the phone link: fills every widget of that type.
         *
         * @param icon null for none
         * @param level from 0 to 1, or negative for none
         * @param title a second text, or null for none
         */
        public void onBridgeData(int type, Bitmap icon, float level, String title, String... values) {
            // Both batteries are included, so data of a battery type reaches its widget too. Every
            // widget whose current type matches gets the same data, and TYPE_NONE widgets never
            // match a real type.
            final InteractiveAreaWidget[] widgets = {mPainter.mWidgetLeft, mPainter.mWidgetCenter, mPainter.mWidgetRight,
                    mPainter.mWBatteryWatch, mPainter.mWBatteryMobile};
            for (InteractiveAreaWidget widget : widgets) {
                if (widget.getType() == type) {
                    widget.getBridgeData().setData(icon, level, title, values);
                }
            }
            // Marks that data has arrived before the redraw, so this frame already sees it.
            mPainter.setDataReady();
            drawFrame();
        }

        @Override
        public void computeWatchFaceStyle() {
            // Touches are wanted when the locker is on or at least one shortcut has a type. With
            // the locker off and all four shortcuts none, touch events are turned off.
            boolean touch = mConfig.getLockerActivated();
            for (InteractiveAreaShortcut shortcut : shortcuts()) {
                touch |= !shortcut.isNone();
            }
            setTouchEventsEnabled(touch);
        }

        /**
         * The fixed order top-left, top-right, bottom-left, bottom-right decides which shortcut
         * wins when their touch circles overlap.
         */
        private InteractiveAreaShortcut[] shortcuts() {
            return new InteractiveAreaShortcut[] {mPainter.mShortcutTLeft, mPainter.mShortcutTRight,
                    mPainter.mShortcutBLeft, mPainter.mShortcutBRight};
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Only the release of a tap counts, so one tap toggles the locker or launches a
            // shortcut once.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return;
            }
            final float x = event.getX();
            final float y = event.getY();
            final boolean lockerActivated = mConfig.getLockerActivated();
            if (lockerActivated && mPainter.mLocker.isTouched(x, y)) {
                // the settings listener redraws
                mPainter.mLocker.toggle();
                return;
            }
            // While the locker is on and locked, taps outside it do nothing, so shortcuts cannot
            // be launched by accident.
            if (lockerActivated && mPainter.mLocker.isLocked()) {
                return;
            }
            // Shortcuts of type none are skipped even when touched, and at most one shortcut is
            // launched per tap.
            for (InteractiveAreaShortcut shortcut : shortcuts()) {
                if (!shortcut.isNone() && shortcut.isTouched(x, y)) {
                    shortcut.launch();
                    return;
                }
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Kept so drawFrame always locks the canvas of the current surface.
            mHolder = holder;
            // The painter lays out again for the new size and shape before the immediate redraw.
            mPainter.setSurfaceSize(width, height, getResources().getConfiguration().isScreenRound());
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
            // Starts the tick when the face becomes visible and cancels it when it is hidden.
            updateTimer();
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            Logger.d(TAG, "onCommand: " + action);
            // Entering ambient mode stops the tick through updateTimer, and leaving it restarts
            // the tick. The frame is drawn at once in the new look.
            if (ACTION_BACKGROUND.equals(action)) {
                mPainter.setAmbientMode(extras.getBoolean("ambient_mode"));
                drawFrame();
                updateTimer();
            } else if (ACTION_SET_PROPERTIES.equals(action)) {
                // Stored only; these flags are used on the next frame drawn.
                mPainter.setAmbientProperties(extras.getBoolean("low_bit_ambient"), extras.getBoolean("burn_in_protection"));
            } else if (ACTION_AMBIENT_UPDATE.equals(action)) {
                // In ambient mode there is no tick, so these system updates are the only periodic
                // redraws.
                drawFrame();
            }
            // No result is returned to the caller, even when one is requested.
            return null;
        }

        /**
         * Redraws each second (or often enough for the smooth sweep) while visible and interactive.
         */
        private void updateTimer() {
            mHandler.removeCallbacks(mUpdateTime);
            if (mVisible && !mPainter.isInAmbientMode()) {
                // Without smooth animation, the delay runs to the next whole second: at a time
                // ending in 250 ms it is 1000 - 250 = 750 ms, so the seconds change on time.
                final long delay = mConfig.getSmoothAnim() != 0 ? SMOOTH_UPDATE_MS
                        : INTERACTIVE_UPDATE_MS - System.currentTimeMillis() % INTERACTIVE_UPDATE_MS;
                mHandler.postDelayed(mUpdateTime, delay);
            }
        }

        private void drawFrame() {
            // lockCanvas can return null when the surface is not ready; the frame is then skipped
            // rather than drawn.
            final Canvas canvas = mHolder.lockCanvas();
            if (canvas != null) {
                mPainter.draw(canvas);
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
