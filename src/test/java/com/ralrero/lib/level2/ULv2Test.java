package com.ralrero.lib.level2;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;
import com.ralrero.lib.level2.DType.DScPrtImage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ULv2Test {
    private static Bitmap bmp(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void transformsBitmaps() {
        Bitmap src = bmp(10, 20, Color.RED);
        assertSame(src, ULv2.resizedBitmap(src, 0, -1));
        Bitmap half = ULv2.resizedBitmap(src, 5, 0);
        assertEquals(5, half.getWidth());
        assertEquals(10, half.getHeight());
        assertTrue(src.isRecycled());
        Bitmap byH = ULv2.resizedBitmap(half, 0, 30);
        assertEquals(15, byH.getWidth());
        Bitmap both = ULv2.resizedBitmap(byH, 4, 9);
        assertEquals(4, both.getWidth());
        assertEquals(9, both.getHeight());

        int grey = ULv2.convToGrey(bmp(2, 2, Color.RED)).getPixel(1, 1);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.red(grey), Color.blue(grey));
        assertNotEquals(0, Color.red(grey));

        Bitmap top = bmp(10, 5, Color.RED), bottom = bmp(20, 7, Color.BLUE);
        assertSame(top, ULv2.addBitmap(top, null));
        assertSame(bottom, ULv2.addBitmap(null, bottom));
        Bitmap joined = ULv2.addBitmap(top, bottom);
        assertEquals(20, joined.getWidth());
        assertEquals(12, joined.getHeight());
        assertEquals(Color.RED, joined.getPixel(9, 4));
        assertEquals(0, joined.getPixel(10, 4));
        assertEquals(Color.BLUE, joined.getPixel(19, 5));

        Bitmap text = ULv2.text2Bitmap("WW", 20);
        assertEquals(384, text.getWidth());
        boolean dark = false;
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < text.getHeight(); y++)
                dark |= text.getPixel(x, y) != Color.WHITE;
        assertTrue(dark);

        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Receipt");
        Bitmap shot = ULv2.createBitmap(view, false);
        assertEquals(view.getMeasuredWidth(), shot.getWidth());
        assertEquals(view.getMeasuredHeight(), shot.getHeight());
        assertEquals(384, ULv2.createBitmap(view, true).getWidth());
    }

    @Test
    public void convertsPrinterImageBothWays() {
        Bitmap b = bmp(16, 2, Color.WHITE);
        b.setPixel(3, 1, Color.BLACK);
        b.setPixel(0, 0, Color.rgb(100, 100, 100));
        DScPrtImage img = ULv2.bitmap2PrtImg(b, 0);
        assertEquals(16, img.m_width);
        assertEquals(2, img.m_height);
        assertEquals(2, img.getWidthInByte());
        assertArrayEquals(new byte[]{1, 0, 8, 0}, img.m_data);
        // Grey 100 is below the fallback threshold 127, but not below 90.
        assertArrayEquals(new byte[]{0, 0, 8, 0}, ULv2.bitmap2PrtImg(b, 90).m_data);

        Bitmap back = ULv2.prtImg2Bitmap(img);
        assertEquals(Color.BLACK, back.getPixel(3, 1));
        assertEquals(Color.BLACK, back.getPixel(0, 0));
        assertEquals(Color.WHITE, back.getPixel(4, 1));
    }

    @Test
    public void beepsAndListsStorageUnderHost() {
        // The host's AudioTrack takes no samples, so play() refuses; beep logs that and releases the
        // track instead of throwing.
        ULv2.beep(ULv2.BEEP_ACCEPT);
        ULv2.beep(20, 10, 1);
        assertEquals(2, ShadowLog.getLogsForTag("ULv2").stream().filter(l -> l.msg.startsWith("beep: Exception")).count());
        // The host has no hidden volume list; the reflection failure gives an empty list.
        assertTrue(ULv2.getExtStorageInfo(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
