/*
 * The lock toggle, which keeps its boolean under its key in BridgeConfig's preferences file.
 * Writing it fires the engine's preference listener, which redraws. The engine asks isTouched and
 * isLocked on taps, and display draws the icon for the current state.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import fr.beldelin.wear.watch.framework.R;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;

/**
 * The locker: a tap toggles it; its state is kept under its key.
 */
public class InteractiveAreaLocker extends InteractiveArea {

    private final SharedPreferences mPrefs;
    private final Bitmap mLockedIcon;
    private final Bitmap mOpenIcon;

    public InteractiveAreaLocker(Context context, String key) {
        super(context, key);
        // The same file as BridgeConfig's, which is what makes a toggle reach the engine's
        // listener.
        mPrefs = context.getSharedPreferences(BridgeConfig.PREFS_NAME, Context.MODE_PRIVATE);
        mLockedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.locker_locked);
        mOpenIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.locker_open);
    }

    public boolean isLocked() {
        // Read again on every call, so it always reflects the last write; a locker never toggled
        // reads as open.
        return mPrefs.getBoolean(mKey, false);
    }

    public void toggle() {
        // apply writes in the background, but the in-memory value changes at once, so the next
        // isLocked already sees the new state.
        mPrefs.edit().putBoolean(mKey, !isLocked()).apply();
    }

    public void display(Canvas canvas, Paint paint) {
        drawPicture(canvas, isLocked() ? mLockedIcon : mOpenIcon, mPosX, mPosY, paint);
    }
}
