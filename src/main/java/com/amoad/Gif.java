/*
 * Parses a whole GIF stream once, in the constructor, into full-canvas Android bitmaps with
 * per-frame delays, a loop count and a status code. read checks the header and logical screen
 * descriptor, loads the global color table, then readBody walks the blocks. A graphics control
 * extension sets disposal, transparency and delay for the next image. An application extension can
 * set the loop count. Each image descriptor goes through readBitmap: it picks a color table,
 * LZW-decodes palette indices into mPixels, composites them onto the previous frame in setPixels
 * and stores a Frame. reset then carries that frame forward as the "last" state, and any error
 * stops parsing while keeping frames already decoded.
 */
package com.amoad;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Gif {
    private static final String TAG = "Gif";

    /**
     * 1回だけループする.
     */
    private static final int DEFAULT_LOOP_COUNT = 1;
    /**
     * Stays 1 unless a NETSCAPE2.0 application extension supplies a value, which is stored exactly
     * as read, including 0.
     */
    private int mLoopCount = DEFAULT_LOOP_COUNT;

    /**
     * Starts at STATUS_OK and becomes a negative code on the first failure; readBody's loop and
     * readNetscapeExt/skip all stop once it is non-zero.
     */
    private int mStatus;
    public static final int STATUS_OK = 0;
    private static final int STATUS_FORMAT_ERROR = -1;
    private static final int STATUS_OPEN_ERROR = -2;

    private InputStream mInputStream;

    /**
     * Counts only images that decoded without error, so it always equals mFrames.size().
     */
    private int mTotalFrame;
    private List<Frame> mFrames;
    private int mFullWidth;
    private int mFullHeight;

    /**
     * A data sub-block's length is one byte (at most 255), so 256 bytes always hold a whole
     * sub-block.
     */
    private final byte[] mBlock = new byte[256];
    /**
     * Length byte of the last sub-block read; 0 ends a sub-block chain, and -1 means the stream
     * ended.
     */
    private int mBlockSize = 0;

    /**
     * Disposal and transparency come from the latest graphics control extension and apply to the
     * next image only; reset sets them back to 0/false, so an image without its own extension has
     * disposal 0 and is drawn on a blank canvas.
     */
    private int mDispose = 0;
    private int mLastDispose = 0;
    private boolean mTransparency = false;

    private int mDelay = 0;

    /**
     * Palette index whose entry readBitmap zeroes while the current image is composited, making
     * those pixels transparent.
     */
    private int mTransIndex;
    private int mBackgroundColorIndex;

    /**
     * All tables are 256 ARGB ints; mAct points at whichever of the global or local table the
     * current image uses, so writing through mAct can change mGct itself.
     */
    private int[] mGct;
    private int[] mLct;
    private int[] mAct;

    /**
     * Taken from the global table at the background index; readBitmap sets it to 0 when the image
     * uses the global table and the background index equals the transparent index.
     */
    private int mBackgroundColor;
    private int mLastBackgroundColor;

    private boolean mGctFlag;
    private int mGctSize;

    private Bitmap mLastBitmap;
    private Bitmap mCurrentBitmap;

    /**
     * Position and size of the current image inside the canvas; these are copied into the
     * mLastRect fields by reset.
     */
    private int mWidth;
    private int mHeight;

    private int mX;
    private int mY;

    /**
     * Rectangle of the previous image, cleared in setPixels when that image's disposal is 2.
     */
    private int mLastRectX;
    private int mLastRectY;
    private int mLastRectWidth;
    private int mLastRectHeight;

    private int mLctSize;

    /**
     * LZW codes are at most 12 bits wide, so the string table never needs more than 4096 entries.
     */
    private static final int MAX_SIZE = 4096;

    /**
     * Palette indices of the current image in stream row order; interlaced rows are reordered only
     * in setPixels. The array is reused when it is large enough.
     */
    private byte[] mPixels;

    private boolean mInterlace;

    /**
     * All parsing happens here and the stream is closed afterwards; callers check getStatus or
     * isError before reading frames.
     */
    public Gif(final InputStream is) {
        super();

        read(is);
    }

    /**
     * 読み込んだ画像のステータスを返します.
     * 
     * @return 画像のステータス.
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * 読み込んだ画像の、指定されたフレームの遅延をミリ秒単位で返します.
     * 
     * @param frame フレーム番号.
     * @return 遅延 (ミリ秒). 範囲外のフレーム番号なら -1.
     */
    public final int getDelay(final int frame) {
        int delay = -1;
        // Out-of-range numbers, negative included, return -1 instead of throwing.
        if ((frame >= 0) && (frame < mTotalFrame)) {
            delay = mFrames.get(frame).mDelay;
        }
        return delay;
    }

    /**
     * 読み込んだ画像のフレーム数を返します.
     * 
     * @return フレーム数. 0～.
     */
    public final int getTotalFrame() {
        return mTotalFrame;
    }

    /**
     * 読み込んだ画像のループ回数を返します.
     * 
     * @return ループ回数.
     */
    public final int getLoopCount() {
        return mLoopCount;
    }

    /**
     * Builds the current frame as a full-canvas ARGB array. What it starts from depends on the
     * previous image's disposal: 0 starts blank (all zero, transparent), 1 copies the last bitmap,
     * 2 copies it and clears the previous rectangle, and 3 restores an older frame. The current
     * image's pixels are then drawn on top.
     */
    private final void setPixels() {
        int[] dest = new int[mFullWidth * mFullHeight];
        if (mLastDispose > 0) {
            // mTotalFrame already counts the current image here, so for the fourth image n is 2
            // and getFrame(1) returns the second frame. For the third image or earlier, n is at
            // most 0 and the canvas stays blank.
            if (mLastDispose == 3) {
                int n = mTotalFrame - 2;
                if (n > 0) {
                    mLastBitmap = getFrame(n - 1);
                } else {
                    mLastBitmap = null;
                }
            }

            if (mLastBitmap != null) {
                mLastBitmap.getPixels(dest, 0, mFullWidth, 0, 0, mFullWidth, mFullHeight);
                if (mLastDispose == 2) {
                    // mTransparency still belongs to the current image at this point, so the
                    // cleared rectangle becomes fully transparent (0) when it uses transparency,
                    // and the previous background color otherwise.
                    int c = 0;
                    if (!mTransparency) {
                        c = mLastBackgroundColor;
                    }
                    for (int i = 0; i < mLastRectHeight; i++) {
                        int y = mLastRectY + i;
                        // Rows below the canvas end the fill, and n2 is clipped to the row end so
                        // a rectangle that overhangs the right edge doesn't wrap into the next
                        // row.
                        if (y >= mFullHeight) {
                            break;
                        }
                        int n1 = y * mFullWidth + mLastRectX;
                        int n2 = n1 + mLastRectWidth;
                        int lineEnd = (y + 1) * mFullWidth;
                        if (n2 > lineEnd) {
                            n2 = lineEnd;
                        }
                        for (int k = n1; k < n2; k++) {
                            dest[k] = c;
                        }
                    }
                }
            }
        }

        // Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, then every 2nd from 1. For height 10 the decoded rows map to canvas rows 0, 8,
        // 4, 2, 6, 1, 3, 5, 7, 9.
        int pass = 1;
        int inc = 8;
        int iline = 0;
        for (int i = 0; i < mHeight; i++) {
            int line = i;
            if (mInterlace) {
                if (iline >= mHeight) {
                    pass++;
                    switch (pass) {
                        case 2:
                            iline = 4;
                            break;
                        case 3:
                            iline = 2;
                            inc = 4;
                            break;
                        case 4:
                            iline = 1;
                            inc = 2;
                            break;
                        default:
                            break;
                    }
                }

                line = iline;
                iline += inc;
            }
            // The row is shifted by the image's top offset, and rows that land below the canvas
            // are dropped.
            line += mY;
            if (line < mFullHeight) {
                int k = line * mFullWidth;
                int dx = k + mX;
                int dlim = dx + mWidth;
                // Clips the row to the canvas's right edge, so the leftover source pixels of that
                // row are never read.
                if (mFullWidth + k < dlim) {
                    dlim = k + mFullWidth;
                }
                // The source row is always i in stream order, while the destination row comes from
                // the interlace mapping above.
                int sx = i * mWidth;
                while (dx < dlim) {
                    int index = (mPixels[sx++] & 255);
                    int c = mAct[index];
                    // A value of 0 leaves the pixel underneath, so the previous content shows
                    // through. This happens for the transparent index, which readBitmap zeroes,
                    // and for indices past the table's real size, whose entries are still 0.
                    if (c != 0) {
                        dest[dx] = c;
                    }
                    dx++;
                }
            }
        }
        // ARGB_4444 keeps only 4 bits per channel, so colors are quantized in the stored frames.
        mCurrentBitmap = Bitmap.createBitmap(dest, mFullWidth, mFullHeight, Bitmap.Config.ARGB_4444);
    }

    /**
     * 読み込んだ画像の、指定されたフレームのビットマップを返します.
     * 
     * @param frame フレーム番号.
     * @return 画像のビットマップ.
     */
    public final Bitmap getFrame(final int frame) {
        Bitmap bitmap;
        if (mTotalFrame <= 0) {
            bitmap = null;
        } else {
            // Numbers wrap around, so with 5 frames getFrame(7) returns frame 2. A negative number
            // gives a negative remainder, and the list access then throws.
            int i = frame % mTotalFrame;
            bitmap = mFrames.get(i).mImage;
        }
        return bitmap;
    }

    /**
     * Resets the frame list and color tables before parsing, so an instance never mixes two
     * streams. The stream is closed whether or not parsing failed, and a null stream only sets
     * STATUS_OPEN_ERROR.
     */
    private final int read(final InputStream is) {
        mStatus = STATUS_OK;
        mTotalFrame = 0;
        // The list is synchronized because getFrame and getDelay read it from public methods.
        mFrames = Collections.synchronizedList(new ArrayList<Frame>());
        mGct = null;
        mLct = null;
        if (is != null) {
            mInputStream = is;

            readHeader();
            if (!isError()) {
                readBody();
                if (mTotalFrame < 0) {
                    mStatus = STATUS_FORMAT_ERROR;
                }
            }

            try {
                is.close();
            } catch (IOException e) {
                Logger.w(TAG, e);
            }

        } else {
            mStatus = STATUS_OPEN_ERROR;
        }

        return mStatus;
    }

    /**
     * LZW-decodes the current image's data sub-blocks into mPixels. prefix and suffix hold the
     * string table, and pixelStack collects a string's bytes in reverse. The first byte is the
     * minimum code size. With size 2, clear is 4, end-of-information is 5, the first free code is
     * 6 and codes start 3 bits wide.
     */
    private final void decode() {
        int npix = mWidth * mHeight;
        if ((mPixels == null) || (mPixels.length < npix)) {
            mPixels = new byte[npix];
        }

        int available;

        short[] prefix = new short[MAX_SIZE];
        byte[] suffix = new byte[MAX_SIZE];
        byte[] pixelStack = new byte[MAX_SIZE + 1];

        int count = 0;
        int first = 0;

        int pi = 0;
        int datum = 0;

        int bi = 0;

        int data_size = read();
        if (data_size > 11) { // codes are at most 12 bits wide, so larger sizes overrun the tables
            mStatus = STATUS_FORMAT_ERROR;
            return;
        }
        int clear = 1 << data_size;
        int eoi = clear + 1;
        available = clear + 2;
        int old_code = -1;
        int code_size = data_size + 1;
        int code_mask = (1 << code_size) - 1;

        // Roots 0..clear-1 each stand for their own single palette index.
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        int bits = 0;
        int top = 0;
        int i = 0;

        while (i < npix) {
            // Refills only when the stack is empty. Bytes are added to datum least-significant
            // first until one whole code is available, reading a new sub-block whenever the
            // current one is used up; a zero-length or failed block ends decoding.
            if (top == 0) {
                if (bits < code_size) {
                    if (count == 0) {
                        count = readBlock();
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }
                    datum += ((mBlock[bi] & 0xff) << bits);
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }
                int code = datum & code_mask;
                datum >>= code_size;
                bits -= code_size;
                // A code beyond the next free slot can't be decoded, so it stops the image just
                // like end-of-information.
                if ((code > available) || (code == eoi)) {
                    break;
                }
                // A clear code restores the starting width and empties the table back to the
                // roots.
                if (code == clear) {
                    code_size = data_size + 1;
                    code_mask = (1 << code_size) - 1;
                    available = clear + 2;
                    old_code = -1;
                    continue;
                }

                // The first code after a clear is always a root, so it is output directly with no
                // table entry added.
                if (old_code == -1) {
                    pixelStack[top++] = suffix[code];
                    old_code = code;
                    first = code;
                    continue;
                }

                int in_code = code;
                // A code equal to the next free slot refers to the entry being defined now:
                // previous string plus its own first byte. The code pushes that first byte and
                // then decodes the previous code.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = old_code;
                }

                // Follows the prefix chain down to a root, pushing each suffix, so the string
                // comes out reversed on the stack.
                while (code > clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }

                first = (suffix[code] & 0xff);

                // A full table stops decoding; the leftover pixels are zeroed below.
                if (available >= MAX_SIZE) {
                    break;
                }

                pixelStack[top++] = (byte) first;
                // The new entry is the previous code's string plus the first byte of the current
                // string.
                prefix[available] = (short) old_code;
                suffix[available] = (byte) first;
                available++;
                // The code width grows when the next free slot reaches a power of two. At width 3
                // with mask 7, available becomes 8, so the width becomes 4 and the mask 7 + 8 =
                // 15. Requiring available < 4096 caps widths at 12 bits.
                if (((available & code_mask) == 0) && (available < MAX_SIZE)) {
                    code_size++;
                    code_mask += available;
                }
                old_code = in_code;
            }

            // Each pass of the outer loop pops one index, turning the reversed stack back into
            // forward order.
            top--;
            mPixels[pi++] = pixelStack[top];
            i++;
        }

        // If the data ended early, the rest of the image becomes index 0.
        for (i = pi; i < npix; i++) {
            mPixels[i] = 0;
        }
    }

    /**
     * 画像の処理の過程でエラーが発生しているかどうかを返します.
     * 読み込んだ画像が正常か確認するのに利用します.
     * 
     * @return エラーが発生していれば、{@code true}.
     */
    public final boolean isError() {
        return mStatus != STATUS_OK;
    }

    /**
     * Returns the next byte (0..255) or -1 at end of stream. Only an exception sets an error, and
     * then returns 0, so callers must still treat -1 themselves; readBody does this through its
     * default case.
     */
    private final int read() {
        int read;
        try {
            read = mInputStream.read();
        } catch (Exception e) {
            mStatus = STATUS_FORMAT_ERROR;
            read = 0;
        }
        return read;
    }

    /**
     * Reads a length byte and then that many bytes into mBlock, looping because a stream read may
     * return fewer. A short read sets a format error, and the count actually read is returned; a
     * length of 0 or -1 reads nothing and returns 0.
     */
    private final int readBlock() {
        mBlockSize = read();
        int n = 0;
        if (mBlockSize > 0) {
            try {
                while (n < mBlockSize) {
                    int count = mInputStream.read(mBlock, n, mBlockSize - n);
                    if (count == -1) {
                        break;
                    }
                    n += count;
                }
            } catch (Exception e) {
                Logger.w(TAG, e);
            }

            if (n < mBlockSize) {
                mStatus = STATUS_FORMAT_ERROR;
            }
        }
        return n;
    }

    /**
     * Reads ncolors RGB triples and packs each as an opaque ARGB int, so bytes 0x12, 0x34, 0x56
     * become 0xff123456. A short read sets a format error and returns null.
     */
    private final int[] readColorTable(final int ncolors) {
        int nbytes = 3 * ncolors;
        int[] tab = null;
        byte[] c = new byte[nbytes];
        int n = 0;
        try {
            while (n < nbytes) {
                int count = mInputStream.read(c, n, nbytes - n);
                if (count == -1) {
                    break;
                }
                n += count;
            }
        } catch (Exception e) {
            Logger.w(TAG, e);
        }
        if (n < nbytes) {
            mStatus = STATUS_FORMAT_ERROR;
        } else {
            tab = new int[256]; // max size to avoid bounds checks
            int j = 0;
            for (int i = 0; i < ncolors; i++) {
                int red = (c[j++] & 0xff);
                int green = (c[j++] & 0xff);
                int blue = (c[j++] & 0xff);
                tab[i] = 0xff000000 | (red << 16) | (green << 8) | blue;
            }
        }
        return tab;
    }

    /**
     * Dispatches on each block's introducer byte until the trailer or an error. Any other byte,
     * including -1 at end of stream, sets a format error and ends the loop.
     */
    private final void readBody() {
        boolean done = false;
        while (!done && !isError()) {
            int code = read();
            switch (code) {
                case 0x2C: // image separator
                    readBitmap();
                    break;
                case 0x21: // extension
                    code = read();
                    switch (code) {
                        case 0xf9: // graphics control extension
                            readGraphicControlExt();
                            break;
                        case 0xff: // application extension
                            // The first sub-block of an application extension holds the 11-byte
                            // identifier; the sub-blocks after it are parsed or skipped.
                            readBlock();
                            StringBuilder app = new StringBuilder();
                            for (int i = 0; i < 11; i++) {
                                app.append((char) mBlock[i]);
                            }
                            if (app.toString().equals("NETSCAPE2.0")) {
                                readNetscapeExt();
                            } else {
                                // don't care
                                skip();
                            }
                            break;
                        default: // uninteresting extension
                            skip();
                    }
                    break;
                case 0x3b: // terminator
                    done = true;
                    break;
                default:
                    mStatus = STATUS_FORMAT_ERROR;
                    break;
            }
        }
    }

    /**
     * Sets the disposal method, transparency flag, delay and transparent index for the next image
     * only.
     */
    private final void readGraphicControlExt() {
        read(); // block size
        int packed = read(); // packed fields
        // A packed byte of 0x09 gives disposal (0x08 >> 2) = 2, and its low bit turns transparency
        // on.
        mDispose = (packed & 0x1c) >> 2; // disposal method
        if (mDispose == 0) {
            mDispose = 1; // elect to keep old image if discretionary
        }
        mTransparency = (packed & 1) != 0;
        // The field counts hundredths of a second, so 5 becomes 50 ms.
        mDelay = readShort() * 10; // delay in milliseconds
        mTransIndex = read(); // transparent color index
        read(); // block terminator
    }

    /**
     * Checks only that the 6-byte signature starts with "GIF", never the version. It rejects an
     * empty canvas or one whose pixel count overflows an int, because setPixels allocates width *
     * height ints.
     */
    private final void readHeader() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            id.append((char) read());
        }
        if (!id.toString().startsWith("GIF")) {
            mStatus = STATUS_FORMAT_ERROR;
        } else {
            readLSD();
            if ((mFullWidth <= 0) || (mFullHeight <= 0)
                    || ((long) mFullWidth * mFullHeight > Integer.MAX_VALUE)) {
                mStatus = STATUS_FORMAT_ERROR;
            }
            if (mGctFlag && !isError()) {
                mGct = readColorTable(mGctSize);
                if (mGct != null) {
                    // The background index is read as an unsigned byte and the table always has
                    // 256 entries, so this lookup stays in range.
                    mBackgroundColor = mGct[mBackgroundColorIndex];
                }
            }
        }
    }

    /**
     * Reads one image descriptor and makes the local or global table active. If transparency is
     * on, it zeroes the transparent entry, decodes and composites the image, stores the frame,
     * then puts the entry back. Putting it back matters when mAct is the global table, which later
     * images still use.
     */
    private final void readBitmap() {
        mX = readShort(); // (sub)image position & size
        mY = readShort();
        mWidth = readShort();
        mHeight = readShort();
        int packed = read();
        boolean lctFlag = (packed & 0x80) != 0; // 1 - local color table
        // flag
        mLctSize = (int) Math.pow(2, (packed & 0x07) + 1);
        // 3 - sort flag
        mInterlace = (packed & 0x40) != 0; // 2 - interlace flag
        // 3 - reserved
        if (lctFlag) {
            mLct = readColorTable(mLctSize); // read table
            mAct = mLct; // make local table active
        } else {
            mAct = mGct; // make global table active
            if (mBackgroundColorIndex == mTransIndex) {
                mBackgroundColor = 0;
            }
        }
        int save = 0;
        if (mTransparency && mAct != null) {
            save = mAct[mTransIndex];
            mAct[mTransIndex] = 0; // set transparent color if specified
        }
        if (mAct == null) {
            mStatus = STATUS_FORMAT_ERROR; // no color table defined
        }
        // The product is taken in long so a huge width * height is caught before decode allocates
        // mPixels.
        if ((long) mWidth * mHeight > Integer.MAX_VALUE) {
            mStatus = STATUS_FORMAT_ERROR;
        }

        if (isError()) {
            return;
        }

        decode();
        // Reads the rest of the image's sub-blocks up to the zero-length terminator, so the next
        // read lands on a block introducer.
        skip();
        if (isError()) {
            return;
        }
        mTotalFrame++;
        mCurrentBitmap = Bitmap.createBitmap(mFullWidth, mFullHeight, Bitmap.Config.ARGB_4444);
        setPixels(); // transfer pixel data to image
        mFrames.add(new Frame(mCurrentBitmap, mDelay)); // add image to frame
        // list

        if (mTransparency) {
            mAct[mTransIndex] = save;
        }
        // Must run after the frame is stored, so the next image composites against this frame's
        // rectangle, disposal and bitmap.
        reset();
    }

    /**
     * Reads canvas size, global color table flag and size, and background index; it skips the
     * aspect ratio byte. Size field n gives 2 << n entries, so 7 gives 256.
     */
    private final void readLSD() {

        // logical screen size
        mFullWidth = readShort();
        mFullHeight = readShort();
        // packed fields
        int packed = read();
        mGctFlag = (packed & 0x80) != 0; // 1 : global color table flag
        // 2-4 : color resolution
        // 5 : gct sort flag
        mGctSize = 2 << (packed & 7); // 6-8 : gct size
        mBackgroundColorIndex = read(); // background color index
        read(); // pixel aspect ratio
    }

    /**
     * Reads sub-blocks until the zero-length one. A sub-block with id 1 holds a little-endian loop
     * count, so bytes 1, 0x03, 0x00 set 3.
     */
    private final void readNetscapeExt() {
        do {
            readBlock();
            if (mBlock[0] == 1) {
                // loop count sub-block
                int b1 = mBlock[1] & 0xff;
                int b2 = mBlock[2] & 0xff;
                mLoopCount = (b2 << 8) | b1;
            }
        } while ((mBlockSize > 0) && !isError());
    }

    /**
     * Bytes 0x2C then 0x01 give 0x012C = 300.
     */
    private final int readShort() {
        // read 16-bit value, LSB first
        return read() | (read() << 8);
    }

    /**
     * Turns the just-finished image into the "last" state for setPixels and clears the per-image
     * settings from the graphics control extension and local table.
     */
    private final void reset() {
        mLastDispose = mDispose;
        mLastRectX = mX;
        mLastRectY = mY;
        mLastRectWidth = mWidth;
        mLastRectHeight = mHeight;
        mLastBitmap = mCurrentBitmap;
        mLastBackgroundColor = mBackgroundColor;
        mDispose = 0;
        mTransparency = false;
        mDelay = 0;
        mLct = null;
    }

    /**
     * Consumes sub-blocks up to and including the zero-length terminator, stopping early on error.
     */
    private final void skip() {
        do {
            readBlock();
        } while ((mBlockSize > 0) && !isError());
    }

    /**
     * GIF画像を構成する単一フレームを表すデータクラス.
     */
    private static final class Frame {
        Bitmap mImage;
        int mDelay;

        /**
         * インスタンスを生成します.
         * 
         * @param image
         * @param delay
         */
        public Frame(final Bitmap image, final int delay) {
            super();
            mImage = image;
            mDelay = delay;
        }
    }

}
