/*
 * Shows an image button whose bitmaps are downloaded in the background and drawn at a fixed size,
 * scaled from a density-2 baseline. The constructor sets up the scale matrix and then calls the
 * subclass's initImage, which is expected to call downloadBitmap. That method stores the URLs,
 * clears mImgs and runs BitmapDownloadTask, whose result is copied into mImgs on the main thread
 * before the caller's handler runs. The getImage overloads return null until mImgs and mUrls have
 * equal length, and setImageBitmap wraps each bitmap so it darkens while pressed.
 */
package com.amoad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.StateSet;
import android.widget.ImageView;

import com.amoad.common.DensityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

abstract class AMoAdImageButton extends ImageView {

    private static final String TAG = AMoAdImageButton.class.getSimpleName();

    protected String[] mUrls; // DL画像のURL
    protected Bitmap[] mImgs; // DL完了画像
    protected final int mWidth; // この画像を使うときのWidth(DPIでの指定なので正規化前)
    protected final int mHeight; // この画像を使うときのHeight(DPIでの指定なので正規化前)
    /**
     * Device density divided by 2, so sizes given for a density of 2 keep their intended physical
     * size; e.g. density 3 gives 1.5, and an 80-unit width measures 120 pixels.
     */
    protected final float mScale; // 正規化スケール

    /**
     * initImage runs at the end of this constructor, before any subclass constructor body, so
     * implementations can rely only on static values and on the fields set here.
     */
    public AMoAdImageButton(Context context, int width, int height) {
        super(context);
        this.mWidth = width;
        this.mHeight = height;
        float density = DensityUtils.getDensity(context);
        this.mScale = density / 2f;

        // 縮尺の変更を行う
        setScaleType(ScaleType.MATRIX);
        Matrix matrix = new Matrix();
        // The same factor scales the drawn bitmap, so the content matches the size that onMeasure
        // reports.
        matrix.postScale(mScale, mScale); // 原寸大に表示
        setImageMatrix(matrix);

        // 画像をダウンロードするためinitImageを呼び出す
        initImage();
    }

    /**
     * Ignores the parent's measure specs and always reports the scaled fixed size, so layout
     * parameters cannot resize the button.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 縮尺の変更を行う
        setMeasuredDimension((int) (mWidth * mScale), (int) (mHeight * mScale));
    }

    /**
     * 主画像を返す
     *
     * @return 主画像
     */
    public Bitmap getImage() {
        return getImage(0);
    }

    /**
     * 複数画像があった場合の対応
     *
     * @param i 画像のindex
     * @return index i のBitmap
     */
    public Bitmap getImage(int i) {
        // mImgs is null from the start of a download until its result arrives, so this returns
        // null in that time; a slot may also hold null when its URL failed.
        return isBitmapDownloaded() ? mImgs[i] : null;
    }

    /**
     * 複数画像があった場合の対応
     *
     * @param key 画像生成元となったurl
     * @return url keyのBitmap
     */
    public Bitmap getImage(String key) {
        // Finds the URL's position in the list given to the latest downloadBitmap call and returns
        // the bitmap at that position.
        return getImage(Arrays.asList(mUrls).indexOf(key));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setImageBitmap(Bitmap bm) {
        // press時に色を重ねるDrawableを設定する
        final Drawable img = new BitmapDrawable(Resources.getSystem(), bm);

        // One drawable serves both the pressed and the default state; the pressed tint is black at
        // alpha 102 of 255, about 40 percent.
        setImageDrawable(new PressedStateListDrawable(img, Color.argb(102, 0, 0, 0)));
    }

    /**
     * 画像のダウンロードが完了しているかどうかを取得する.
     *
     * @return URLの数と同じ数の画像が揃っていればtrue
     */
    protected boolean isBitmapDownloaded() {
        // Equal lengths are enough, because the task returns an array with one slot per URL even
        // when some slots stayed null after an error.
        return mUrls != null && mImgs != null && mUrls.length == mImgs.length;
    }

    /**
     * 1枚だけ画像が必要なときのユーティリティ
     */
    protected void downloadBitmap(String url, BitmapDownloadHandler handler) {
        downloadBitmap(new String[]{url}, handler);
    }

    /**
     * コンストラクタから呼び出される
     * ここで画像のダウンロードを開始すること
     */
    protected abstract void initImage();

    /**
     * 複数枚画像が必要なときに使う.
     *
     * @param urls 画像のURL
     */
    protected void downloadBitmap(String[] urls, final BitmapDownloadHandler handler) {
        this.mUrls = urls;
        // Clears the old result so that isBitmapDownloaded reports false until this download
        // finishes.
        this.mImgs = null;

        new BitmapDownloadTask(new BitmapDownloadHandler() {

            public void downloaded(Bitmap[] imgs) {
                mImgs = new Bitmap[imgs.length];
                // Runs on the main thread and fills mImgs before the caller's handler, so getImage
                // already returns the new bitmaps inside that callback.
                System.arraycopy(imgs, 0, mImgs, 0, imgs.length);

                handler.downloaded(mImgs);
            }
        }).execute(urls);
    }

    /**
     * 画像ダウンロード完了時に呼び出されるHandler
     */
    protected interface BitmapDownloadHandler {
        void downloaded(Bitmap[] imgs);
    }

    private static class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap[]> {

        private static final String TAG = BitmapDownloadTask.class.getSimpleName();

        /**
         * Five seconds, applied separately to connecting and to reading for each URL.
         */
        private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);

        private final BitmapDownloadHandler mHandler;

        private BitmapDownloadTask(BitmapDownloadHandler handler) {
            this.mHandler = handler;
        }

        @Override
        protected Bitmap[] doInBackground(String... urls) {
            Bitmap[] bmps = new Bitmap[urls.length];

            for (int i=0; i < urls.length && !isCancelled(); i++) {
                InputStream in = null;
                try {
                    URL bmpUrl = new URL(urls[i]);

                    URLConnection con = bmpUrl.openConnection();
                    con.setConnectTimeout(TIMEOUT_MILLIS);
                    con.setReadTimeout(TIMEOUT_MILLIS);
                    in = con.getInputStream();
                    // decodeStream yields null for data it cannot decode, which leaves the slot
                    // empty just like a failed request.
                    bmps[i] = BitmapFactory.decodeStream(in);
                } catch (final IOException e) {
                    // A URL or network error skips only this image; the loop goes on with the next
                    // one.
                    Logger.w(TAG, e);
                } catch (final OutOfMemoryError e) {
                    Logger.w(TAG, e);
                    // Running out of memory ends the loop, so this slot and all later ones stay
                    // null.
                    break;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }

            return bmps;
        }

        @Override
        protected void onPostExecute(Bitmap[] bmps) {
            mHandler.downloaded(bmps);
        }
    }

    private static class PressedStateListDrawable extends StateListDrawable {

        private final int pressedColor;

        public PressedStateListDrawable(Drawable drawable, int pressedColor) {
            this.pressedColor = pressedColor;

            // press state
            addState(new int[] { android.R.attr.state_pressed }, drawable);
            // default state
            addState(StateSet.WILD_CARD, drawable);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean pressed = false;
            for (int state : states) {
                // Stops at the first pressed entry; for an empty state array, pressed stays false.
                pressed = state == android.R.attr.state_pressed;
                if (pressed) {
                    break;
                }
            }

            if (pressed) {
                // SRC_ATOP paints the color only over the drawable's non-transparent pixels, so
                // the tint keeps the image's shape.
                setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                clearColorFilter();
            }
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful() {
            return true;
        }
    }
}
