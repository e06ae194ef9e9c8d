/*
 * A two-state sound toggle button. Each click flips mChecked through setChecked, which swaps
 * between the on and off images and notifies at most one listener. initImage downloads both images
 * in one request and then shows the one that matches mChecked at that moment, so a state set
 * before the download finished is still shown.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

final class SoundButton extends AMoAdImageButton {
    private static final String TAG = SoundButton.class.getSimpleName(); 
    
    private static final String IMG_URL_ON =
            "https://cdn.adsdk.example/creatives/shared/movie/sound_on.png";
    private static final String IMG_URL_OFF =
            "https://cdn.adsdk.example/creatives/shared/movie/sound_off.png";
    private static final int IMG_WIDTH = 80;
    private static final int IMG_HEIGHT = 80;

    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private boolean mBroadcasting;

    
    public SoundButton(Context context) {
        super(context, IMG_WIDTH, IMG_HEIGHT);
        
        // Clicks go through setChecked, so a tap updates the image and notifies the listener
        // exactly as a call from code would.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!mChecked);
            }
        });
    }

    
    @Override
    protected void initImage() {
        downloadBitmap(new String[]{IMG_URL_ON, IMG_URL_OFF}, new BitmapDownloadHandler() {
            @Override
            public void downloaded(Bitmap[] images) {
                setImage(mChecked);
            }
        });
    }
    
    
    private void setImage(boolean on) {
        // The image is chosen by passing the URL it was downloaded from to getImage: true gives
        // the on image, false the off image.
        setImageBitmap(getImage(on ? IMG_URL_ON : IMG_URL_OFF));
    }
    
    
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Setting the current value again does nothing, so neither the image nor the listener is
     * touched. mBroadcasting blocks re-entry: if the listener calls setChecked during its
     * callback, the state and image still change but the listener is not called a second time,
     * which prevents recursion.
     */
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            setImage(mChecked);
            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(mChecked);
                }
                mBroadcasting = false;
            }
        }
    }

    
    public interface OnCheckedChangeListener {
        public void onCheckedChanged(boolean checked);
    }

}
