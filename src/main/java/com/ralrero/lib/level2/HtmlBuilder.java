/*
 * Accumulates HTML fragments in body through chained set calls, and build() wraps them in the
 * header and a fixed-width body. Several calls take an attr bit field. Its low byte gives a size,
 * either 1 to 100 directly or one of the ATTR_SIZE codes; bits 8 to 11 give alignment; and the
 * 0x1000, 0x2000 and 0x4000 bits add reverse colors, bold and underline. Pixel sizes derive from
 * bodyWidth at the moment each set call runs, so setBodyWidth must come before the content it
 * should scale. body is never cleared, so each build() returns everything added so far.
 */
package com.ralrero.lib.level2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;
import android.view.Display;

import java.io.ByteArrayOutputStream;

public class HtmlBuilder {
    private static final String logTag = HtmlBuilder.class.getSimpleName();
    /**
     * Size codes lie above 100 so they can share the low byte with direct 1 to 100 values;
     * ATTR_SIZE_M has no case of its own and takes each method's default.
     */
    public static final int ATTR_SIZE_XXL = 101;
    public static final int ATTR_SIZE_XL = 102;
    public static final int ATTR_SIZE_L = 103;
    public static final int ATTR_SIZE_M = 104;/*default*/
    public static final int ATTR_SIZE_S = 105;
    public static final int ATTR_SIZE_XS = 106;
    public static final int ATTR_SIZE_XXS = 107;
    /**
     * Alignment uses bits 0x0f00 and the flags use 0x1000 to 0x4000, so all combine with a size
     * code by OR, e.g. ATTR_SIZE_L | ATTR_CENTER | ATTR_BOLD is 0x2167.
     */
    public static final int ATTR_LEFT = 0x0000;
    public static final int ATTR_CENTER = 0x0100;
    public static final int ATTR_RIGHT = 0x0200;
    public static final int ATTR_JUSTIFY = 0x0300;
    public static final int ATTR_REVERSE = 0x1000;
    public static final int ATTR_BOLD = 0x2000;
    public static final int ATTR_UNDERLINE = 0x4000;

    /**
     * Styles the custom wrap, reverse and right elements used by build(), by the reverse flag and
     * by the right alignment of images. setHeader() replaces these styles.
     */
    String header = ""
            + "<head>"
            + "<style>wrap {word-wrap:break-word;}</style>"
            + "<style>p{margin:0}</style>"
            + "<style>reverse{background-color:black;color:white;}</style>"
            + "<style>right{display:block;text-align:right;}</style>"
            + "</head>";
    String body = "";
    int bodyWidth;

    public HtmlBuilder(Activity activity) {
        if (activity == null)  /*default*/
            bodyWidth = 640;
        else {
            // The width is 90 percent of the display width times density: 1080 pixels at density
            // 3.0 give 1080 * 3.0 * 9 / 10 = 2916.
            float px2dp = Resources.getSystem().getDisplayMetrics().density;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            bodyWidth = (int) (point.x * px2dp * 9 / 10);
            Log.d(logTag, "Size=(%.2f,%d,%d)", px2dp, bodyWidth, point.x);
        }
    }

    /**
     * A low byte of 1 to 100 is a direct percent, size codes map to fixed percents, and anything
     * else, including 0, gets 55; with bodyWidth 640 and ATTR_SIZE_L this yields 640 * 70 / 100 =
     * 448 pixels.
     */
    private int getWidthPercent(int attr) {
        int zo = (int) (attr & 0xff);
        if (zo < 1 || zo > 100) {
            switch (zo) {
                case ATTR_SIZE_XXL:
                    zo = 100;
                    break;
                case ATTR_SIZE_XL:
                    zo = 85;
                    break;
                case ATTR_SIZE_L:
                    zo = 70;
                    break;
                case ATTR_SIZE_S:
                    zo = 40;
                    break;
                case ATTR_SIZE_XS:
                    zo = 25;
                    break;
                case ATTR_SIZE_XXS:
                    zo = 10;
                    break;
                default:
                    zo = 55/* default */;
                    break;
            }
        }
        return bodyWidth * zo / 100;
    }

