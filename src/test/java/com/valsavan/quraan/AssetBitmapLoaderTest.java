package com.valsavan.quraan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A load delivers the asset's bitmap to the listener; the next load of the file is a cache hit. */
@RunWith(RobolectricTestRunner.class)
public class AssetBitmapLoaderTest {
    /** A PNG among the framework's assets, which every AssetManager also reads. */
    private static final String ASSET = "images/android-logo-mask.png";

    private BitmapDrawable delivered;

    @Test
    public void loadDeliversTheBitmapThenServesItFromTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetBitmapLoader loader = AssetBitmapLoader.create(context);

        assertNull(loader.load(ASSET, drawable -> delivered = drawable));
        // The worker thread decodes the asset and posts the result to the main looper.
        for (int i = 0; i < 3000 && delivered == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(delivered);
        assertTrue(delivered.getBitmap().getWidth() > 0);

        BitmapDrawable cached = loader.load(ASSET, drawable -> { throw new AssertionError("queued again"); });
        assertNotNull(cached);
        assertSame(delivered.getBitmap(), cached.getBitmap());
        // The loader's cache answers null for a file it never held.
        assertNull(loader.cache.getBitmap("images/none.png"));
    }
}
