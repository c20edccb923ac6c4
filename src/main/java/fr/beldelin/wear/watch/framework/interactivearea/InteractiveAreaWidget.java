/*
 * A complication or battery slot, with its current type and the BridgeData the engine fills for
 * that type. The painter sets its position and the display offsets in reference units; display
 * then turns each offset into pixels around the centre. It draws the formatted text, an optional
 * title and, in the full look, the icon and a level line. Battery types get a BridgeBattery, so
 * their level can be set from a percentage and shown as an image.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.WidgetFormatter;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;

/**
 * A complication or a battery: the data of its type, drawn at offsets in reference units from its
 * centre.
 */
public class InteractiveAreaWidget extends InteractiveArea {

    public static final int TYPE_NONE = -1;
    public static final int TYPE_PHONE_BATTERY = 1;
    /**
     * These two types get a BridgeBattery in the constructor; the engine relies on this when it
     * casts the watch battery's data.
     */
    public static final int TYPE_WATCH_BATTERY = 18;

    private int mType;
    private final BridgeData mBridgeData;

    private float mRangeWidth;
    private float mIconTextX, mIconTextY, mIconAloneX, mIconAloneY;
    private float mUniqueTextX, mUniqueTextY;
    private float mTextX, mTextY, mText2X, mText2Y;
    private float mRangeX, mRangeY;
    private boolean mRangeAsLine;
    private boolean mKeepIcon;

    public InteractiveAreaWidget(Context context, IInteractiveAreaUser user, String key, int defaultType, PathGiver giver) {
        super(context, key);
        mType = defaultType;
        // The data class is chosen once from the default type and stays the same after a later
        // setType.
        mBridgeData = defaultType == TYPE_PHONE_BATTERY || defaultType == TYPE_WATCH_BATTERY ? new BridgeBattery() : new BridgeData();
    }

    @Override
    public void setAreaParameters(float posX, float posY, float scale, int touchSize, float pictureFactor) {
        super.setAreaParameters(posX, posY, scale, touchSize, pictureFactor);
        // Passed on so a BridgeBattery scales its image to match the widget.
        mBridgeData.setScale(scale);
    }

    /**
     * As above, with the size of the range in reference units.
     */
    public void setAreaParameters(float posX, float posY, float scale, int touchSize, float pictureFactor, float width, float height) {
        setAreaParameters(posX, posY, scale, touchSize, pictureFactor);
        // The range line's full width in reference units, scaled by mScale when drawn.
        mRangeWidth = width;
    }

    /**
     * A new type drops the data of the old one.
     */
    public void setType(int type) {
        if (type != mType) {
            mType = type;
            // Clears to no icon, no level, no title and no values, so the old type's data never
            // shows under the new type until the engine sends new data.
            mBridgeData.setData(null, -1, null);
        }
    }

    public int getType() {
        return mType;
    }

    public boolean isNone() {
        return mType == TYPE_NONE;
    }

    public BridgeData getBridgeData() {
        return mBridgeData;
    }

    public String getAsText(WidgetFormatter formatter) {
        return formatter.format(mType, mBridgeData.getValues());
    }

    public void setIconDisplayOffset(float withTextX, float withTextY, float aloneX, float aloneY) {
        mIconTextX = withTextX;
        mIconTextY = withTextY;
        mIconAloneX = aloneX;
        mIconAloneY = aloneY;
    }

    public void setUniqueTextDisplayOffset(float x, float y) {
        mUniqueTextX = x;
        mUniqueTextY = y;
    }

    public void setTextDisplayOffset(float x, float y, float x2, float y2) {
        mTextX = x;
        mTextY = y;
        mText2X = x2;
        mText2Y = y2;
    }

    public void setRangeAsLine() {
        mRangeAsLine = true;
    }

    public void setRangeLineDisplayOffset(float x, float y) {
        mRangeX = x;
        mRangeY = y;
    }

    /**
     * Keeps the icon beside the text; otherwise it shows only when there is no text.
     */
    public void keepComplicationIcon() {
        mKeepIcon = true;
    }

    /**
     * Draws the text (with the title below it when there is one); in the full look also the icon and
     * the range line, uncoloured over its width and coloured up to the level.
     */
    public void display(Canvas canvas, WidgetFormatter formatter, boolean fullLook, Paint textPaint, Paint picPaint, Paint unColoredPaint, Paint coloredPaint) {
        final String text = getAsText(formatter);
        final String title = mBridgeData.getTitle();
        final Bitmap icon = mBridgeData.getIcon();

        // The icon is drawn only in the full look. It sits at the alone offset when there is no
        // text, and at the with-text offset only after keepComplicationIcon.
        if (fullLook && icon != null) {
            if (text.isEmpty()) {
                drawPicture(canvas, icon, x(mIconAloneX), y(mIconAloneY), picPaint);
            } else if (mKeepIcon) {
                drawPicture(canvas, icon, x(mIconTextX), y(mIconTextY), picPaint);
            }
        }

        // Without a title the text uses its own single-line offset; with one, the text and the
        // title each use their own offset.
        if (title == null) {
            canvas.drawText(text, x(mUniqueTextX), y(mUniqueTextY), textPaint);
        } else {
            canvas.drawText(text, x(mTextX), y(mTextY), textPaint);
            canvas.drawText(title, x(mText2X), y(mText2Y), textPaint);
        }

        final float level = mBridgeData.getLevel();
        // The grey line covers the full width and the coloured one is drawn over it up to the
        // level. With a width of 100 at scale 0.5 and a level of 0.3, the coloured part is 15 px
        // of 50 px.
        if (fullLook && mRangeAsLine && level >= 0) {
            final float width = mRangeWidth * mScale;
            final float left = x(mRangeX) - width / 2;
            canvas.drawLine(left, y(mRangeY), left + width, y(mRangeY), unColoredPaint);
            canvas.drawLine(left, y(mRangeY), left + width * level, y(mRangeY), coloredPaint);
        }
    }

    private float x(float offset) {
        // Offsets are in reference units: a centre at 200 px, an offset of -20 and a scale of 0.5
        // give 190 px. The same applies to y.
        return mPosX + offset * mScale;
    }

    private float y(float offset) {
        return mPosY + offset * mScale;
    }
}