    private String getAlignTag(int attr, boolean clsOpt) {
        return buildAlignTag(attr, clsOpt);
    }

    /**
     * clsOpt selects the closing tag; ATTR_JUSTIFY has no element of its own and falls back to
     * left.
     */
    private String buildAlignTag(int attr, boolean clsOpt) {
        String aln = new String();
        switch (attr & 0xf00) {
            case 0:
                aln = "left";
                break;
            case ATTR_CENTER:
                aln = "center";
                break;
            case ATTR_RIGHT:
                aln = "right";
                break;
            default:
                aln = "left";
        }
        return String.format("<%s%s>", clsOpt ? "/" : "", aln);
    }

    /**
     * The low byte picks a divisor of bodyWidth * 16 / 10, and 1 to 100 is flipped to 101 - zo so
     * that larger values give larger fonts. With bodyWidth 640, the default divisor 26 gives 1024
     * / 26 = 39 px and ATTR_SIZE_XXL gives 1024 / 16 = 64 px.
     */
    private int getFontSize(int attr) {
        int zo = (int) (attr & 0xff);
        if (zo >= 1 && zo <= 100) {
            zo = 101 - zo;
        } else {
            switch (zo) {
                case ATTR_SIZE_XXL:
                    zo = 16;
                    break;
                case ATTR_SIZE_XL:
                    zo = 20;
                    break;
                case ATTR_SIZE_L:
                    zo = 23;
                    break;
                case ATTR_SIZE_S:
                    zo = 29;
                    break;
                case ATTR_SIZE_XS:
                    zo = 32;
                    break;
                case ATTR_SIZE_XXS:
                    zo = 36;
                    break;
                default:
                    zo = 26/* default */;
                    break;
            }
        }
        return bodyWidth * 16 / 10 / zo;
    }

    private String getReverseTag(int attr, boolean clsOpt) {
        return buildReverseTag(attr, clsOpt);
    }

    /**
     * Returns an empty string unless the 0x1000 bit is set, so callers can always wrap text in
     * both tags.
     */
    private String buildReverseTag(int attr, boolean clsOpt) {
        String inv = new String();
        if ((attr & 0x1000) != 0)
            inv += String.format("<%s%s>", clsOpt ? "/" : "", "reverse");
        return inv;
    }

    /**
     * Unlike the align element, this style honors ATTR_JUSTIFY.
     */
    private String buildTextStyle(int attr) {
        String style = new String();
        style += "font-family:monospace;";
        switch (attr & 0xf00) {
            case ATTR_CENTER:
                style += "text-align:center;";
                break;
            case ATTR_RIGHT:
                style += "text-align:right;";
                break;
            case ATTR_JUSTIFY:
                style += "text-align:justify;";
                break;
            default:
                style += "text-align:left;";
                break;
        }
        if ((attr & 0x2000) != 0)
            style += "font-weight:bold;";
        if ((attr & 0x4000) != 0)
            style += "text-decoration:underline;";
        return style;
    }

    public HtmlBuilder setHeader(String header) {
        this.header = header;
        return this;
    }

    public HtmlBuilder setBodyWidth(int bodyWidth) {
        Log.d(logTag, "%s:(%d)->(%d)px", "setBodyWidth", this.bodyWidth, bodyWidth);
        this.bodyWidth = bodyWidth;
        return this;
    }

    /**
     * type is written unchanged as the img src.
     */
    public HtmlBuilder setImg(int attr, String type) {
        String aTag0 = getAlignTag(attr, false);
        String aTag1 = getAlignTag(attr, true);
        int width = getWidthPercent(attr);
        body += String.format("%s<img src='%s' width='%d' />%s", aTag0, type, width, aTag1);
        return this;
    }

