/*
 * Maps widget types to format strings and turns a widget's values into its displayed text, either
 * through its format or by joining the values with spaces.
 */
package fr.beldelin.wear.watch.framework;

import android.text.TextUtils;
import android.util.SparseArray;

/**
 * The text format of each widget type.
 */
public class WidgetFormatter {

    private final SparseArray<String> mFormats = new SparseArray<>();

    public void addFormatter(int type, String format) {
        mFormats.put(type, format);
    }

    /**
     * The values of a type's data through its format; without a format, the values as they are.
     */
    public String format(int type, String... values) {
        final String format = mFormats.get(type);
        // With no values the join gives an empty text, which the widget uses to decide whether to
        // show its icon alone. Without a format, {"12", "km"} gives "12 km".
        if (values.length == 0 || format == null) {
            return TextUtils.join(" ", values);
        }
        // The values fill the format's arguments in order: the format "%s°" with {"21"} gives
        // "21°".
        return String.format(format, (Object[]) values);
    }
}
