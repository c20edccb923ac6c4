/*
 * Holds the last data pushed to one widget. Defaults of no values, no icon, no title and a level
 * of -1 make a widget draw empty text with no range line until data arrives.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.graphics.Bitmap;

/**
 * The last data received for a widget: its values, and an icon, a title and a level (0 to 1)
 * when it has them.
 */
public class BridgeData {

    private String[] mValues = new String[0];
    private Bitmap mIcon;
    private String mTitle;
    /**
     * Negative means no level; the widget draws its range line, and BridgeBattery picks an image,
     * only when it is 0 or more.
     */
    private float mLevel = -1;
    /**
     * The widget's scale, copied in by setAreaParameters; BridgeBattery scales its image with it.
     */
    protected float mScale = 1;

    /**
     * @param icon null for none
     * @param level from 0 to 1, or negative for none
     * @param title a second text, or null for none
     */
    public void setData(Bitmap icon, float level, String title, String... values) {
        mIcon = icon;
        mLevel = level;
        mTitle = title;
        // The array passed in is kept as it is, and calling with no values leaves an empty array.
        mValues = values;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public String[] getValues() {
        return mValues;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public float getLevel() {
        return mLevel;
    }
}
