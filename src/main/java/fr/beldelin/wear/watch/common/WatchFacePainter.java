/*
 * Draws a combined digital and analog watch face onto an Android Canvas, with three complications,
 * a watch battery and a phone battery, four corner shortcuts and a locker overlay. The constructor
 * loads the source bitmaps, typefaces and paints and creates the interactive areas. changeSurface
 * and setRound then place those areas and build size-dependent bitmaps on a 600-unit design grid
 * multiplied by mScale, so both must run before the first drawNow. updateUiForKey and
 * updateForAmbientMode rewrite the shared paint colors and filters. drawNow paints each frame on
 * top of a cached background bitmap that generateBackground builds lazily and that the
 * needGenerateBackground methods discard.
 */
package fr.beldelin.wear.watch.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaLocker;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Keeps one long-lived set of Paint objects whose colors, filters and anti-aliasing are changed in
 * place by the config and ambient setters, so every draw method reads whatever state the last
 * setter left behind.
 */
public class WatchFacePainter extends AbstractWatchFacePainter {
    private static final String TAG = "WatchFacePainter";

    /**
     * Extra shrink for the phone and watch battery icons on top of mScale; a 40-pixel icon at
     * scale 0.5 ends up 40 × 0.5 × 0.5 = 10 pixels wide.
     */
    public static final float ICON_FACTOR = 0.5f;

    /**
     * Index into the bg_arrays typed array; a BACKGROUND_IDX change only stores it here and raises
     * mNeedRecycleBg, and the picture is reloaded later by generateBackground.
     */
    private int mBgIdx = 1;
    /**
     * When true, generateBackground skips the background picture and leaves only the rectangle
     * filled through mBackgroundPaint.
     */
    private boolean mBgIsPlainColor = false;
    /**
     * Stored by BACKGROUND_COL; setBgPlainColor copies it into mBackgroundPaint except in ambient
     * mode without full ambient, where black is used.
     */
    private int mBgPlainColor = Color.BLACK;
    /**
     * Raised when the background index changes; generateBackground recycles the old scaled
     * picture, reloads it and clears the flag.
     */
    private boolean mNeedRecycleBg = false;


	private int mDigitalTextColor;
	private int mWidgetTextColor;
	private int mElementsColor;
	private int mNeedlesColor;

	/**
	 * Color applied to the background picture through an OVERLAY filter; white is the sentinel
	 * that clears the filter in setBgBlenderColor.
	 */
	private int mInteractiveBlendBgColor;
	public InteractiveAreaWidget mWidgetLeft, mWidgetCenter, mWidgetRight;
	/**
	 * Cached full-screen interactive background; null means drawNow rebuilds it with
	 * generateBackground on the next interactive frame.
	 */
	private Bitmap mGenBgInteractive;
	/**
	 * Cached ambient background, rebuilt on the next ambient frame whenever it is null.
	 */
	private Bitmap mGenBgAmbient;
	/**
	 * Stroke paints handed to the widgets' display calls; the uncolored one is the same color with
	 * its alpha masked down.
	 */
	private Paint mTickColoredBattBigPaint, mTickUnColoredBattBigPaint;

	/**
	 * Source bitmaps are loaded once in the constructor, and their Scaled partners are rebuilt
	 * from them by changeSurface at the current mScale.
	 */
	private Bitmap mBgTimeBitmap;
	private Bitmap mBgTimeScaledBitmap;
	private Bitmap mBgTime2ScaledBitmap;
	private Bitmap mBgTime2Bitmap;
	private Bitmap mBgStack1Bitmap;
	private Bitmap mBgStack1ScaledBitmap;
	private Bitmap mBgStack2Bitmap;
	private Bitmap mBgStack2ScaledBitmap;
	private Bitmap mBgStack3Bitmap;
	private Bitmap mBgStack3ScaledBitmap;
    /**
     * Battery icons drawn next to the battery percentages; built in changeSurface at mScale ×
     * ICON_FACTOR.
     */
    private Bitmap mWatchSmallScaledBitmap;
    private Bitmap mPhoneSmallScaledBitmap;


    /**
     * Complication ids passed to newComplication; the base factory ignores them, so they matter
     * only to an overriding subclass.
     */
    public static final int LEFT_DIAL_COMPLICATION = 0;
    public static final int CENTER_DIAL_COMPLICATION = 1;
    public static final int RIGHT_DIAL_COMPLICATION = 2;

	private Paint mBackgroundPaint,mBlenderBgPaint,mElementsPaint
	,mBackgroundDigitalPaint
		;

	private Paint mTickCadranVerySmallPaint;
	private Paint mTickCadranSmallPaint;
	private Paint mTickCadranBigPaint;
	private Paint mTickCadranBig2Paint;
	private Paint mWidgetTextPaint;
	private Paint mCadranTextPaint;
	private Paint mTextBatteryPaint;
	private Paint mDigitalHourPaint;
	private Paint mDigitalMinutesPaint;
	private Paint mDigitalSecondsPaint;
	private Paint mDigitalTwelveTipsPaint;
	private Paint mWidgetPicPaint;
	private Paint mBattPicPaint;
	private Paint mDatePaint,mDatePaint2;

	private Typeface mRegularTypeface;
	private Typeface mBoldTypeface;
	private Typeface mBlackTypeface;
	private Typeface mLightTypeface;
	private Paint mTzPaint;

    // Global Bitmap
    private Bitmap mBgScaledBitmap;
    /**
     * Shape-dependent and overlay bitmaps, rebuilt by setRound rather than changeSurface.
     */
    private Bitmap mBg2ScaledBitmap;
    private Bitmap mBgAmbScaledBitmap;
    private Bitmap mBattMOverlayScaledBitmap;
    private Bitmap mBattWOverlayScaledBitmap;

    private Paint mTitlePaint;
    private Paint mSecondTitlePaint;
    private Paint mSecondPaint;
    private Paint mSecondSubPaint;
    private Paint mShortcutPaint;

    // Shortcut
    public InteractiveAreaShortcut mShortcutTLeft, mShortcutTRight, mShortcutBLeft, mShortcutBRight;
    /**
     * Tint for mBackgroundDigitalPaint, set by BG_COLOR; until then it holds the Java default of
     * 0.
     */
    private int mInteractiveColor;

    // Widget
    public static final float WIDGET_RANGE_COMPLICATION_SIZE = 68f;
    /**
     * Touch-area size argument shared by every interactive area placed in changeSurface and
     * setRound.
     */
    public static final int TOUCH_AREA_SIZE = 40;

    public InteractiveAreaWidget mWBatteryWatch, mWBatteryMobile;

    // Private Locker
    public InteractiveAreaLocker mLocker;
    public static final float WIDGET_FULL_PICTURE_SIZE = 68f;

