/*
 * Shows an 80 by 80 replay image on the button: initImage starts the download of one image, and
 * once the handler reports it downloaded, setImage puts the fetched bitmap on the button.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;

final class ReplayButton extends AMoAdImageButton {
    private static final String TAG = ReplayButton.class.getSimpleName();
    
    private static final String IMG_URL =
            "https://cdn.adsdk.example/creatives/shared/movie/replay.png";
    private static final int IMG_WIDTH = 80;
    private static final int IMG_HEIGHT = 80;
    
    
    public ReplayButton(Context context) {
        super(context, IMG_WIDTH, IMG_HEIGHT);
    }
    
    
    @Override
    protected void initImage() {
        downloadBitmap(IMG_URL, new BitmapDownloadHandler() {
            @Override
            public void downloaded(Bitmap[] images) {
                // The images array passed in is not used; the bitmap is read back through
                // getImage() instead.
                setImage();
            }
        });
    }
    
    
    private void setImage() {
        setImageBitmap(getImage());
    }
    
}
