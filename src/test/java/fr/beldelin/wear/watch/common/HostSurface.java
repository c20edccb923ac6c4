/*
 * Gives tests a SurfaceHolder whose canvas draws into an in-memory ARGB Bitmap instead of a real
 * window, and records what each frame drew. Each lockCanvas starts a new record: the texts drawn,
 * with copies of their paints, and the number of drawLine calls. Each unlockCanvasAndPost adds to
 * a frame count. Tests query the record in the face's 600-unit coordinate space, which is scaled
 * to the bitmap's width. The holder-management methods do nothing, so tests must call the engine's
 * surface callbacks themselves.
 */
package fr.beldelin.wear.watch.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's surface: its canvas draws over a Bitmap and keeps the texts (with their paints) and
 * the count of lines of the last frame.
 */
class HostSurface implements SurfaceHolder {

    /** A text drawn on the last frame, with a copy of its paint */
    static class Text {
        final String text;
        final float x, y;
        final Paint paint;

        Text(String text, float x, float y, Paint paint) {
            this.text = text;
            this.x = x;
            this.y = y;
            // The paint is copied because the caller may change its own paint after drawing. The
            // copy keeps the colour, anti-alias flag and typeface that were in force when this
            // text was drawn.
            this.paint = new Paint(paint);
        }
    }

    final Bitmap bitmap;
    final List<Text> texts = new ArrayList<>();
    /**
     * Reset by every lockCanvas, so these hold only the last frame. The frames count is never
     * reset.
     */
    int lines;
    int frames;

    HostSurface(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns the first recorded text equal to the argument, or null when the last frame did not
     * draw it.
     */
    Text find(String text) {
        for (Text drawn : texts) {
            if (drawn.text.equals(text)) {
                return drawn;
            }
        }
        return null;
    }

    /** The texts drawn on the baseline y of the 600-unit space */
    List<String> at(float y) {
        // Only the width is used for scaling, so both axes assume a square surface. For example,
        // on a 400-pixel bitmap a baseline of 193 units is 193 × 400 / 600 ≈ 128.67 px. The check
        // allows 0.01 px of difference.
        final float scale = bitmap.getWidth() / 600f;
        final List<String> found = new ArrayList<>();
        for (Text drawn : texts) {
            if (Math.abs(drawn.y - y * scale) < 0.01f) {
                found.add(drawn.text);
            }
        }
        return found;
    }

    /** How many pixels of the 600-unit box have this colour */
    int count(int color, int left, int top, int right, int bottom) {
        final float scale = bitmap.getWidth() / 600f;
        int count = 0;
        // The box is converted to pixels with the truncated left and top as the first pixel, and
        // the unrounded right and bottom as exclusive limits. On a 400-pixel bitmap, units 200 to
        // 400 give pixels 133 through 266.
        for (int x = (int) (left * scale); x < right * scale; x++) {
            for (int y = (int) (top * scale); y < bottom * scale; y++) {
                count += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    @Override
    public Canvas lockCanvas() {
        // Clearing here, before the painter draws, keeps texts and lines from piling up across
        // frames.
        texts.clear();
        lines = 0;
        return new Canvas(bitmap) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines++;
                super.drawLine(startX, startY, stopX, stopY, paint);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(new Text(text, x, y, paint));
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
                // The recorded x and y are the offsets along the path, not a point on the bitmap,
                // so at() matches these texts by their vertical offset.
                texts.add(new Text(text, hOffset, vOffset, paint));
                super.drawTextOnPath(text, path, hOffset, vOffset, paint);
            }
        };
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // Only counts the post. Drawing has already gone into the bitmap, so nothing else is
        // needed to show a frame.
        frames++;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // Ignores the dirty rectangle: every lock yields a full-bitmap canvas and clears the last
        // frame's record.
        return lockCanvas();
    }

    /**
     * Callbacks are never stored or called, so the engine only hears about the surface through the
     * calls a test makes directly.
     */
    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public Rect getSurfaceFrame() {
        // Reports the bitmap's size as the surface frame, matching the size passed to
        // onSurfaceChanged in the tests.
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