	public WatchFacePainter(Context context, IInteractiveAreaUser areaUser, PathGiver pathGiver, BridgeConfig bridgeConfig , boolean isWidget) {
		super(context,bridgeConfig, isWidget);
		
        
        // mNeedPreviewOverlay is an inherited flag that this painter turns on.
        mNeedPreviewOverlay = true;

        // Text Formatter
        mWidgetFormatter.addFormatter(InteractiveAreaWidget.TYPE_PHONE_BATTERY, "%s");
        mWidgetFormatter.addFormatter(InteractiveAreaWidget.TYPE_WATCH_BATTERY, "%s");
        mWidgetFormatter.addFormatter(0, "%s°%s");
        mWidgetFormatter.addFormatter(10, "%s%s");

        final Resources resources = mContext.getResources();
        // The casts assume these resources are BitmapDrawables; any other drawable type throws
        // ClassCastException here.
        mBgTimeBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.bgtime)).getBitmap();
        mBgTime2Bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.bgtime2)).getBitmap();

        mBgStack1Bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.bgstack1)).getBitmap();
        mBgStack2Bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.bgstack2)).getBitmap();
        mBgStack3Bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.bgstack3)).getBitmap();

        // Default Rgb.Colors
        mAmbientColor = Color.WHITE;
        mElementsColor = resources.getColor(R.color.red400_color_widgets_border);
        mNeedlesColor = resources.getColor(R.color.bluegrey100_color_needle);

        // White means no background blending
        mInteractiveBlendBgColor = Color.WHITE;
		mDigitalTextColor = resources.getColor(R.color.white);
		mWidgetTextColor = resources.getColor(R.color.white);

        // Stroke width is left unset here because it depends on mScale and is set in
        // changeSurface.
        mTickColoredBattBigPaint = new Paint();
        mTickColoredBattBigPaint.setAntiAlias(true);
        mTickColoredBattBigPaint.setStyle(Paint.Style.STROKE);
        mTickColoredBattBigPaint.setColor(mWidgetTextColor);
        mTickUnColoredBattBigPaint = new Paint(mTickColoredBattBigPaint);
        // ANDing with 0x88FFFFFF keeps RGB and cuts the alpha, so opaque white 0xFFFFFFFF becomes
        // 0x88FFFFFF, about half-opaque; setWidgetsColor applies the same mask whenever the color
        // changes.
        mTickUnColoredBattBigPaint.setColor(mWidgetTextColor &  0x88FFFFFF);

        // Four weights of the font are loaded from assets; the hour uses Black, except under
        // burn-in ambient where it switches to Regular, minutes use Regular, and seconds and AM/PM
        // use Light.
        mRegularTypeface = Typeface.createFromAsset(resources.getAssets(), "Roboto-Regular.ttf");
        mBoldTypeface = Typeface.createFromAsset(resources.getAssets(), "Roboto-Bold.ttf");
        mBlackTypeface = Typeface.createFromAsset(resources.getAssets(), "Roboto-Black.ttf");
        mLightTypeface = Typeface.createFromAsset(resources.getAssets(), "Roboto-Light.ttf");

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);

        // This paint's color filter is set only by setBgBlenderColor and is used only when
        // generateBackground draws the background picture.
        mBlenderBgPaint = new Paint();
        mBlenderBgPaint.setFilterBitmap(true);

        mElementsPaint = new Paint();
        mElementsPaint.setAntiAlias(true);
        mElementsPaint.setFilterBitmap(true);
        // LightingColorFilter multiplies each RGB channel by the color and adds 0, so white pixels
        // in the element bitmaps take the element color and black pixels stay black.
        mElementsPaint.setColorFilter(new LightingColorFilter(mElementsColor, 0x000000));

        mBackgroundDigitalPaint = new Paint();
        mBackgroundDigitalPaint.setFilterBitmap(true);
        // Rebuilt by setBgColor whenever BG_COLOR changes or the ambient mode flips.
        mBackgroundDigitalPaint.setColorFilter(new LightingColorFilter(mInteractiveColor, 0x000000));

        // Tick paints for the dial; setWidgetsColor recolors both, and changeSurface gives the
        // small one a stroke twice as wide as the very small one.
        mTickCadranVerySmallPaint = new Paint();
        mTickCadranVerySmallPaint.setAntiAlias(true);
        mTickCadranVerySmallPaint.setStyle(Paint.Style.STROKE);
        mTickCadranVerySmallPaint.setColor(mWidgetTextColor);
        mTickCadranVerySmallPaint.setStyle(Paint.Style.FILL);
        
        // The copy constructor takes a snapshot, so later changes to the source paint are not
        // shared and each copy must be updated on its own, as the color setters do.
        mTickCadranSmallPaint = new Paint(mTickCadranVerySmallPaint);

        // Element-colored strokes used for the dial's hour and minute hands; changeSurface gives
        // them widths of 6 and 4 design units.
        mTickCadranBigPaint = new Paint();
        mTickCadranBigPaint.setColor(mElementsColor);
        mTickCadranBigPaint.setAntiAlias(true);
        mTickCadranBigPaint.setStyle(Paint.Style.STROKE);
        mTickCadranBig2Paint = new Paint(mTickCadranBigPaint);

		

		// Left-aligned widget text; the dial label copy below is centered so displayCadran can
		// pass the dial center as its x.
		mWidgetTextPaint = new Paint();
        mWidgetTextPaint.setStyle(Paint.Style.FILL);
        mWidgetTextPaint.setColor(mWidgetTextColor);
        mWidgetTextPaint.setAntiAlias(true);
        mWidgetTextPaint.setTypeface(mBoldTypeface);
        mWidgetTextPaint.setTextAlign(Paint.Align.LEFT);

        mCadranTextPaint = new Paint(mWidgetTextPaint);
        mCadranTextPaint.setTextAlign(Paint.Align.CENTER);
		
		// Centered so that the battery percentages can be drawn at fixed x positions under their
		// icons.
		mTextBatteryPaint = new Paint();
        mTextBatteryPaint.setStyle(Paint.Style.FILL);
        mTextBatteryPaint.setColor(mDigitalTextColor);
        mTextBatteryPaint.setAntiAlias(true);
        mTextBatteryPaint.setTextAlign(Paint.Align.CENTER);
        mTextBatteryPaint.setTypeface(mBoldTypeface);
		
		// All digital time paints are left-aligned copies of this one, which lets drawNow measure
		// the hour string and start the minutes and AM/PM at its right edge.
		mDigitalHourPaint = new Paint();
        mDigitalHourPaint.setStyle(Paint.Style.FILL);
        mDigitalHourPaint.setColor(mDigitalTextColor);
        mDigitalHourPaint.setAntiAlias(true);
        mDigitalHourPaint.setTextAlign(Paint.Align.LEFT);
        mDigitalHourPaint.setTypeface(mBlackTypeface);

		mDigitalMinutesPaint = new Paint(mDigitalHourPaint);
        mDigitalMinutesPaint.setTypeface(mRegularTypeface);
        mDigitalSecondsPaint = new Paint(mDigitalHourPaint);
        mDigitalSecondsPaint.setTypeface(mLightTypeface);
        mDigitalTwelveTipsPaint = new Paint(mDigitalHourPaint);
        mDigitalTwelveTipsPaint.setTypeface(mLightTypeface);
		
		// Tints the widget and locker pictures with the widget text color; setWidgetsColor swaps
		// this filter in ambient mode.
		LightingColorFilter lightingColorFilter = new LightingColorFilter(mWidgetTextColor, 0x000000);
		mWidgetPicPaint = new Paint();
        mWidgetPicPaint.setFilterBitmap(true);
        mWidgetPicPaint.setColorFilter(lightingColorFilter);
		

		LightingColorFilter lightingColorFilter2 =  new LightingColorFilter(mDigitalTextColor, 0x000000);
        mBattPicPaint = new Paint();
        mBattPicPaint.setFilterBitmap(true);
        mBattPicPaint.setColorFilter(lightingColorFilter2);
		
		// Date paints: the first uses the digital text color, and the second, used for the month
		// part, uses the element color.
		mDatePaint = new Paint();
        mDatePaint.setStyle(Paint.Style.FILL);
        mDatePaint.setColor(mDigitalTextColor);
        mDatePaint.setAntiAlias(true);
        mDatePaint.setTextAlign(Paint.Align.LEFT);
        mDatePaint.setTypeface(mRegularTypeface);

        mDatePaint2 = new Paint(mDatePaint);
        mDatePaint2.setColor(mElementsColor);

        mTzPaint = new Paint(mDatePaint);
        mTzPaint.setTextAlign(Paint.Align.LEFT);

        // Gray centered title paints for the face name and second title; mShortcutPaint starts as
        // a copy and is recolored per mode in updateForAmbientMode.
        mTitlePaint = new Paint();
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setColor(Color.GRAY);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTypeface(mBoldTypeface);
        mSecondTitlePaint = new Paint(mTitlePaint);
        mShortcutPaint = new Paint(mTitlePaint);

        // Paint for the lit seconds dots; the sub paint masks the alpha with 0x44, so an opaque
        // color becomes about a quarter-opaque color for the dimmed track dots.
        mSecondPaint = new Paint();
        mSecondPaint.setColor(mDigitalTextColor);
        mSecondPaint.setAntiAlias(true);
        mSecondPaint.setStyle(Paint.Style.FILL);

        mSecondSubPaint = new Paint(mSecondPaint);
        mSecondSubPaint.setColor(mDigitalTextColor & 0x44FFFFFF);

        // Create new widget base on keys

        mWBatteryWatch = newWidget(areaUser, "BATT_WATCH",InteractiveAreaWidget.TYPE_WATCH_BATTERY,pathGiver);
        {
            BridgeBattery bridgeBattery  = (BridgeBattery) mWBatteryWatch.getBridgeData();
            bridgeBattery.setBitmapArray(resources.obtainTypedArray(R.array.battw_arrays));
        }
        mWBatteryMobile = newWidget(areaUser, "BATT_MOBILE",InteractiveAreaWidget.TYPE_PHONE_BATTERY,pathGiver);
        {
            BridgeBattery bridgeBattery  = (BridgeBattery) mWBatteryMobile.getBridgeData();
            bridgeBattery.setBitmapArray(resources.obtainTypedArray(R.array.battm_arrays));
        }
        // Keys name the stored settings; the integers are the default types used before any
        // setting is stored.
        mWidgetLeft = newComplication(areaUser, "WIDGET_LEFT",0,LEFT_DIAL_COMPLICATION,pathGiver);
        mWidgetCenter = newComplication(areaUser, "WIDGET_CENTER",13,CENTER_DIAL_COMPLICATION,pathGiver);
        mWidgetRight = newComplication(areaUser, "WIDGET_RIGHT",11,RIGHT_DIAL_COMPLICATION,pathGiver);

        // Each shortcut gets its type key, a separate key for its custom value and a quadrant
        // argument passed through to InteractiveAreaShortcut.
        mShortcutTLeft = newShortcut("SHORTCUT_TLEFT","CUSTOM_SHORTCUT_VALUE0",0);
        mShortcutTRight = newShortcut("SHORTCUT_TRIGHT","CUSTOM_SHORTCUT_VALUE1",4);
        mShortcutBLeft = newShortcut("SHORTCUT_BLEFT","CUSTOM_SHORTCUT_VALUE2",3);
        mShortcutBRight = newShortcut("SHORTCUT_BRIGHT","CUSTOM_SHORTCUT_VALUE3",8);

        // The locker is drawn in drawNow only while the locker setting is active.
        mLocker = new InteractiveAreaLocker(mContext,"KEY_LOCKER");
    }

    /**
     * Factory hooks a subclass can override to build other area types; this base version drops
     * complicationId and builds a plain InteractiveAreaWidget.
     */
    protected InteractiveAreaWidget newComplication(IInteractiveAreaUser user, String key, int defaultType, int complicationId, PathGiver giver)
    {
        return new InteractiveAreaWidget(mContext,user,key,defaultType,giver);
    }

    protected InteractiveAreaWidget newWidget(IInteractiveAreaUser user, String key, int defaultType, PathGiver giver)
    {
        return new InteractiveAreaWidget(mContext,user,key,defaultType,giver);
    }

    protected InteractiveAreaShortcut newShortcut(String key, String valueKey,int quadrant)
    {
        return new InteractiveAreaShortcut(mContext,key,valueKey,quadrant);
    }

    /**
     * Design coordinates assume a 600-unit-wide face; on a 400-pixel screen this gives 400 / 600 ≈
     * 0.667.
     */
    @Override
    protected float getScale()
    {
        return mWidth / 600.0f;
    }

    /**
     * Lays out every size-dependent item for the current mWidth and mScale: area positions,
     * complication offsets, scaled bitmaps, stroke widths and text sizes. For example, at width
     * 400 the locker at design point (75, 300) lands at pixel (50, 200).
     */
    @Override
    public void changeSurface() {
        final Resources resources = mContext.getResources();

        // Area
        mLocker.setAreaParameters(mScale * 75,mScale * 300,mScale ,TOUCH_AREA_SIZE,0.8f);
        mWBatteryMobile.setAreaParameters(mScale *555,mScale *250,mScale ,TOUCH_AREA_SIZE,0.5f);
        mWBatteryWatch.setAreaParameters(mScale *490,mScale *320,mScale ,TOUCH_AREA_SIZE,0.5f);
        // The three complications share x = 185 and are stacked down the face at design y 322, 397
        // and 474, about 75 units apart.
        mWidgetLeft.setAreaParameters(mScale *185,mScale *322,mScale ,TOUCH_AREA_SIZE,0.5f,WIDGET_RANGE_COMPLICATION_SIZE,WIDGET_RANGE_COMPLICATION_SIZE);
        mWidgetCenter.setAreaParameters(mScale *185,mScale *397,mScale,TOUCH_AREA_SIZE,0.5f,WIDGET_RANGE_COMPLICATION_SIZE,WIDGET_RANGE_COMPLICATION_SIZE);
        mWidgetRight.setAreaParameters(mScale *185,mScale *474,mScale,TOUCH_AREA_SIZE,0.5f,WIDGET_RANGE_COMPLICATION_SIZE,WIDGET_RANGE_COMPLICATION_SIZE);

        // Offset
        {
            // All three complications get identical icon, text and range-line offsets, with the
            // range drawn as a line and the complication's own icon kept.
            mWidgetLeft.setIconDisplayOffset(0,0,50,10);
            mWidgetLeft.setUniqueTextDisplayOffset(50,10);
            mWidgetLeft.setTextDisplayOffset(50,-10,50,25);
            mWidgetLeft.setRangeAsLine();
            mWidgetLeft.setRangeLineDisplayOffset(0,25);
            mWidgetLeft.keepComplicationIcon();

            mWidgetCenter.setIconDisplayOffset(0,0,50,10);
            mWidgetCenter.setUniqueTextDisplayOffset(50,10);
            mWidgetCenter.setTextDisplayOffset(50,-10,50,25);
            mWidgetCenter.setRangeAsLine();
            mWidgetCenter.setRangeLineDisplayOffset(0,25);
            mWidgetCenter.keepComplicationIcon();

            mWidgetRight.setIconDisplayOffset(0,0,50,10);
            mWidgetRight.setUniqueTextDisplayOffset(50,10);
            mWidgetRight.setTextDisplayOffset(50,-10,50,25);
            mWidgetRight.setRangeAsLine();
            mWidgetRight.setRangeLineDisplayOffset(0,25);
            mWidgetRight.keepComplicationIcon();
        }

        // Need to regenerate bitmap bkg background
        mBgTimeScaledBitmap = Bitmap.createScaledBitmap(mBgTimeBitmap,(int)(mBgTimeBitmap.getWidth()*mScale),(int)(mBgTimeBitmap.getHeight()*mScale), true);
        mBgTime2ScaledBitmap = Bitmap.createScaledBitmap(mBgTime2Bitmap,(int)(mBgTime2Bitmap.getWidth()*mScale),(int)(mBgTime2Bitmap.getHeight()*mScale), true);

        mBgStack1ScaledBitmap = Bitmap.createScaledBitmap(mBgStack1Bitmap,(int)(mBgStack1Bitmap.getWidth()*mScale),(int)(mBgStack1Bitmap.getHeight()*mScale), true);
        mBgStack2ScaledBitmap = Bitmap.createScaledBitmap(mBgStack2Bitmap,(int)(mBgStack2Bitmap.getWidth()*mScale),(int)(mBgStack2Bitmap.getHeight()*mScale), true);
        mBgStack3ScaledBitmap = Bitmap.createScaledBitmap(mBgStack3Bitmap,(int)(mBgStack3Bitmap.getWidth()*mScale),(int)(mBgStack3Bitmap.getHeight()*mScale), true);

        {
            final Bitmap phoneBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.phone)).getBitmap();
            final Bitmap watchBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.watch)).getBitmap();
            // Icons are scaled by both mScale and ICON_FACTOR, so at scale 1 they come out at half
            // their source size.
            mWatchSmallScaledBitmap = Bitmap.createScaledBitmap(watchBitmap,(int)(watchBitmap.getWidth()*mScale*ICON_FACTOR),(int)(watchBitmap.getHeight()*mScale*ICON_FACTOR), true);
            mPhoneSmallScaledBitmap = Bitmap.createScaledBitmap(phoneBitmap,(int)(phoneBitmap.getWidth()*mScale*ICON_FACTOR),(int)(phoneBitmap.getHeight()*mScale*ICON_FACTOR), true);
        }

        // Bkg Bitmap
        {
            // Loads the picture at mBgIdx from bg_arrays and recycles the TypedArray right after
            // reading the drawable; generateBackground repeats the same load when its cached copy
            // is missing or flagged stale.
            final TypedArray imgs = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
            final Drawable draw = imgs.getDrawable(mBgIdx);
            imgs.recycle();

            final Bitmap tempMBgBitmap = ((BitmapDrawable) draw).getBitmap();
            mBgScaledBitmap = Bitmap.createScaledBitmap(tempMBgBitmap,(int)(tempMBgBitmap.getWidth()*mScale),(int)(tempMBgBitmap.getHeight()*mScale), true);
        }

        // paint stroke and text size
        mTickCadranBigPaint.setStrokeWidth(6*mScale);
        mTickCadranBig2Paint.setStrokeWidth(4*mScale);
        mTickCadranSmallPaint.setStrokeWidth(2*mScale);
        mTickCadranVerySmallPaint.setStrokeWidth(1*mScale);
        mTickColoredBattBigPaint.setStrokeWidth(10*mScale);
        mTickUnColoredBattBigPaint.setStrokeWidth(10 * mScale);
        mSecondPaint.setStrokeWidth(6*mScale);
        mSecondSubPaint.setStrokeWidth(6*mScale);


        // Text sizes are scaled from a 320px reference width
        float ratio = mWidth / 320f;
        Logger.d(TAG,"changeSurface: ratio = "+ratio);
        mDigitalSecondsPaint.setTextSize(resources.getDimension(R.dimen.mDigitalSecondsPaint) * ratio);
        mDigitalTwelveTipsPaint.setTextSize(resources.getDimension(R.dimen.mDigitalTwelveTipsPaint) * ratio);
        mTextBatteryPaint.setTextSize(resources.getDimension(R.dimen.mTextBatteryPaint) * ratio);
        mDigitalMinutesPaint.setTextSize(resources.getDimension(R.dimen.mDigitalMinutesPaint) * ratio);
        mDigitalHourPaint.setTextSize(resources.getDimension(R.dimen.mDigitalHourPaint) * ratio);
        mDatePaint.setTextSize(resources.getDimension(R.dimen.mDatePaint) * ratio);
        mDatePaint2.setTextSize(resources.getDimension(R.dimen.mDatePaint2) * ratio);
        mTzPaint.setTextSize(resources.getDimension(R.dimen.mTzPaint) * ratio);
        mWidgetTextPaint.setTextSize(resources.getDimension(R.dimen.mWidgetTextPaint) * ratio);
        mCadranTextPaint.setTextSize(resources.getDimension(R.dimen.mCadranTextPaint) * ratio);

        mTitlePaint.setTextSize(resources.getDimension(R.dimen.mTitlePaint) * ratio);
        mSecondTitlePaint.setTextSize(resources.getDimension(R.dimen.mSecondTitlePaint) * ratio);
        mShortcutPaint.setTextSize(resources.getDimension(R.dimen.mShortcutPaint) * ratio);
    }

	
	/**
     * Update the blend filter of the background picture.
     */
    private void setBgBlenderColor() {
        // The filter only changes what generateBackground bakes into a new background, so an
        // already cached bitmap keeps its old blend until it is rebuilt.
        if (mInteractiveBlendBgColor == Color.WHITE)
        {
            mBlenderBgPaint.setColorFilter(null);
        }
        else
        {
            mBlenderBgPaint.setColorFilter(new PorterDuffColorFilter(mInteractiveBlendBgColor,PorterDuff.Mode.OVERLAY));
        }
    }

    /**
     * Uses the interactive tint when not in ambient or when the ambient-full setting is 2, and
     * otherwise drops the filter.
     */
    private void setBgColor() {
        if(!isInAmbientMode() || mConfig.getAmbientFull() == 2)
        {
            LightingColorFilter lightingColorFilter = new LightingColorFilter(mInteractiveColor, 0x000000);
            mBackgroundDigitalPaint.setColorFilter(lightingColorFilter);
        }
        else
        {
            mBackgroundDigitalPaint.setColorFilter(null);
        }
    }
	
	/**
	 * An ambient-full value of 2 keeps interactive colors in ambient mode; any other value, while
	 * ambient, switches these paints to mAmbientColor.
	 */
	private void setDigitalTextColor() {
        if(isInAmbientMode() && mConfig.getAmbientFull() != 2)
        {
            final LightingColorFilter lightingColorFilter = new LightingColorFilter(mAmbientColor, 0x000000);
            mTextBatteryPaint.setColor(mAmbientColor);

            mBattPicPaint.setColorFilter(lightingColorFilter);
            mDigitalTwelveTipsPaint.setColor(mAmbientColor);
            mSecondPaint.setColor(mAmbientColor);
            // The dimmed dot color is derived again from the active color with the 0x44 alpha
            // mask, so the track stays fainter than the lit dots in both modes.
            mSecondSubPaint.setColor(mAmbientColor & 0x44FFFFFF);
            mDigitalMinutesPaint.setColor(mAmbientColor);
            mDigitalHourPaint.setColor(mAmbientColor);
            mDatePaint.setColor(mAmbientColor);
            mTzPaint.setColor(mAmbientColor);
        }
        else
        {
            final LightingColorFilter lightingColorFilter = new LightingColorFilter(mDigitalTextColor, 0x000000);
            mBattPicPaint.setColorFilter(lightingColorFilter);

            mTextBatteryPaint.setColor(mDigitalTextColor);
            mDigitalTwelveTipsPaint.setColor(mDigitalTextColor);
            mSecondPaint.setColor(mDigitalTextColor);
            mSecondSubPaint.setColor(mDigitalTextColor & 0x44FFFFFF);
            mDigitalMinutesPaint.setColor(mDigitalTextColor);
            mDigitalHourPaint.setColor(mDigitalTextColor);
            mDatePaint.setColor(mDigitalTextColor);
            mTzPaint.setColor(mDigitalTextColor);
        }
    }

    /**
     * Recolors the widget text, widget pictures, battery tick strokes, dial label and small dial
     * ticks, using the same ambient rule as setDigitalTextColor.
     */
    private void setWidgetsColor() {

        if(isInAmbientMode() && mConfig.getAmbientFull() != 2)
        {
            final LightingColorFilter lightingColorFilter = new LightingColorFilter(mAmbientColor, 0x000000);
            mWidgetTextPaint.setColor(mAmbientColor);
            mWidgetPicPaint.setColorFilter(lightingColorFilter);

            mTickColoredBattBigPaint.setColor(mAmbientColor);
            mTickUnColoredBattBigPaint.setColor(mAmbientColor &  0x88FFFFFF);

            mCadranTextPaint.setColor(mAmbientColor);

            mTickCadranSmallPaint.setColor(mAmbientColor);
            mTickCadranVerySmallPaint.setColor(mAmbientColor);
        }
        else
        {
            final LightingColorFilter lightingColorFilter = new LightingColorFilter(mWidgetTextColor, 0x000000);
            mWidgetPicPaint.setColorFilter(lightingColorFilter);
            mWidgetTextPaint.setColor(mWidgetTextColor);

            mTickColoredBattBigPaint.setColor(mWidgetTextColor);
            mTickUnColoredBattBigPaint.setColor(mWidgetTextColor &  0x88FFFFFF);
            mCadranTextPaint.setColor(mWidgetTextColor);

            mTickCadranSmallPaint.setColor(mWidgetTextColor);
            mTickCadranVerySmallPaint.setColor(mWidgetTextColor);
        }
    }

    /**
     * Recolors the element-colored items: the month text, digital seconds, both hand strokes and
     * the LightingColorFilter used for stack and plate bitmaps.
     */
    private void setElementsColor() {

        if(isInAmbientMode() && mConfig.getAmbientFull() != 2)
        {
            mDatePaint2.setColor(mAmbientColor);
            mDigitalSecondsPaint.setColor(mAmbientColor);

            mTickCadranBigPaint.setColor(mAmbientColor);
            mTickCadranBig2Paint.setColor(mAmbientColor);

            final LightingColorFilter lightingColorFilter = new LightingColorFilter(mAmbientColor, 0x000000);
            mElementsPaint.setColorFilter(lightingColorFilter);

        }
        else
        {
            mDatePaint2.setColor(mElementsColor);
            mDigitalSecondsPaint.setColor(mElementsColor);

            mTickCadranBigPaint.setColor(mElementsColor);
            mTickCadranBig2Paint.setColor(mElementsColor);

            final LightingColorFilter lightingColorFilter = new LightingColorFilter(mElementsColor, 0x000000);
            mElementsPaint.setColorFilter(lightingColorFilter);
        }
    }
	
    /**
     * Ambient without full ambient forces a black background whatever plain color is configured.
     */
    private void setBgPlainColor() {
        if (!isInAmbientMode() || mConfig.getAmbientFull() == 2)
        {
            mBackgroundPaint.setColor(mBgPlainColor);
        }
        else
        {
            mBackgroundPaint.setColor(Color.BLACK);
        }
    }

    /**
     * Returns true when this painter handled the key and passes any other key to the superclass.
     * The color keys rerun their setter only when the value changed, and the setter respects the
     * current mode, so a DIGIT_TEXT_COLOR change received in ambient mode is stored but shows only
     * after updateForAmbientMode switches back.
     */
    @Override
    public boolean updateUiForKey(IInteractiveAreaUser user, String configKey, int configValue) {
        if (configKey.equals("BACKGROUND_SW")) {
            // A value of 1 selects the plain color; any other value selects the picture.
            mBgIsPlainColor = configValue == 1;
            return true;
        }

        if (configKey.equals("BACKGROUND_COL")) {
            if (configValue != mBgPlainColor) {
                Logger.d(TAG, "updateUiForKey: mBgPlainColor value=" + configValue);
                mBgPlainColor = configValue;
                setBgPlainColor();
            }
            return true;
        }

        // Only records the new index; the reload happens inside generateBackground, and only once
        // the cached background is rebuilt.
        if (configKey.equals("BACKGROUND_IDX")) {
            if (mBgIdx != configValue) {
                mBgIdx = configValue;
                mNeedRecycleBg = true;
                Logger.d(TAG, "updateUiForKey: Update Bg");
            }
            return true;
        }

        if (configKey.equals("BG_COLOR")) {
            if (configValue != mInteractiveColor) {
                Logger.d(TAG, "updateUiForKey: mInteractiveColor value=" + configValue);
                mInteractiveColor = configValue;
                setBgColor();
            }
            return true;
        }

        if (configKey.equals("DIGIT_TEXT_COLOR")) {
            if (configValue != mDigitalTextColor) {
                Logger.d(TAG, "updateUiForKey: mDigitalTextColor value=" + configValue);
                mDigitalTextColor = configValue;
                setDigitalTextColor();
            }
            return true;
        }

        if (configKey.equals("WIDGETS_COLOR")) {
            if (configValue != mWidgetTextColor) {
                Logger.d(TAG, "updateUiForKey: mWidgetTextColor value=" + configValue);
                mWidgetTextColor = configValue;
                setWidgetsColor();
            }
            return true;
        }

        if (configKey.equals("ELEMENTS_COLOR")) {
            if (configValue != mElementsColor) {
                Logger.d(TAG, "updateUiForKey: mElementsColor value=" + configValue);
                mElementsColor = configValue;
                setElementsColor();
            }
            return true;
        }
        if (configKey.equals("BG_BLEND_COLOR")) {
            if (configValue != mInteractiveBlendBgColor) {
                Logger.d(TAG, "updateUiForKey: mInteractiveBlendBgColor value=" + configValue);
                mInteractiveBlendBgColor = configValue;
                setBgBlenderColor();
            }
            return true;
        }

        // Shortcut changes also ask the user object to recompute the watch face style after the
        // type is set.
        if (configKey.equals("SHORTCUT_TLEFT")) {
            mShortcutTLeft.setType(configValue);
            user.computeWatchFaceStyle();
            return true;
        }
        if (configKey.equals("SHORTCUT_TRIGHT")) {
            mShortcutTRight.setType(configValue);
            user.computeWatchFaceStyle();
            return true;
        }
        if (configKey.equals("SHORTCUT_BRIGHT")) {
            mShortcutBRight.setType(configValue);
            user.computeWatchFaceStyle();
            return true;
        }
        if (configKey.equals("SHORTCUT_BLEFT")) {
            mShortcutBLeft.setType(configValue);
            user.computeWatchFaceStyle();
            return true;
        }

        // In widget mode the complication keys are not handled here and fall through to the
        // superclass.
        if(!mIsWidget) {

            if (configKey.equals("WIDGET_LEFT")) {
                mWidgetLeft.setType(configValue);
                return true;
            }
            if (configKey.equals("WIDGET_CENTER")) {
                mWidgetCenter.setType(configValue);
                return true;
            }
            if (configKey.equals("WIDGET_RIGHT")) {
                mWidgetRight.setType(configValue);
                return true;
            }
        }

        return super.updateUiForKey(user,configKey,configValue);
    }
	
	/**
	 * Both branches rerun every color setter, and those setters read isInAmbientMode() rather than
	 * inAmbientMode, so isInAmbientMode() must already report the new mode when this is called.
	 */
	@Override
	public void updateForAmbientMode(boolean inAmbientMode) {

        if(inAmbientMode) {

            setElementsColor();
            setDigitalTextColor();
            setWidgetsColor();
            setBgColor();
            setBgPlainColor();
            mShortcutPaint.setColor(mAmbientColor);

            // Under low-bit ambient, anti-aliasing is turned off on the listed paints;
            // mElementsPaint, mBattPicPaint, mBlenderBgPaint and mBackgroundDigitalPaint are left
            // unchanged.
            if (mLowBitAmbient) {
                mTickColoredBattBigPaint.setAntiAlias(false);
                mTickUnColoredBattBigPaint.setAntiAlias(false);
                mTickCadranBigPaint.setAntiAlias(false);
                mTickCadranBig2Paint.setAntiAlias(false);
                mBackgroundPaint.setAntiAlias(false);
                mWidgetTextPaint.setAntiAlias(false);
                mCadranTextPaint.setAntiAlias(false);
                mWidgetPicPaint.setAntiAlias(false);
                mTextBatteryPaint.setAntiAlias(false);
                mDigitalHourPaint.setAntiAlias(false);
                mDigitalMinutesPaint.setAntiAlias(false);
                mDigitalSecondsPaint.setAntiAlias(false);
                mDigitalTwelveTipsPaint.setAntiAlias(false);
                mDatePaint.setAntiAlias(false);
                mDatePaint2.setAntiAlias(false);
                mTzPaint.setAntiAlias(false);
                mTitlePaint.setAntiAlias(false);
                mSecondTitlePaint.setAntiAlias(false);
                mShortcutPaint.setAntiAlias(false);
                mSecondPaint.setAntiAlias(false);
                mSecondSubPaint.setAntiAlias(false);
                mTickCadranSmallPaint.setAntiAlias(false);
                mTickCadranVerySmallPaint.setAntiAlias(false);
            }

            // Under burn-in the hour switches from the heavy Black typeface to Regular; the
            // interactive branch restores Black.
            if(mBurnIn)
            {
                mDigitalHourPaint.setTypeface(mRegularTypeface);
            }
        }
        else
        {
            setElementsColor();
            setDigitalTextColor();
            setWidgetsColor();
            setBgColor();
            setBgPlainColor();
            // Leaving ambient mode turns anti-aliasing back on for the same paints the low-bit
            // branch turns off.
            mShortcutPaint.setColor(Color.GRAY);

            mTickColoredBattBigPaint.setAntiAlias(true);
            mTickUnColoredBattBigPaint.setAntiAlias(true);
            mTickCadranBigPaint.setAntiAlias(true);
            mTickCadranBig2Paint.setAntiAlias(true);
            mBackgroundPaint.setAntiAlias(true);
            mWidgetTextPaint.setAntiAlias(true);
            mCadranTextPaint.setAntiAlias(true);
            mWidgetPicPaint.setAntiAlias(true);
            mDigitalSecondsPaint.setAntiAlias(true);
            mDigitalTwelveTipsPaint.setAntiAlias(true);
            mTextBatteryPaint.setAntiAlias(true);
            mDigitalHourPaint.setAntiAlias(true);
            mDigitalMinutesPaint.setAntiAlias(true);
            mDatePaint.setAntiAlias(true);
            mDatePaint2.setAntiAlias(true);
            mTzPaint.setAntiAlias(true);
            mTitlePaint.setAntiAlias(true);
            mSecondTitlePaint.setAntiAlias(true);
            mShortcutPaint.setAntiAlias(true);
            mSecondPaint.setAntiAlias(true);
            mSecondSubPaint.setAntiAlias(true);
            mTickCadranSmallPaint.setAntiAlias(true);
            mTickCadranVerySmallPaint.setAntiAlias(true);
            mDigitalHourPaint.setTypeface(mBlackTypeface);
        }
	}

    /**
     * Places the four shortcuts inset from each corner by 110 design units on a round face and 79
     * on a square one, then rebuilds the overlay bitmaps. At width 400, scale 0.667 and round, the
     * top-left center is (73.3, 73.3) and the top-right center is (326.7, 73.3).
     */
    @Override
    public void setRound(boolean round) {

        super.setRound(round);

        if(round)
        {
            mShortcutTLeft.setAreaParameters(mScale * 110, mScale * 110, mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutTRight.setAreaParameters(mWidth - mScale * 110 , mScale * 110, mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutBLeft.setAreaParameters(mScale * 110, mHeight - mScale * 110, mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutBRight.setAreaParameters(mWidth - mScale * 110, mHeight - mScale * 110, mScale, TOUCH_AREA_SIZE, 0.5f);
        }
        else
        {
            mShortcutTLeft.setAreaParameters(mScale * 79, mScale * 79, mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutTRight.setAreaParameters(mWidth - mScale * 79 , mScale * 79, mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutBLeft.setAreaParameters(mScale * 79, mHeight - mScale * 79, mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutBRight.setAreaParameters(mWidth - mScale * 79, mHeight - mScale * 79, mScale, TOUCH_AREA_SIZE, 0.5f);
        }

        final Drawable overlayDrawable;
        final Drawable ambientDrawable;
        final Drawable battMOverlayDrawable;
        final Drawable battWOverlayDrawable;

        final Resources resources = mContext.getResources();

        // Only the main overlay picture depends on the shape; the ambient and battery frame
        // pictures are the same in both branches.
        if (mIsRound) {
            overlayDrawable = resources.getDrawable(R.drawable.bgoverlay);
            ambientDrawable = resources.getDrawable(R.drawable.bgambient);
            battMOverlayDrawable = resources.getDrawable(R.drawable.battmbg);
            battWOverlayDrawable = resources.getDrawable(R.drawable.battwbg);
        } else {
            overlayDrawable = resources.getDrawable(R.drawable.bgoverlaysq);
            ambientDrawable = resources.getDrawable(R.drawable.bgambient);
            battMOverlayDrawable = resources.getDrawable(R.drawable.battmbg);
            battWOverlayDrawable = resources.getDrawable(R.drawable.battwbg);
        }
        // Each overlay is scaled by mScale with truncating casts, in the same way as the bitmaps
        // in changeSurface.
        Bitmap tempBitmap = ((BitmapDrawable) overlayDrawable).getBitmap();
        mBg2ScaledBitmap = Bitmap.createScaledBitmap(tempBitmap,(int)(tempBitmap.getWidth()*mScale),(int)(tempBitmap.getHeight()*mScale), true);
        tempBitmap = ((BitmapDrawable) ambientDrawable).getBitmap();
        mBgAmbScaledBitmap = Bitmap.createScaledBitmap(tempBitmap,(int)(tempBitmap.getWidth()*mScale),(int)(tempBitmap.getHeight()*mScale), true);

        tempBitmap = ((BitmapDrawable) battWOverlayDrawable).getBitmap();
        mBattWOverlayScaledBitmap = Bitmap.createScaledBitmap(tempBitmap,(int)(tempBitmap.getWidth()*mScale),(int)(tempBitmap.getHeight()*mScale), true);
        tempBitmap = ((BitmapDrawable) battMOverlayDrawable).getBitmap();
        mBattMOverlayScaledBitmap = Bitmap.createScaledBitmap(tempBitmap,(int)(tempBitmap.getWidth()*mScale),(int)(tempBitmap.getHeight()*mScale), true);
    }

    /**
     * Recycles and drops the cached ambient background so that the next ambient drawNow builds a
     * new one with the current settings.
     */
    @Override
    public void needGenerateBackgroundAmbient() {

        if(mGenBgAmbient != null) {
            mGenBgAmbient.recycle();
            mGenBgAmbient = null;
        }
    }

    /**
     * Same as the ambient version, for the interactive cache.
     */
    @Override
    public void needGenerateBackgroundInteractive() {

        if(mGenBgInteractive != null) {
            mGenBgInteractive.recycle();
            mGenBgInteractive = null;
        }
    }

    /**
     * Paints one frame in layers: the cached background, digital time and second time zone, date,
     * seconds dots, complications, locker, shortcuts, analog hands, then batteries, each painted
     * over the earlier ones. ambientMode is the ambient-full setting: 0 hides complications and
     * battery icons in ambient, and 2 draws ambient like interactive.
     */
    @Override
    protected void drawNow(Canvas canvas) {

        final int ambientMode = mConfig.getAmbientFull();

        final boolean isInInteractive = !isInAmbientMode();

        // Bkg Bitmap
        if(isInInteractive) {

            // Built lazily and reused each frame until a needGenerateBackground call clears it.
            if (mGenBgInteractive == null) {
                mGenBgInteractive = generateBackground(true);
            }
            canvas.drawBitmap(mGenBgInteractive, 0, 0, null);
        }
        else
        {
            if(mGenBgAmbient == null) {
                // With ambient-full 2 the ambient cache is built in the interactive style.
                mGenBgAmbient = generateBackground(ambientMode == 2);
            }
            canvas.drawBitmap(mGenBgAmbient, 0, 0, null);
        }


        // Draw the background or the background pict
        final int width = mWidth;
        final int height = mHeight;
        final float centerX = width / 2f;
        final float centerY = height / 2f;

		//Temps
		int hours = mTime.getHours();
        int minutes = mTime.getMinutes();
        int seconds = mTime.getSeconds();
		int mseconds = mTime.getMilliSeconds();

		final String TIMEFORMAT;
		final String HOURFORMAT;
		// With the leading zero, hour 7 prints as "07"; without it, "7". Minutes always keep two
		// digits.
		if (mConfig.getLeadingZero())
		{
			TIMEFORMAT = "%02d:%02d";
			HOURFORMAT = "%02d";
		}
		else
		{
			TIMEFORMAT = "%d:%02d";
			HOURFORMAT = "%d";
		}
		
		
		//Draw Time
        
		if (isInInteractive || mConfig.getAmbientFull() == 2 || mConfig.getDigitalAmb())
        {
            
            String lHourString="";
            
            // 12-hour conversion: 0 becomes 12, 13 to 23 become 1 to 11, and 12 stays 12, so noon
            // prints as 12 PM and midnight as 12 AM.
            if (mConfig.getTwelveMode())
            {
                int lHour12 = hours;
                if (hours == 0) 
                {
                    lHour12 = 12;
                } 
                else 
                    if (hours > 12) 
                    {
                        lHour12 = hours - 12;
                    }
                lHourString = String.format(HOURFORMAT, lHour12);
            }
            else
                lHourString = String.format(HOURFORMAT, hours);
		
			// Measured hour width places the minutes and AM/PM just right of the hour; at scale
			// 0.667 with a 60-pixel hour, both start at x = 60 + 151 × 0.667 ≈ 160.7.
			final float lTimeHourSize = Utils.getWidthFromString(lHourString,mDigitalHourPaint);
			final String lTimeMinute = String.format("%02d", minutes);
			final float lTimeMinuteSize = Utils.getWidthFromString(lTimeMinute,mDigitalMinutesPaint);
			final String lTimeSecond = String.format("%02d", seconds);
            
			// The hour sits on a lower baseline (193) and the minutes on a raised one (146);
			// seconds follow the minutes on the raised line and AM/PM sits under the minutes on
			// the hour line.
			canvas.drawText(lHourString, 151 * mScale, 193 * mScale, mDigitalHourPaint);
			canvas.drawText(lTimeMinute, lTimeHourSize + 151 * mScale, 146 * mScale, mDigitalMinutesPaint);
            
            if (mConfig.getTwelveMode())
            {
                String lAMPM;
                if (hours < 12) 
                {
                    lAMPM ="AM";
                } 
                else 
                {
                    lAMPM ="PM";
                }
                canvas.drawText(lAMPM, lTimeHourSize + 151 * mScale, 193 * mScale, mDigitalTwelveTipsPaint);
            }
            
            
            // Seconds digits appear only in interactive mode and never in widget mode.
            if(isInInteractive && !mIsWidget) 
            {
				canvas.drawText(lTimeSecond, lTimeHourSize  + lTimeMinuteSize + 151 * mScale, 146 * mScale, mDigitalSecondsPaint);
            }

            // The setting is a 1-based index into the timezones array, with 0 meaning off; setting
            // 3 reads array element 2.
            if (mConfig.getSecondTimezone() != 0) 
            {

                final String lTimeZoneId = mContext.getResources().getStringArray(R.array.timezones)[mConfig.getSecondTimezone() - 1];
                final TimeZone lTimeZone = TimeZone.getTimeZone(lTimeZoneId);

                // Reads the current time in the chosen zone straight from Calendar, independent of
                // mTime.
                final Calendar lCalendar = Calendar.getInstance(lTimeZone);
                final int lTzHour = lCalendar.get(Calendar.HOUR_OF_DAY);
                final int lTzMinute = lCalendar.get(Calendar.MINUTE);

				// The label is the last part of the zone ID with underscores turned into spaces,
				// cut to 8 characters: "America/Los_Angeles" gives "Los Ange".
				String[] lIdParts = lTimeZone.getID().split("/");
				String lTzName = lIdParts[lIdParts.length -1 ].replace("_", " ");
                if (lTzName.length() > 8)
                    lTzName = lTzName.substring(0,8);
                
				String lTzTime = "";
                if (mConfig.getTwelveMode())
				{
					int lTzHour12 = lTzHour;
					if (lTzHour == 0) 
					{
						lTzHour12 = 12;
					} 
					else if (lTzHour > 12) 
					{
						lTzHour12 = lTzHour - 12;
					}
					// Uses the same 12-hour rule as the main time, with AM or PM added as text.
					lTzTime = String.format(TIMEFORMAT, lTzHour12, lTzMinute);
					if (lTzHour < 12)
						lTzTime = lTzTime+ " AM";
					else 
						lTzTime = lTzTime+ " PM";
				}
                else
                    lTzTime =String.format(TIMEFORMAT, lTzHour, lTzMinute);
                // The zone line takes the 225 baseline that the first date line otherwise uses,
                // which is why the date below collapses to one line.
                canvas.drawText(lTzTime +" - "+ lTzName.toUpperCase(), 151 * mScale, 225 * mScale, mTzPaint);
            }
        }
		//Draw date
		if (isInInteractive || mConfig.getAmbientFull() == 2 || mConfig.getDateAmb())
		{
            // With a second time zone, the date is packed onto the 265 line: day text plus ", "
            // (or a single space for European order), measured, then the month part drawn right
            // after it in the element color.
            if (mConfig.getSecondTimezone() != 0)
            {
                final String lWatchDate = Utils.getWatchDate(true,mConfig.getForcedUsDate(),true);
                String lWatchDate2;
                if(!mConfig.getEuropeanDate())
                    lWatchDate2 = lWatchDate + ", ";
                else
                    lWatchDate2 = lWatchDate + " ";

                final float lWatchDateSize = Utils.getWidthFromString(lWatchDate2, mDatePaint);
                final String lWatchDate3 = Utils.getWatchMonth(true, mConfig.getEuropeanDate(), mConfig.getForcedUsDate(),true);

                canvas.drawText(lWatchDate2, 151* mScale, 265 * mScale, mDatePaint);
                canvas.drawText(lWatchDate3, 151 * mScale + lWatchDateSize , 265 * mScale, mDatePaint2);
            }
            else
            {
				// Without a second time zone, the date uses two lines, the day at 225 and the
				// month at 265.
				final String lWatchDate = Utils.getWatchDate(mConfig.getSmallDate(),mConfig.getForcedUsDate(),true);
				final String lWatchDate3 = Utils.getWatchMonth(mConfig.getSmallDate(), mConfig.getEuropeanDate(), mConfig.getForcedUsDate(),true);
           
                canvas.drawText(lWatchDate, 151 * mScale, 225 * mScale, mDatePaint);
                canvas.drawText(lWatchDate3, 151 * mScale, 265 * mScale, mDatePaint2);
            }
        }
		//Draw Secondary Dots
        if(mConfig.getDisplaySecondDots() && (isInInteractive || mConfig.getAmbientFull() == 2)) {

            final int sixtiesSec;
            if(!isInInteractive || mIsWidget)
            {
                sixtiesSec = 0;
            }
            else
            {
                // A full row of dots on every tenth second
                sixtiesSec = seconds % 10 == 0 ? 10 : seconds % 10;
            }

            final int gap = 20;
            final float offset = 210;


            for (int i = 0; i < sixtiesSec; i++) {
                canvas.drawCircle((offset + i * gap) * mScale, 520 * mScale, 5 * mScale, mSecondPaint);
            }
        }

        // Widget
        if(isInInteractive || ambientMode != 0)
        {
            if(!mWidgetRight.isNone() && mDataReady.get())
            {

                // Both plate bitmaps are centered using the size of mBgTimeScaledBitmap; the
                // second plate is drawn unfiltered and the first over it tinted by mElementsPaint.
                final float posX = mWidgetRight.getPosX() - mBgTimeScaledBitmap.getWidth()/2;
                final float posY = mWidgetRight.getPosY() - mBgTimeScaledBitmap.getHeight()/2;

                canvas.drawBitmap(mBgTime2ScaledBitmap, posX, posY, null);
                canvas.drawBitmap(mBgTimeScaledBitmap, posX,posY, mElementsPaint);
                // The boolean tells the widget whether to draw in full color: interactive or
                // ambient-full 2.
                mWidgetRight.display(canvas, mWidgetFormatter, isInInteractive || ambientMode == 2, mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
            }

            if(!mWidgetCenter.isNone() && mDataReady.get())
            {
                final float posX = mWidgetCenter.getPosX() - mBgTimeScaledBitmap.getWidth()/2;
                final float posY = mWidgetCenter.getPosY() - mBgTimeScaledBitmap.getHeight()/2;

                canvas.drawBitmap(mBgTime2ScaledBitmap, posX, posY, null);
                canvas.drawBitmap(mBgTimeScaledBitmap, posX,posY, mElementsPaint);
                mWidgetCenter.display(canvas, mWidgetFormatter, isInInteractive || ambientMode == 2, mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
            }

            if(!mWidgetLeft.isNone() && mDataReady.get())
            {

                final float posX = mWidgetLeft.getPosX() - mBgTimeScaledBitmap.getWidth()/2;
                final float posY = mWidgetLeft.getPosY() - mBgTimeScaledBitmap.getHeight()/2;

                canvas.drawBitmap(mBgTime2ScaledBitmap, posX, posY, null);
                canvas.drawBitmap(mBgTimeScaledBitmap, posX,posY, mElementsPaint);
                mWidgetLeft.display(canvas, mWidgetFormatter, isInInteractive || ambientMode == 2, mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
            }
        }

        // Locker overlay, when activated
        if(mConfig.getLockerActivated()) {
            // The locker is drawn with the widget picture paint, so it follows the widget color
            // and the ambient tint.
            mLocker.display(canvas, mWidgetPicPaint);
        }

        // Don't display shortcuts if the user hides them
        if (!mConfig.getShortcutHide() && (isInInteractive || mConfig.getAmbientFull() == 2 || mConfig.getAmbientDeco()) ) {

            // Prepare left and right offset according to round or not
            final float leftOffsetExt = mScale * (mIsRound ? 22 : -10);
            final float leftOffsetInt = mScale * (mIsRound ? 8 : -24);

            // Both arcs sit on a square the width of the face: pathExt spans −20° to +20° on the
            // right edge, and pathInt runs from 200° back to 160° on the left edge.
            final Path pathExt = new Path();
            pathExt.addArc(new RectF(leftOffsetExt, leftOffsetExt, width - leftOffsetExt, width - leftOffsetExt), -20, 40);
            final Path pathInt = new Path();
            pathInt.addArc(new RectF(leftOffsetInt, leftOffsetInt, width - leftOffsetInt, width - leftOffsetInt), 200, -40);

            canvas.save();

            // Rotating by −135° moves the right-edge arc to the top-left and the left-edge arc to
            // the bottom-right; the next +90° (net −45°) moves them to the top-right and
            // bottom-left, matching the four shortcuts.
            canvas.rotate(-135, centerX, centerY);
            mShortcutTLeft.displayAsTextOnPath(canvas, pathExt, 0, 0, mShortcutPaint);
            mShortcutBRight.displayAsTextOnPath(canvas, pathInt, 0, 0, mShortcutPaint);

            canvas.rotate(90, centerX, centerY);
            mShortcutTRight.displayAsTextOnPath(canvas, pathExt, 0, 0, mShortcutPaint);
            mShortcutBLeft.displayAsTextOnPath(canvas, pathInt, 0, 0, mShortcutPaint);

            canvas.restore();
        }
		//Draw Analog widget
		if ( !isInInteractive && mConfig.getAmbientFull() != 2)
        {
            if ( mConfig.getNeedlesAmb() )
			{
				// Same center as the dial that generateBackground draws with displayCadran.
				final float lX = 440 * mScale;
				final float lY = 436 * mScale;
                
				// Hour angle is (hours % 12 + minutes / 60) × 30°, so 3:30 gives 3.5 × 30 = 105°.
				float lHourHandPos = hours % 12;

				lHourHandPos += minutes / 60f;
				
				canvas.save();
				canvas.rotate(lHourHandPos * 30, lX, lY);
				canvas.drawLine(lX, lY, lX, lY - (30 * mScale), mTickCadranBigPaint);
				canvas.restore();
                
                // Minute angle is (minutes + seconds / 60) × 6°, so 30 min 15 s gives 30.25 × 6 =
                // 181.5°.
                float lMinuteHandPos = minutes;
				lMinuteHandPos += seconds / 60f;
				
				
				canvas.save();
				canvas.rotate(lMinuteHandPos * 6f, lX, lY);
				canvas.drawLine(lX, lY, lX, lY - (40 * mScale), mTickCadranBig2Paint);
				canvas.restore();

				canvas.drawCircle(lX, lY, 6 * mScale, mTickCadranSmallPaint);
                
			}
        }
        else
        {
            // Interactive and full-ambient hands use the same angle math, applied after the sum
            // instead of inside the rotate call.
            if(mConfig.getNeedles())
            {
                final float lX = 440 * mScale;
                final float lY = 436 * mScale;


                float lHourHandPos = hours % 12;
                float lMinuteHandPos = minutes;

                lHourHandPos += (lMinuteHandPos / 60f);
                lHourHandPos *= 30f;

                canvas.save();
                canvas.rotate(lHourHandPos, lX, lY);
                canvas.drawLine(lX, lY, lX, lY - (30 * mScale), mTickCadranBigPaint);
                canvas.restore();

                lMinuteHandPos += (seconds / 60f);
                lMinuteHandPos *= 6f;

                canvas.save();
                canvas.rotate(lMinuteHandPos, lX, lY);
                canvas.drawLine(lX, lY, lX, lY - (40 * mScale), mTickCadranBig2Paint);
                canvas.restore();

                // The second hand is drawn only when interactive and not in widget mode; with
                // smooth animation the milliseconds are added, so 15.5 s gives 93° instead of 90°.
                if (!mIsWidget && isInInteractive) {
                    float milSecondPos = seconds * 6f;
                    if(mConfig.getSmoothAnim() != 0)
                        milSecondPos += (mseconds * 6f / 1000f);


                    canvas.save();
                    canvas.rotate(milSecondPos, lX, lY);
                    canvas.drawLine(lX, lY, lX, lY - (45 * mScale), mTickCadranSmallPaint);
                    canvas.restore();
                }
                canvas.drawCircle(lX, lY, 6 * mScale, mTickCadranSmallPaint);
            }
        }
		
		//Battery
		if (isInInteractive || ambientMode == 2 || mConfig.getBatteryAmb())
        {
			// Batteries are drawn in a frame rotated −45° about the center, the same rotation
			// generateBackground uses for the battery frames, so text and level pictures line up
			// with them at design x 415 and 499.
			canvas.save();
			canvas.rotate(-45, centerX, centerY);
            if(!mConfig.getHideBattW())
            {
                // Watch battery text is drawn whenever this block runs, but its icon and level
                // picture need interactive mode or a non-zero ambient-full setting.
                canvas.drawText(mWBatteryWatch.getAsText(mWidgetFormatter), 435 * mScale, 487 * mScale, mTextBatteryPaint);
                if( isInInteractive || ambientMode != 0) {
                    canvas.drawBitmap(mWatchSmallScaledBitmap, (438) * mScale, 450 * mScale - mWatchSmallScaledBitmap.getHeight(), mBattPicPaint);

                    final BridgeBattery bridgeBattery = (BridgeBattery) mWBatteryWatch.getBridgeData();
                    final Bitmap batteryBmp = bridgeBattery.getBitmapBattery();
                    // The level picture may be null, in which case only the text and icon appear.
                    if (batteryBmp != null) {
                        canvas.drawBitmap(batteryBmp, 415 * mScale, 354 * mScale, mBattPicPaint);
                    }
                }
			}
            // The phone battery also needs mDataReady, and unlike the watch battery its text is
            // hidden together with the icon when the ambient-full setting is 0.
            if(!mConfig.getHideBattM() && mDataReady.get())
            {
                if( isInInteractive || ambientMode != 0) {

                    canvas.drawText(mWBatteryMobile.getAsText(mWidgetFormatter), 520 * mScale, 487 * mScale, mTextBatteryPaint);
                    canvas.drawBitmap(mPhoneSmallScaledBitmap, (522) * mScale, 450 * mScale - mPhoneSmallScaledBitmap.getHeight(), mBattPicPaint);

                    final BridgeBattery bridgeBattery = (BridgeBattery) mWBatteryMobile.getBridgeData();
                    final Bitmap batteryBmp = bridgeBattery.getBitmapBattery();
                    if (batteryBmp != null) {
                        canvas.drawBitmap(batteryBmp, 499 * mScale, 354 * mScale, mBattPicPaint);
                    }
                }
			}
			canvas.restore();
        }
	}

    /**
     * Returns a new ARGB_8888 bitmap of the face size holding the parts that change rarely;
     * drawNow caches it until a needGenerateBackground call recycles it.
     */
    private Bitmap generateBackground(boolean isForInteractive) {

        final int width = mWidth;
        final int height = mHeight;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Logger.d(TAG,"generateBackground: ");

        // Bkg Bitmap
        if(mNeedRecycleBg) {
            if(mBgScaledBitmap != null) {
                mBgScaledBitmap.recycle();
            }
            mBgScaledBitmap = null;
            mNeedRecycleBg = false;
        }
        if(mBgScaledBitmap == null)
        {
            final TypedArray imgs = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
            final Drawable draw = imgs.getDrawable(mBgIdx);
            imgs.recycle();

            final Bitmap tempMBgBitmap = ((BitmapDrawable) draw).getBitmap();
            mBgScaledBitmap = Bitmap.createScaledBitmap(tempMBgBitmap,(int)(tempMBgBitmap.getWidth()*mScale),(int)(tempMBgBitmap.getHeight()*mScale), true);
        }

        final float centerX = width / 2f;
        final float centerY = height / 2f;

        // Draw plain background
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);

        // Non-full ambient background: the optional decoration overlay tinted through
        // mWidgetPicPaint, plus the battery frames only when the ambient-full setting is 1 and
        // battery-in-ambient is on.
        if( !isForInteractive && mConfig.getAmbientFull() != 2) {

            if(mConfig.getAmbientDeco()) {

                canvas.drawBitmap(mBgAmbScaledBitmap, 0, 0, mWidgetPicPaint);
            }
            if (mConfig.getAmbientFull() == 1) {

                if(mConfig.getBatteryAmb())
                {
                    canvas.save();
                    canvas.rotate(-45,centerX,centerY);
                    if(!mConfig.getHideBattM()) {
                        canvas.drawBitmap(mBattMOverlayScaledBitmap, 499 * mScale, 354 * mScale, mBattPicPaint);
                    }

                    if(!mConfig.getHideBattW()) {
                        canvas.drawBitmap(mBattWOverlayScaledBitmap, 415 * mScale, 354 * mScale, mBattPicPaint);
                    }

                    canvas.restore();
                }
            }

        }
        else {

            // Draw background pict
            if(!mBgIsPlainColor) {

                // The picture uses mBlenderBgPaint, so any blend color set by setBgBlenderColor is
                // baked in here.
                canvas.drawBitmap(mBgScaledBitmap, 0, 0, mBlenderBgPaint);
            }

            // Draw the stack, and battery under the stacks itself
            canvas.save();
                canvas.rotate(-45, centerX, centerY);

                if(!mConfig.getHideBattM()) {
                    canvas.drawBitmap(mBattMOverlayScaledBitmap, 499 * mScale, 354 * mScale, mBattPicPaint);
                }

                if(!mConfig.getHideBattW()) {
                    canvas.drawBitmap(mBattWOverlayScaledBitmap, 415 * mScale, 354 * mScale, mBattPicPaint);
                }

                // The three stacks are horizontally centered in the rotated frame: stack 1's top
                // edge sits 140 units above the bottom, stack 2 rests on stack 1, and stack 3
                // rests on stack 2, all tinted by mElementsPaint.
                canvas.drawBitmap(mBgStack1ScaledBitmap, centerX - mBgStack1ScaledBitmap.getWidth() / 2, height - 140f * mScale, mElementsPaint);
                canvas.drawBitmap(mBgStack2ScaledBitmap, centerX - mBgStack2ScaledBitmap.getWidth() / 2, height - 140f * mScale - mBgStack2ScaledBitmap.getHeight(), mElementsPaint);
                canvas.drawBitmap(mBgStack3ScaledBitmap, centerX - mBgStack3ScaledBitmap.getWidth() / 2, height - 140f * mScale - mBgStack3ScaledBitmap.getHeight() - mBgStack2ScaledBitmap.getHeight(), mElementsPaint);
            canvas.restore();

            // The shape overlay is drawn unfiltered above the stacks and picture.
            canvas.drawBitmap(mBg2ScaledBitmap,0,0, null);

            // Text
            if (mConfig.getWfName().length() > 0)
                canvas.drawText(mConfig.getWfName(), 300 * mScale, 550 * mScale, mTitlePaint);
            if (mConfig.getBrandName())
                canvas.drawText("BY ACMEWATCH", 300 * mScale, 570 * mScale, mSecondTitlePaint);

            // Static dial of radius 65 design units around the analog hands' center, with an empty
            // label.
            displayCadran(canvas, 440 * mScale, 436 * mScale, 65 * mScale, "");

            if(mConfig.getDisplaySecondDots()) {

                // Ten dimmed dots form the track that drawNow's lit dots cover.
                final int sixtiesSec = 10;
                final int gap = 20;
                final float offset = 210;

                for (int i2 = 0; i2 < sixtiesSec; i2++) {
                    canvas.drawCircle((offset + i2 * gap) * mScale, 520 * mScale, 5 * mScale, mSecondSubPaint);
                }
            }
        }

        return bitmap;

    }
	
	/**
	 * Draws 60 radial ticks around (lX, lY), with x = sin and y = −cos, so tick 0 is at the top
	 * and indices run clockwise 6° apart. Every fifth tick is major and spans size−18 to size−4,
	 * the others span size−18 to size−8; with size 65 that is 47→61 and 47→57 design units.
	 */
	private void displayCadran(Canvas canvas, float lX, float lY, float size, String pText)
    {
        final float majorOuterGap =   4* mScale;
		final float majorInnerGap =  18 * mScale;
        final float minorOuterGap =  8 * mScale;
		final float minorInnerGap =  18 * mScale;
        final float lMajorOuter= size - majorOuterGap;
        final float lMajorInner= size - majorInnerGap;
		final float lMinorOuter= size - minorOuterGap;
        final float lMinorInner= size - minorInnerGap;
        double angle ;
        float cosAngle;
        float sinAngle;
        float valueXs;
        float valueYs;
        float valueXl;
        float valueYl;
        
        for(int i = 0;i<60;i++)
        {
            // i × 2π / 60 is in radians, so tick 15 is π/2, the 3 o'clock position.
            angle =  (float) (i * Math.PI * 2.0 / 60.0);
            cosAngle = (float) Math.cos(angle);
            sinAngle = (float) Math.sin(angle);

			
			if(i % 5 == 0)
			{

                valueXs = (sinAngle*  lMajorInner);
                valueYs = (cosAngle* lMajorInner);
				valueXl = (sinAngle* lMajorOuter);
				valueYl = (cosAngle* lMajorOuter);
				
				canvas.drawLine(lX +valueXs, 
					lY -valueYs,  
					lX +valueXl,
					lY -valueYl, mTickCadranSmallPaint);
			}
			else
			{
				valueXs = (sinAngle* lMinorInner);
                valueYs = (cosAngle* lMinorInner);
				valueXl = (sinAngle* lMinorOuter);
				valueYl = (cosAngle* lMinorOuter);
				
				canvas.drawLine(lX +valueXs,
					lY -valueYs,
					lX +valueXl,
					lY -valueYl, mTickCadranVerySmallPaint);
			}
        }
		// Hub dot plus a label centered 22 units below the center, drawn with the dial text paint.
		canvas.drawCircle(lX, lY, 6 * mScale, mTickCadranSmallPaint);
        canvas.drawText(pText, lX,lY+22*mScale, mCadranTextPaint);
    }
}
