/*
 * A corner shortcut whose type indexes parallel label and action arrays. The custom type instead
 * reads a package name from BridgeConfig's preferences, using that app's label and launch intent.
 * The engine asks isNone and isTouched on taps and calls launch; the painter draws the label along
 * a path.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import fr.beldelin.wear.watch.framework.R;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;

/**
 * A corner shortcut: its type indexes the labels and actions of R.array.shortcut_labels and
 * shortcut_actions; the custom type opens the app whose package is stored under the value key.
 */
public class InteractiveAreaShortcut extends InteractiveArea {
    private static final String TAG = "InteractiveAreaShortcut";

    public static final int TYPE_NONE = 0;
    /**
     * Labels and actions for this type are not taken from the arrays but from the stored package.
     */
    public static final int TYPE_CUSTOM = 9;

    private final String mValueKey;
    private final String[] mLabels;
    private final String[] mActions;
    /**
     * Also the index into mLabels and mActions for every type except TYPE_CUSTOM.
     */
    private int mType;

    public InteractiveAreaShortcut(Context context, String key, String valueKey, int defaultType) {
        super(context, key);
        mValueKey = valueKey;
        mType = defaultType;
        mLabels = context.getResources().getStringArray(R.array.shortcut_labels);
        mActions = context.getResources().getStringArray(R.array.shortcut_actions);
    }

    public void setType(int type) {
        mType = type;
    }

    public boolean isNone() {
        return mType == TYPE_NONE;
    }

    private String getCustomPackage() {
        // Read again on every call, so a new package written by the phone link applies on the next
        // label or launch; it is empty when nothing is stored.
        return mContext.getSharedPreferences(BridgeConfig.PREFS_NAME, Context.MODE_PRIVATE).getString(mValueKey, "");
    }

    public String getLabel() {
        if (mType == TYPE_CUSTOM) {
            final PackageManager pm = mContext.getPackageManager();
            try {
                // The custom app's label is upper-cased; an app that is not installed, or an empty
                // package, gives an empty label.
                return pm.getApplicationInfo(getCustomPackage(), 0).loadLabel(pm).toString().toUpperCase();
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }
        return mLabels[mType];
    }

    public void displayAsTextOnPath(Canvas canvas, Path path, float hOffset, float vOffset, Paint paint) {
        final String label = getLabel();
        // An empty label, as for a missing custom app, draws nothing.
        if (!label.isEmpty()) {
            canvas.drawTextOnPath(label, path, hOffset, vOffset, paint);
        }
    }

    /**
     * Starts the shortcut's activity; nothing for none or a custom app that is gone.
     */
    public void launch() {
        final Intent intent;
        if (mType == TYPE_CUSTOM) {
            // The package's launcher intent; this is null when the app is gone, and nothing is
            // then started.
            intent = mContext.getPackageManager().getLaunchIntentForPackage(getCustomPackage());
        } else {
            final String action = mActions[mType];
            // An empty action in the array means the type has nothing to start.
            intent = action.isEmpty() ? null : new Intent(action);
        }
        if (intent == null) {
            return;
        }
        // Needed because the context is a service and not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.d(TAG, "launch: no activity for " + intent);
        }
    }
}
