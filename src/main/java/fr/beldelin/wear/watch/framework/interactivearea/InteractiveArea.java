/*
 * Base class of every placed element. It stores a centre in pixels and a scale, tests taps against
 * a circle around the centre, and draws a bitmap centred at a point with its size multiplied by
 * the scale and the picture factor. The values are set by the painter's layout through
 * setAreaParameters.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A place on the face: its centre in pixels, the scale of the 600-unit space, the touch size in
 * units and the factor of its picture.
 */
public abstract class InteractiveArea {

    protected final Context mContext;
    protected final String mKey;
    protected float mPosX, mPosY;
    protected float mScale = 1;
    /**
     * The tap radius in reference units; isTouched multiplies it by mScale to get pixels.
     */
    protected int mTouchSize;
    protected float mPictureFactor = 1;

    protected InteractiveArea(Context context, String key) {
        mContext = context;
        mKey = key;
    }

    public void setAreaParameters(float posX, float posY, float scale, int touchSize, float pictureFactor) {
        mPosX = posX;
        mPosY = posY;
        mScale = scale;
        mTouchSize = touchSize;
        mPictureFactor = pictureFactor;
    }

    public float getPosX() {
        return mPosX;
    }

    public float getPosY() {
        return mPosY;
    }

    /**
     * True when (x, y) lies within the touch size of the centre.
     */
    public boolean isTouched(float x, float y) {
        // A circular test: with a touch size of 50 and a scale of 0.5, taps up to 25 px from the
        // centre count, the edge included.
        return Math.hypot(x - mPosX, y - mPosY) <= mTouchSize * mScale;
    }

    /**
     * Draws the picture, scaled by the scale and the factor, centred on (x, y).
     */
    protected void drawPicture(Canvas canvas, Bitmap picture, float x, float y, Paint paint) {
        // A 40 × 40 bitmap at scale 0.5 and factor 1.5 is drawn as 30 × 30, centred on (x, y).
        // Passing a null source rectangle draws the whole bitmap into that box.
        final float width = picture.getWidth() * mScale * mPictureFactor;
        final float height = picture.getHeight() * mScale * mPictureFactor;
        canvas.drawBitmap(picture, null, new RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2), paint);
    }
}
