/*
 * Holds the state a concrete painter shares with the engine: surface size and scale, round shape,
 * ambient flags, the time of the frame and the settings. The engine drives it through
 * setSurfaceSize, setAmbientMode, setAmbientProperties and draw. A subclass supplies the scale,
 * the layout, the drawing and the regeneration of its two cached backgrounds. Each draw first
 * fixes the time, then calls drawNow, so every part of one frame shows the same instant.
 */
package fr.beldelin.wear.watch.framework;

import android.content.Context;
import android.graphics.Canvas;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What a face's painter shares: the surface, the ambient state, the time of the frame and the
 * settings. Layouts are in a reference space scaled by getScale().
 */
public abstract class AbstractWatchFacePainter {

    protected final Context mContext;
    protected final BridgeConfig mConfig;
    /** True when drawn outside the watch (the phone's widget or preview) */
    protected final boolean mIsWidget;
    /** Read by the phone's preview */
    protected boolean mNeedPreviewOverlay;
    protected final WidgetFormatter mWidgetFormatter = new WidgetFormatter();
    protected final WatchTime mTime = new WatchTime();
    /** Set once the phone's first data arrived */
    protected final AtomicBoolean mDataReady = new AtomicBoolean(false);
    protected int mAmbientColor;

    protected int mWidth;
    protected int mHeight;
    protected float mScale;
    protected boolean mLowBitAmbient;
    protected boolean mBurnIn;
    protected boolean mIsRound;
    private boolean mInAmbientMode;

    protected AbstractWatchFacePainter(Context context, BridgeConfig config, boolean isWidget) {
        mContext = context;
        mConfig = config;
        mIsWidget = isWidget;
    }

    protected abstract float getScale();

    /**
     * Lays out the areas and scales the pictures for the new mWidth, mHeight and mScale.
     */
    public abstract void changeSurface();

    protected abstract void drawNow(Canvas canvas);

    public abstract void updateForAmbientMode(boolean inAmbientMode);

    public abstract void needGenerateBackgroundAmbient();

    public abstract void needGenerateBackgroundInteractive();

    public void setRound(boolean round) {
        mIsRound = round;
    }

    public boolean isInAmbientMode() {
        return mInAmbientMode;
    }

    /**
     * Applies a changed setting; true when it changes the cached backgrounds, as BridgeConfig's own
     * keys do.
     */
    public boolean updateUiForKey(IInteractiveAreaUser user, String configKey, int configValue) {
        // Only reports whether the key is one of BridgeConfig's, which tells the engine to
        // regenerate both backgrounds; subclasses can apply the value as well.
        return BridgeConfig.KEYS.contains(configKey);
    }

    public void setSurfaceSize(int width, int height, boolean round) {
        // Width and height are stored before getScale and changeSurface run, so both see the new
        // size. Both backgrounds are then marked for regeneration at that size.
        mWidth = width;
        mHeight = height;
        mScale = getScale();
        changeSurface();
        setRound(round);
        needGenerateBackgroundInteractive();
        needGenerateBackgroundAmbient();
    }

    public void setAmbientMode(boolean inAmbientMode) {
        mInAmbientMode = inAmbientMode;
        updateForAmbientMode(inAmbientMode);
    }

    public void setAmbientProperties(boolean lowBitAmbient, boolean burnIn) {
        mLowBitAmbient = lowBitAmbient;
        mBurnIn = burnIn;
    }

    public void setDataReady() {
        mDataReady.set(true);
    }

    public void draw(Canvas canvas) {
        mTime.setToNow();
        drawNow(canvas);
    }
}
