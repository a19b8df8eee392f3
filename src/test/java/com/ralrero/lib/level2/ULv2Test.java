/*
 * Checks ULv2's static helpers under Robolectric: bitmap scaling, greying and stacking, text and
 * view rendering, conversion between bitmaps and 1-bit printer images, storage listing and beeps.
 * Two custom shadows supply what the host lacks: fixed font metrics for the text height, and a
 * fixed list of USB volumes. Each shadow is active only in the test that names it in @Config.
 * Where the host's graphics or audio differ from a device, the assertions check only what the host
 * can show.
 */
package com.ralrero.lib.level2;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.widget.TextView;
import com.ralrero.lib.level2.DType.DScPrtImage;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowStorageManager;

@RunWith(RobolectricTestRunner.class)
public class ULv2Test {
    /**
     * Every pixel is set to color, so getPixel at any point gives that colour unless something has
     * drawn over it.
     */
    private static Bitmap bmp(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** The host's Paint has no font metrics in legacy graphics; these stand for a font's. */
    @Implements(Paint.class)
    public static class MetricPaint extends ShadowPaint {
        @Implementation
        protected static float nAscent(long paint) {
            return -15;
        }

        @Implementation
        protected static float nDescent(long paint) {
            return 4;
        }
    }

    @Test
    @Config(shadows = MetricPaint.class)
    public void transformsBitmaps() {
        Bitmap src = bmp(10, 20, Color.RED);
        // Zero and negative sizes return the very same object, not a copy.
        assertSame(src, ULv2.resizedBitmap(src, 0, -1));
        // A width of 5 with height 0 keeps the 10x20 aspect ratio: 20 * 5 / 10 = 10. The scaled
        // source is recycled, so a caller must not use src again.
        Bitmap half = ULv2.resizedBitmap(src, 5, 0);
        assertEquals(5, half.getWidth());
        assertEquals(10, half.getHeight());
        assertTrue(src.isRecycled());
        // An immutable bitmap already at the size comes back as itself, still usable.
        Bitmap same = bmp(5, 10, Color.RED).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(ULv2.resizedBitmap(same, 5, 10).isRecycled());
        // A height of 30 alone scales the 5x10 bitmap by 3, giving a width of 5 * 30 / 10 = 15.
        Bitmap byH = ULv2.resizedBitmap(half, 0, 30);
        assertEquals(15, byH.getWidth());
        // With both sizes given, the aspect ratio is not kept, and the result is 4x9 as asked.
        Bitmap both = ULv2.resizedBitmap(byH, 4, 9);
        assertEquals(4, both.getWidth());
        assertEquals(9, both.getHeight());

        // The host's legacy canvas draws without colour filters, so only the copy is seen here.
        Bitmap red = bmp(2, 3, Color.RED);
        Bitmap grey = ULv2.convToGrey(red);
        assertNotSame(red, grey);
        assertEquals(2, grey.getWidth());
        assertEquals(3, grey.getHeight());
        // The source still has its red pixels, because convToGrey draws into a new bitmap of the
        // same size.
        assertEquals(Color.RED, red.getPixel(1, 1));

        Bitmap top = bmp(10, 5, Color.RED), bottom = bmp(20, 7, Color.BLUE);
        // When one side is null, the other bitmap itself comes back.
        assertSame(top, ULv2.addBitmap(top, null));
        assertSame(bottom, ULv2.addBitmap(null, bottom));
        // Top is stacked over bottom. The width is the wider of the two (20), and the height is 5
        // + 7 = 12. Pixels to the right of the narrower top bitmap, such as x 10 in row 4, stay
        // transparent 0, and bottom starts at row 5.
        Bitmap joined = ULv2.addBitmap(top, bottom);
        assertEquals(20, joined.getWidth());
        assertEquals(12, joined.getHeight());
        assertEquals(Color.RED, joined.getPixel(9, 4));
        assertEquals(0, joined.getPixel(10, 4));
        assertEquals(Color.BLUE, joined.getPixel(19, 5));

        // One line high: ascent 15 plus descent 4 (MetricPaint).
        Bitmap text = ULv2.text2Bitmap("WW", 20);
        // With no width given, the bitmap is 384 wide whatever the text. The last argument, 100
        // here, sets the width instead.
        assertEquals(384, text.getWidth());
        assertEquals(19, text.getHeight());
        assertEquals(100, ULv2.text2Bitmap("WW", 20, Paint.Align.RIGHT, Typeface.SERIF, 100).getWidth());

        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Receipt");
        // With false, the snapshot has the view's own measured size; with true it is 384 wide,
        // like the text bitmaps.
        Bitmap shot = ULv2.createBitmap(view, false);
        assertEquals(view.getMeasuredWidth(), shot.getWidth());
        assertEquals(view.getMeasuredHeight(), shot.getHeight());
        assertEquals(384, ULv2.createBitmap(view, true).getWidth());
    }

    @Test
    public void convertsPrinterImageBothWays() {
        Bitmap b = bmp(16, 2, Color.WHITE);
        // The host writes each pixel as big-endian ARGB, so the byte the code tests (red on a device)
        // is alpha here: the test pixels carry the same value in both.
        b.setPixel(3, 1, Color.argb(0x20, 0x20, 0x20, 0x20));
        b.setPixel(0, 0, Color.argb(100, 100, 100, 100));
        DScPrtImage img = ULv2.bitmap2PrtImg(b, 0);
        assertEquals(16, img.m_width);
        assertEquals(2, img.m_height);
        assertEquals(2, img.getWidthInByte());
        // A width of 12 still takes 2 bytes a row, rounded up from 12 / 8.
        assertEquals(2, ULv2.bitmap2PrtImg(bmp(12, 1, Color.WHITE), 0).getWidthInByte());
        // Pixel x of a row lands in bit x % 8 of byte x / 8, lowest bit first, and each row starts
        // a new group of bytes. So (0,0) sets byte 0 to 1, and (3,1) sets byte 2 to 1 << 3 = 8.
        // White pixels leave their bits 0.
        assertArrayEquals(new byte[]{1, 0, 8, 0}, img.m_data);
        // Grey 100 is below the fallback threshold 127, but not below 90.
        assertArrayEquals(new byte[]{0, 0, 8, 0}, ULv2.bitmap2PrtImg(b, 90).m_data);

        Bitmap back = ULv2.prtImg2Bitmap(img);
        // Set bits come back black and clear bits white, so the round trip keeps only the 1-bit
        // pattern, not the grey levels.
        assertEquals(Color.BLACK, back.getPixel(3, 1));
        assertEquals(Color.BLACK, back.getPixel(0, 0));
        assertEquals(Color.WHITE, back.getPixel(4, 1));
    }

    /** A USB stick that is mounted, and one that is not (a filesystem the device can't read). */
    @Implements(StorageManager.class)
    public static class UsbVolumes extends ShadowStorageManager {
        @Implementation
        protected List<VolumeInfo> getVolumes() {
            VolumeInfo mounted = new VolumeInfo("public:8,1", VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:8,0", DiskInfo.FLAG_USB), null);
            mounted.path = "/storage/1234-ABCD";
            // The path and fsUuid set here come back as getPath() and mUuid. The second volume has
            // neither and is left out of the result.
            mounted.fsUuid = "1234-ABCD";
            VolumeInfo unmounted = new VolumeInfo("public:8,17", VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:8,16", DiskInfo.FLAG_USB), null);
            return Arrays.asList(mounted, unmounted);
        }
    }

    @Test
    @Config(shadows = UsbVolumes.class)
    public void listsMountedStorage() {
        List<ULv2.DStorageInfo> volumes = ULv2.getExtStorageInfo(RuntimeEnvironment.getApplication());
        assertEquals(1, volumes.size());
        assertEquals("/storage/1234-ABCD", volumes.get(0).getPath());
        assertEquals("1234-ABCD", volumes.get(0).mUuid);
        // mIsUsb follows from the FLAG_USB given to the volume's DiskInfo.
        assertTrue(volumes.get(0).mIsUsb);
    }

    @Test
    public void beepsAndListsStorageUnderHost() {
        // With release mode off the test expects ULv2 to log, and it counts the two beep failures
        // under tag ULv2.
        Log.setReleaseMode(false);
        // The host's AudioTrack takes no samples, so play() refuses; beep logs that and releases the
        // track instead of throwing.
        ULv2.beep(ULv2.BEEP_ACCEPT);
        // The explicit form takes the same failure path as the preset, so two exceptions are
        // logged in all.
        ULv2.beep(20, 10, 1);
        assertEquals(2, ShadowLog.getLogsForTag("ULv2").stream().filter(l -> l.msg.startsWith("beep: Exception")).count());
        // The host has no hidden volume list; the reflection failure gives an empty list.
        assertTrue(ULv2.getExtStorageInfo(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
