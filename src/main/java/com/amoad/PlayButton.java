/*
 * An 80x80 AMoAdImageButton on a translucent black background that downloads its play icon. The
 * icon is shown once the download completes.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;

final class PlayButton extends AMoAdImageButton {

    private static final String TAG = PlayButton.class.getSimpleName();

    private static final String IMG_URL = "https://images.example/creatives/shared/movie/play.png";

    private static final int IMG_WIDTH = 80;

    private static final int IMG_HEIGHT = 80;

    public PlayButton(Context context) {
        super(context, IMG_WIDTH, IMG_HEIGHT);
        // 0x66000000 is black with alpha 0x66, about 40% opaque.
        setBackgroundColor(0x66000000);
    }

    @Override
    protected void initImage() {
        downloadBitmap(IMG_URL, new BitmapDownloadHandler() {

            // The images array is not used; setImage takes the image from getImage instead.
            public void downloaded(Bitmap[] images) {
                setImage();
            }

        });
    }

    private void setImage() {
        setImageBitmap(getImage());
    }

}
