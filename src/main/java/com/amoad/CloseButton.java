/*
 * An 80-unit square close button whose image is downloaded once during construction and, when it
 * arrives, is shown with the pressed tint.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;

final class CloseButton extends AMoAdImageButton {

    private static final String TAG = CloseButton.class.getSimpleName();

    private static final String IMG_URL = "https://i.adnet.example/creatives/shared/movie/close.png";
    private static final int IMG_WIDTH = 80;
    private static final int IMG_HEIGHT = 80;

    public CloseButton(Context context) {
        super(context, IMG_WIDTH, IMG_HEIGHT);
    }

    @Override
    protected void initImage() {
        downloadBitmap(IMG_URL, new BitmapDownloadHandler() {
            public void downloaded(Bitmap[] bmps) {
                setImage();
            }
        });
    }

    private void setImage() {
        // Uses the first and only downloaded bitmap.
        setImageBitmap(this.getImage());
    }
}
