/*
 * Starts the face's engine on a 400 × 400 round configuration the way the host would. It creates
 * the engine, hands it a HostSurface, reports the surface size and makes it visible. It then lets
 * the main looper run for one second and saves the bitmap as a PNG for viewing.
 */
package fr.beldelin.wear.watch.common;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Not a test: the start. Runs the watch face in Robolectric as Wear would on a round 400 x 400
 * screen, and writes what it drew to target/watchface.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "round")
public class StartWatchFace {

    @Test
    public void start() throws IOException {
        final WallpaperService.Engine engine = Robolectric.setupService(WatchFaceService.class).onCreateEngine();
        final HostSurface surface = new HostSurface(400, 400);
        // Same order as the host uses: create with the holder, then report the format and size,
        // then visibility.
        engine.onCreate(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 400, 400);
        engine.onVisibilityChanged(true);
        // Robolectric's main looper only runs queued work when told to. This advances it by one
        // second so anything the engine posted with a delay runs before the bitmap is saved.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream throws. PNG is lossless, so the quality value of 100 has no effect.
        try (OutputStream out = new FileOutputStream("target/watchface.png")) {
            surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
