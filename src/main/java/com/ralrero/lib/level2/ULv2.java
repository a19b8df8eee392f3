/*
 * Static helpers for a device that beeps and prints. They cover a tone generator on AudioTrack and
 * bitmap tools that render a View or a line of text and that scale, grey and stack images. A
 * packer turns a bitmap into a one-bit-per-pixel DScPrtImage and back, and a storage volume
 * listing is read through reflection. Printable images are built at ScCmdLpt.MAX_WIDTH_PX by
 * default, stacked with addBitmap and then packed by bitmap2PrtImg. The helpers share no state.
 */
package com.ralrero.lib.level2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.storage.StorageManager;
import android.view.View;

import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level2.DType.DScPrtImage;
import com.ralrero.lib.level2.ScCmd.ScCmdLpt;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ULv2 {
    private static final String TAG = ULv2.class.getSimpleName();

    /**
     * Presets pack three bytes: tone length in 10 ms units, gap length in 10 ms units, then tone
     * count, so BEEP_SHORT is a 20 ms tone played once before beep stretches it.
     */
    public static final int BEEP_SHORT = 0x020201;           // チクリ音
    public static final int BEEP_SHORT2 = BEEP_SHORT + 1;    // チクリ音２
    public static final int BEEP_ACCEPT = 0x0A0A03;          // 承認ポポン
    public static final int BEEP_LONG = 0x1E0901;            // ピーーー
    public static void beep(int duration1,
                            int duration2,
                            int count) {
        final double freq = 1600.0;
        // Both lengths are stretched by 3/2 with integer division, e.g. 20 ms becomes 30 ms, and
        // the gap is dropped when only one tone plays.
        final int duration1mod = duration1 * 3 / 2;
        final int duration2mod = (count > 1) ? (duration2 * 3 / 2) : 0;
        // 88200 = 44100Hz x 2ch (stereo), rounded down to whole frames
        int duration_samples1 = (int)(88200.0 *(duration1mod / 1000.0)) & 0xFFFFFFFE;
        int duration_samples2 = (int)(88200.0 *(duration2mod / 1000.0)) & 0xFFFFFFFE;

        // Tones plus the gaps between them, counted in shorts: BEEP_ACCEPT gives 150 ms parts of
        // 13230 shorts each, so 3 tones and 2 gaps need 66150.
        int buffer = (duration_samples1 * count) + (duration_samples2 * (count - 1));
        short output[] = new short[buffer];
        // Each step fills one stereo frame with the same value on both channels and copies it into
        // every tone slot at offset s times tone plus gap; gap samples stay zero, which is
        // silence.
        for( int i = 0; i < duration_samples1; i+= 2 ) {
            short t = (short)(Math.sin( 2 * Math.PI * i / (44100.0 / freq) ) * 0x7fff);
            for (int s = 0; s < count; s++) {
                output[s * (duration_samples1 + duration_samples2) + i] = t;
                output[s * (duration_samples1 + duration_samples2) + i + 1] = t;
            }
        }

        AudioTrack audioTrack = null;

        // The buffer size is given in bytes, two per short, and MODE_STATIC holds the whole clip
        // at once.
        audioTrack = new AudioTrack(AudioManager.STREAM_ALARM,
                44100,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                output.length * 2,
                AudioTrack.MODE_STATIC);

        try {
            // The marker is counted in frames, so half the short count is the end of the clip;
            // reaching it stops and releases the track, so the caller never has to.
            audioTrack.setNotificationMarkerPosition(output.length / 2);
            audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                    track.stop();
                    track.release();
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {

                }
            });
            audioTrack.write(output, 0, output.length);
            audioTrack.play();
        } catch (Exception e) {
            Log.e(TAG, "beep: Exception(%s)", e.toString());
            // release() stops the track itself; stop() would throw again on a track that never initialised.
            audioTrack.release();
        }
    }
    /**
     * Example: BEEP_ACCEPT 0x0A0A03 unpacks to a 100 ms tone, a 100 ms gap and 3 tones.
     */
    public static void beep(int preset) {
        beep(((preset & 0x00ff0000) >>> 16) * 10,
                ((preset & 0x0000ff00) >>> 8) * 10,
                preset & 0x000000ff);
    }


    /**
     * A non-positive target size takes its scale from the other axis, keeping the aspect ratio. If
     * both are non-positive, src is returned as is. Otherwise src is recycled, so callers must not
     * use it afterwards, unless src itself comes back (an immutable src already at the target size).
     */
    public static Bitmap resizedBitmap(Bitmap src, int tgtW, int tgtH) {
        float scaleW, scaleH;
        int w = src.getWidth();
        int h = src.getHeight();
        if (tgtW <= 0 && tgtH <= 0) {
            // リサイズなし
            return src;
        }
        // When both sizes are given, each axis scales on its own and the aspect ratio may change.
        // When one is given, e.g. a 400 by 200 image with tgtW 200 and tgtH 0 scales by 0.5 both
        // ways to 200 by 100.
        if (tgtW > 0 && tgtH > 0) {
            // 指定サイズにリサイズ
            scaleW = ((float) tgtW / w);
            scaleH = ((float) tgtH / h);
        } else if (tgtW > 0) {
            // 横幅をもとに倍率を算出
            scaleW = ((float) tgtW / w);
            scaleH = scaleW;
        } else {
            // 縦幅をもとに倍率を算出
            scaleH = ((float) tgtH / h);
            scaleW = scaleH;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW, scaleH);

        // Filtering is off, so scaling samples the nearest pixels without smoothing.
        Bitmap dest = Bitmap.createBitmap(src, 0, 0, w, h, matrix, false);
        if (dest != src)
            src.recycle();
        return dest;
    }

    /**
     * Draws the source through a zero-saturation color matrix into a new ARGB_8888 bitmap; the
     * source is left as it is and is not recycled.
     */
    public static Bitmap convToGrey(Bitmap bitmap) {
        Bitmap bmpGrayScale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayScale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0.0f);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bitmap, 0, 0, paint);
        return bmpGrayScale;
    }

    // カスタムViewをBitmapに変換
    public static Bitmap createBitmap(View view, boolean isResize) {
        final String FUNC = "createBitmap";

        //　幅と高さを指定
        //　widthMeasureSpec - 幅に関する要件を親にoverrideするパラメータ
        //　heightMeasureSpec - 高さに関する要件をoverrideするパラメータ
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The view reports its natural size here; a zero width or height makes Bitmap.createBitmap
        // throw.
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        Log.d(TAG, "%s:W,H=(%d,%d)", FUNC, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bitmap生成
        Canvas canvas = new Canvas(bitmap);
        // Filled white first, because untouched pixels would stay all zero, and bitmap2PrtImg
        // turns those into printed dots.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);

        // Resizing scales to the print width and keeps the aspect ratio; resizedBitmap recycles
        // the unscaled bitmap.
        if (isResize) {
            // 印字幅に合わせてリサイズ
            bitmap = resizedBitmap(bitmap, ScCmdLpt.MAX_WIDTH_PX, 0);
        }

        return bitmap;
    }

    public static Bitmap text2Bitmap(String str,
                                     int textSize,
                                     Paint.Align alignment,
                                     Typeface font,
                                     int width) {
        final String FUNC = "text2Bitmap";
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(alignment);
        paint.setTypeface(font);
        float base = -paint.ascent(); // ascent() is negative
        // One line high: the baseline is at minus ascent and the height is ascent plus descent,
        // truncated, e.g. ascent -27.8 and descent 7.3 give base 27.8 and height 35.
        int height = (int) (base + paint.descent());
        Log.d(TAG, "%s:B=%.2f;H=%d", FUNC, base, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // The x coordinate is the anchor that the paint's alignment refers to: the last column for
        // RIGHT, (width - 1) / 2 for CENTER, e.g. 191 for width 384, and 0 otherwise. Text past
        // the width is cut off, and no line wrapping is done.
        if (alignment == Paint.Align.RIGHT) {
            canvas.drawText(str, width - 1, base, paint);
        } else if (alignment == Paint.Align.CENTER) {
            canvas.drawText(str, (width - 1) / 2, base, paint);
        } else {
            canvas.drawText(str, 0, base, paint);
        }

        return bitmap;
    }
    public static Bitmap text2Bitmap(String str,
                                     int textSize,
                                     Paint.Align alignment,
                                     Typeface font) {
        return text2Bitmap(str, textSize, alignment, font, ScCmdLpt.MAX_WIDTH_PX);
    }
    public static Bitmap text2Bitmap(String str,
                                     int textSize,
                                     Paint.Align alignment) {
        return text2Bitmap(str, textSize, alignment, Typeface.MONOSPACE, ScCmdLpt.MAX_WIDTH_PX);
    }
    public static Bitmap text2Bitmap(String str, int textSize) {
        return text2Bitmap(str, textSize, Paint.Align.LEFT, Typeface.MONOSPACE, ScCmdLpt.MAX_WIDTH_PX);
    }
    /**
     * A null side returns the other bitmap itself, not a copy, and two nulls return null.
     * Otherwise bmp2 goes under bmp1 on a canvas as wide as the wider one; the uncovered strip
     * beside the narrower one stays all zero, which bitmap2PrtImg turns into printed dots.
     */
    public static Bitmap addBitmap(Bitmap bmp1, Bitmap bmp2) {
        if (bmp1 == null) { return bmp2;}
        if (bmp2 == null) { return bmp1;}

        Bitmap bitmap = Bitmap.createBitmap(Int.max(bmp1.getWidth(),
                bmp2.getWidth()),
                (bmp1.getHeight() + bmp2.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bmp1, 0f, 0f, null);
        canvas.drawBitmap(bmp2, 0f, (float) bmp1.getHeight(), null);
        return bitmap;
    }
    public static DScPrtImage bitmap2PrtImg(Bitmap bitmap, int threshold) {
        final String FUNC = "bitmap2PrtImg";

        // The packed data holds one bit per pixel in row-major order with no padding between rows,
        // e.g. 10 by 3 pixels is 30 bits, which is 4 bytes.
        int bmpHeight = bitmap.getHeight();
        int bmpWidth = bitmap.getWidth();
        // 1ドット1ビット
        byte data[] = new byte[(int) Math.ceil(bmpWidth * bmpHeight / 8.0)];
        // 読み込んだBmpをByte配列へ変換
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());    // Byte単位のバッファを用意
        bitmap.copyPixelsToBuffer(buffer);    // Byte配列へ変換
        byte[] pixels = buffer.array();    // Byte配列へ

        // A threshold outside 1 to 255 falls back to 127.
        if (threshold <= 0 || threshold > 255) {
            threshold = 127;
        }
        int blackThreshold = threshold / 4;
        int greyThreshold = threshold;
        // The bitmap must be ARGB_8888, four bytes per pixel with rows packed back to back, for
        // these offsets to line up.
        int rowPadding = bmpWidth * 4;    // 1ピクセル4バイト
        int dataPos = 0;
        for (int r = 0; r < bmpHeight; r++) {
            for (int c = 0; c < bmpWidth; c++) {
                // Bits fill each byte from the lowest bit upward, e.g. pixel 10 goes to byte 1,
                // bit 2.
                int bytePos = (int) Math.floor(dataPos / 8.0);
                int shiftBits = dataPos % 8;
                // 先頭バイトの値で判定
                int value = pixels[r * rowPadding + c * 4] & 0xff;
                final int LV_WHITE = 0;
                final int LV_BLACK = 1;
                final int LV_GREY = 2;
                int lv = LV_WHITE;
                // Black and grey set the same bit, so any first-byte value below the threshold
                // prints: at 127, values 30 and 100 print and 200 stays white.
                if (value < blackThreshold) {
                    lv = LV_BLACK;
                } else if (value < greyThreshold) {
                    lv = LV_GREY;
                }
                if (lv != LV_WHITE) {
                    data[bytePos] |= (byte) (1 << shiftBits);
                }
                dataPos++;
            }
        }

        DScPrtImage prtImg = new DScPrtImage();
        prtImg.m_width = bmpWidth;
        prtImg.m_height = bmpHeight;
        prtImg.m_data = data;

        return prtImg;
    }
    /**
     * Reverses bitmap2PrtImg with the same bit order, drawing set bits black and clear bits white;
     * m_data must hold at least ceil(width times height / 8) bytes.
     */
    public static Bitmap prtImg2Bitmap(DScPrtImage prtImg) {
        int pxC = prtImg.m_width;
        int pxR = prtImg.m_height;
        int dataPos = 0;
        Bitmap bitmap = Bitmap.createBitmap(pxC, pxR, Bitmap.Config.ARGB_8888);
        for (int r = 0; r < pxR; r++) {
            for (int c = 0; c < pxC; c++) {
                // (c, r) ビットマップデータ取得
                int bytePos = (int)Math.floor(dataPos / 8.0);
                int shiftBits = dataPos % 8;
                byte dot = (byte) ((prtImg.m_data[bytePos] >> shiftBits) & 0x1);
                bitmap.setPixel(c, r, (dot != 0) ? Color.BLACK : Color.WHITE);
                dataPos++;
            }
        }
        return  bitmap;
    }
    /**
     * One mounted, disk-backed storage volume, as read by getExtStorageInfo.
     */
    public static class DStorageInfo {
        public String mAbsPath;
        public String mUuid;
        public String mDesc;
        public boolean mIsUsb;

        public String getPath() {
            return mAbsPath;
        }

        public DStorageInfo(String path,
                            String uuid,
                            String desc,
                            boolean isUsb) {
            mAbsPath = path;
            mUuid = uuid;
            mDesc = desc;
            mIsUsb = isUsb;
        }
    }

    /**
     * Reads the hidden VolumeInfo/DiskInfo classes through reflection. Volumes without a disk, and
     * volumes not mounted (no path), are skipped. On a reflection failure the volumes collected so
     * far are returned, which may be an empty list.
     */
    public static ArrayList<DStorageInfo> getExtStorageInfo(Context context) {
        ArrayList<DStorageInfo> lst = new ArrayList<>();

        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> siClass = Class.forName("android.os.storage.VolumeInfo");
            Class<?> diClass = Class.forName("android.os.storage.DiskInfo");
            Class<?> smClass = Class.forName("android.os.storage.StorageManager");

            Method getVolumes = smClass.getMethod("getVolumes");
            Method getDisk = siClass.getMethod("getDisk");
            Method getPath = siClass.getMethod("getPath");
            Method getUuid = siClass.getMethod("getFsUuid");
            Method isUsb = diClass.getMethod("isUsb");
            Method getDescription = diClass.getMethod("getDescription");

            List storageVolumes = (List) getVolumes.invoke(sm);
            Object storageVolume = null;
            Object disk = null;
            File diskPath = null;

            for (int i = 0; i < storageVolumes.size(); i++) {
                storageVolume = storageVolumes.get(i);
                disk = getDisk.invoke(storageVolume);
                // Only volumes with a DiskInfo are listed; the USB flag and the description come
                // from that disk, and the path and UUID come from the volume.
                if (disk != null) {
                    boolean isUsbResult = (Boolean) isUsb.invoke(disk);
                    String descriptionResult = (String) getDescription.invoke(disk);
                    diskPath = (File) getPath.invoke(storageVolume);
                    if (diskPath == null)
                        continue;
                    StringBuilder desc = new StringBuilder(diskPath.getAbsolutePath());
                    String uuid = (String) getUuid.invoke(storageVolume);
                    android.util.Log.d(TAG, "diskPath=" + diskPath.getAbsolutePath() + " uuid:" + uuid + " isUsb=" + isUsbResult + " description=" + descriptionResult);
                    desc.append("\n\tuuid:" + uuid + "\n\tisUsb:" + isUsbResult + "\n\tdesc:" + descriptionResult);
                    lst.add(new DStorageInfo(diskPath.getAbsolutePath(),
                            uuid,
                            descriptionResult,
                            isUsbResult));
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // Other exceptions, such as a failed cast of a reflected result, are not caught here
            // and reach the caller.
            e.printStackTrace();
        }
        return lst;
    }

}