    public HtmlBuilder setBitmap(int attr, Bitmap bitmap) {
        if (bitmap == null)
            return this;

        String aTag0 = getAlignTag(attr, false);
        String aTag1 = getAlignTag(attr, true);
        int width = getWidthPercent(attr);

        // The markup is formatted around a placeholder, which is then replaced with a PNG data URI
        // of the bitmap.
        String imgSrc = "{IMAGE_PLACEHOLDER}";
        String str = String.format("%s<img src='%s' width='%d' />%s", aTag0, imgSrc, width, aTag1);
        ByteArrayOutputStream stream2Img = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream2Img);
        String base64Img = "data:image/png;base64," + Base64.encodeToString(stream2Img.toByteArray(), Base64.DEFAULT);
        str = str.replace(imgSrc, base64Img);
        body += str;
        return this;
    }

    /**
     * A white rule serves as vertical spacing; height is used as the size attribute without
     * scaling.
     */
    public HtmlBuilder setSpace(int height) {
        body += String.format("<hr size='%d' color='#FFFFFF'>", height);
        return this;
    }

    /**
     * Unlike the other size helpers, thickness ignores bodyWidth: 1 to 100 is divided by four, so
     * 1 to 3 give 0 and 50 gives 12, size codes give 1 to 25, and anything else gives 8.
     */
    private int getLineThickness(int attr) {
        int zo = (int) (attr & 0xff);
        if (zo >= 1 && zo <= 100) {
            zo /= 4;
        } else {
            switch (zo) {
                case ATTR_SIZE_XXL:
                    zo = 25;
                    break;
                case ATTR_SIZE_XL:
                    zo = 18;
                    break;
                case ATTR_SIZE_L:
                    zo = 12;
                    break;
                case ATTR_SIZE_S:
                    zo = 5;
                    break;
                case ATTR_SIZE_XS:
                    zo = 3;
                    break;
                case ATTR_SIZE_XXS:
                    zo = 1;
                    break;
                default:
                    zo = 8/* default */;
                    break;
            }
        }
        return zo;
    }

    public HtmlBuilder setLine(int attr) {
        int height = getLineThickness(attr);
        body += String.format("<hr size='%d' color='#000000'>", height);
        return this;
    }

    /**
     * The reverse element sits inside the paragraph, so the reversed colors cover the text rather
     * than the whole block.
     */
    public HtmlBuilder setText(int attr, String text) {
        String rTag0 = getReverseTag(attr, false);
        String rTag1 = getReverseTag(attr, true);
        String style = buildTextStyle(attr);
        int fontSize = getFontSize(attr);
        body += String.format("<p style='font-size:%dpx;%s'>%s%s%s</p>", fontSize, style, rTag0, text, rTag1);
        return this;
    }

    /**
     * Both cells share one full-width row; only the right one is wrapped in pre, which keeps its
     * spaces and line breaks.
     */
    public HtmlBuilder setLR(int attrL, String strL, int attrR, String strR) {
        String rTagL0 = getReverseTag(attrL, false);
        String rTagL1 = getReverseTag(attrL, true);
        String styleL = buildTextStyle(attrL);
        int fontSizeL = getFontSize(attrL);

        String rTagR0 = getReverseTag(attrR, false);
        String rTagR1 = getReverseTag(attrR, true);
        String styleR = buildTextStyle(attrR);
        int fontSizeR = getFontSize(attrR);

        body += "<table style='width:100%;'><tr>"
                + String.format("<td style='font-size:%dpx;%s'>%s%s%s</td>", fontSizeL, styleL, rTagL0, strL, rTagL1)
                + String.format("<td style='font-size:%dpx;%s'><pre>%s%s%s</pre></td>", fontSizeR, styleR, rTagR0, strR, rTagR1)
                + "</table>";
        return this;
    }

    /**
     * header is inserted as set, and the body width comes from the current bodyWidth even if
     * content was sized under an earlier value.
     */
    public String build() {
        return ("<html>" + header + String.format("<body style='width:%dpx'><wrap>", bodyWidth) + body + "</wrap></body></html>");
    }
}
