package com.valsavan.quraan;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Decodes images for the screens and the asset bitmap loader.
 */
final class ImageLoader {

    private ImageLoader() {
    }

    /**
     * Decodes a drawable resource into an image view.
     *
     * @param view The image view
     * @param resources The resources holding the image
     * @param resourceId The drawable resource id
     */
    static void loadImage(ImageView view, Resources resources, int resourceId) {
        view.setImageBitmap(BitmapFactory.decodeResource(resources, resourceId));
    }

    /**
     * Decodes a bitmap from a stream.
     *
     * @param in The stream, left open
     * @return The bitmap, or null when the stream holds no image
     */
    static Bitmap decode(InputStream in) {
        return BitmapFactory.decodeStream(in);
    }
}
