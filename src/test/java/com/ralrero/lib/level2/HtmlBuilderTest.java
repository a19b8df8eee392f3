/*
 * Checks the HTML page HtmlBuilder assembles from chained calls. It covers the body width, taken
 * from the screen or a default, and the exact markup each text, two-column, image, bitmap, line
 * and space call adds inside the wrap element.
 */
package com.ralrero.lib.level2;

import static com.ralrero.lib.level2.HtmlBuilder.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HtmlBuilderTest {
    @Test
    @Config(qualifiers = "w400dp-h600dp-hdpi")
    public void buildsPageFromElements() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 600 px wide at density 1.5, at 90%.
        assertTrue(new HtmlBuilder(activity).build().contains("<body style='width:810px'>"));

        // A null context with an explicit body width of 100 px makes every size below scale from
        // 100. The expected string pins that mapping, so changing the size rules changes these
        // numbers.
        HtmlBuilder html = new HtmlBuilder(null).setHeader("<head/>").setBodyWidth(100)
                .setText(ATTR_SIZE_L | ATTR_CENTER | ATTR_BOLD, "Hi")
                .setText(50 | ATTR_JUSTIFY | ATTR_REVERSE | ATTR_UNDERLINE, "R")
                .setLR(ATTR_SIZE_M, "L", ATTR_SIZE_XXL | ATTR_RIGHT, " 9")
                .setImg(ATTR_JUSTIFY | 50, "a.png").setImg(ATTR_SIZE_XS | ATTR_RIGHT, "b.png")
                .setBitmap(ATTR_SIZE_XXL, null)
                .setLine(ATTR_SIZE_XXL).setLine(40).setLine(0).setSpace(5);
        // Read off the expected page: ATTR_REVERSE wraps text in reverse tags, the right text " 9"
        // goes inside pre, and a null bitmap adds nothing. setLine(0) still draws an 8 px rule,
        // and setSpace draws a white one.
        assertEquals("<html><head/><body style='width:100px'><wrap>"
                + "<p style='font-size:6px;font-family:monospace;text-align:center;font-weight:bold;'>Hi</p>"
                + "<p style='font-size:3px;font-family:monospace;text-align:justify;text-decoration:underline;'>"
                + "<reverse>R</reverse></p>"
                + "<table style='width:100%;'><tr><td style='font-size:6px;font-family:monospace;text-align:left;'>L</td>"
                + "<td style='font-size:10px;font-family:monospace;text-align:right;'><pre> 9</pre></td></table>"
                + "<left><img src='a.png' width='50' /></left><right><img src='b.png' width='25' /></right>"
                + "<hr size='25' color='#000000'><hr size='10' color='#000000'><hr size='8' color='#000000'>"
                + "<hr size='5' color='#FFFFFF'></wrap></body></html>", html.build());

        // With no context and no width set, the body is 640 px. The bitmap is embedded as a base64
        // PNG and decoded again to show that its 7 by 3 size survives.
        String page = new HtmlBuilder(null).setBitmap(ATTR_CENTER, Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888)).build();
        assertTrue(page.contains("<body style='width:640px'><wrap><center><img src='data:image/png;base64,"));
        assertTrue(page.endsWith("' width='352' /></center></wrap></body></html>"));
        String b64 = page.substring(page.indexOf("base64,") + 7, page.indexOf("' width"));
        byte[] png = Base64.decode(b64, Base64.DEFAULT);
        Bitmap back = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(7, back.getWidth());
        assertEquals(3, back.getHeight());
    }
}
