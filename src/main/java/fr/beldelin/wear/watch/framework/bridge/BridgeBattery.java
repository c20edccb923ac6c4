/*
 * A BridgeData whose level comes from a percentage, and which picks the matching image from a
 * resource array. The chosen image is scaled to the widget's scale and cached until the level's
 * image or the scale changes.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A battery's data: its level, and the level image of the widget's array.
 */
public class BridgeBattery extends BridgeData {

    private TypedArray mBitmapArray;
    private Bitmap mBitmapBattery;
    /**
     * -1 matches no index, so the first call always builds the image.
     */
    private int mBitmapIdx = -1;
    private float mBitmapScale;

    /**
     * Sets the level in percent, shown as "NN%".
     */
    public void setLevel(int percent) {
        // The level is stored as a fraction from 0 to 1, which the range line and the image index
        // use; 57 gives 0.57 with the text "57%".
        setData(null, percent / 100f, null, percent + "%");
    }

    public void setBitmapArray(TypedArray bitmapArray) {
        mBitmapArray = bitmapArray;
    }

    /**
     * The array's image for the level, empty to full, at the widget's scale; null without a level.
     */
    public Bitmap getBitmapBattery() {
        if (getLevel() < 0 || mBitmapArray == null) {
            return null;
        }
        final int count = mBitmapArray.length();
        // The index is the level times the image count, clamped to the last image. With 5 images,
        // 0.57 gives 2, and a full 1.0 gives 5, clamped to 4.
        final int idx = Math.min(count - 1, (int) (getLevel() * count));
        // The scaled copy is rebuilt only when the index or the scale set through
        // setAreaParameters changes, so redraws at the same level reuse it.
        if (idx != mBitmapIdx || mScale != mBitmapScale) {
            final Bitmap bitmap = ((BitmapDrawable) mBitmapArray.getDrawable(idx)).getBitmap();
            mBitmapBattery = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * mScale), (int) (bitmap.getHeight() * mScale), true);
            mBitmapIdx = idx;
            mBitmapScale = mScale;
        }
        return mBitmapBattery;
    }
}
