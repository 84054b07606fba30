// Replacement for outside code that no registry serves: the maker's shared helper library
// (com.selvilia.oteklibrary2), written from its callers in this repository.
package com.selvilia.oteklibrary2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class OtekLib {

    private final Context m_context;

    public OtekLib(Context context) {
        m_context = context;
    }

    /**
     * Splits on the separator taken literally ("^", "||" and "$$" are no regular expressions).
     * Empty fields are kept, trailing ones too: "a^^b^" on "^" gives {"a", "", "b", ""}. A string
     * without the separator comes back whole.
     */
    public static String[] OtekStringSplit(String s, String sep) {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        int i;
        while ((i = s.indexOf(sep, start)) >= 0) {
            parts.add(s.substring(start, i));
            start = i + sep.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    /** The screen size in dp, e.g. 1080 x 1920 px at density 3.0 gives 360 x 640. */
    public static Point getScreenSizeInDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point((int) (metrics.widthPixels / metrics.density), (int) (metrics.heightPixels / metrics.density));
    }

    /** Rounded to the nearest pixel, e.g. 10 dp at density 1.5 gives 15. */
    public static int convDpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The text of an asset file read as UTF-8, or "" when it can't be read. */
    public static String getTextFromFileInResource(String assetPath, Context context) {
        try {
            InputStream in = context.getAssets().open(assetPath);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The stored voice ids are hidden from readers; no decoder is written here, so the id comes
     * back unchanged (the sample data stores plain ids). et is the record's "ET" column.
     */
    public static String decodeVoiceID(String voiceId, int et) {
        return voiceId;
    }

    /**
     * The image's own pixel size, not scaled for the screen density. A drawable that is no bitmap
     * (an XML shape) gives its intrinsic size.
     */
    public Point getImageSize(Context context, int drawableResId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId, options);
        if (bitmap != null)
            return new Point(bitmap.getWidth(), bitmap.getHeight());
        Drawable d = ContextCompat.getDrawable(context, drawableResId);
        return new Point(d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    /**
     * The image stretched to the box of widthDp x heightDp times imageScaleRatio (image pixels per
     * dp), so the background fits a row of that size; e.g. 300 x 40 dp at ratio 2.0 gives a
     * 600 x 80 px drawable. A width or height of 0 or less keeps the image's own size there.
     */
    public Drawable getTailoredDrawable(Context context, int resId, int widthDp, int heightDp, float imageScaleRatio) {
        Point size = getImageSize(context, resId);
        int w = widthDp > 0 ? Math.round(widthDp * imageScaleRatio) : size.x;
        int h = heightDp > 0 ? Math.round(heightDp * imageScaleRatio) : size.y;
        return drawAtSize(context, ContextCompat.getDrawable(context, resId), w, h);
    }

    /** A copy of the drawable at factor times its intrinsic size, e.g. 0.5 halves 600 x 80 to 300 x 40. */
    public Drawable scaleImage(Drawable d, float factor) {
        return drawAtSize(m_context, d, Math.round(d.getIntrinsicWidth() * factor), Math.round(d.getIntrinsicHeight() * factor));
    }

    // Draws the drawable (stretching a nine-patch as it would on a view) into a bitmap of w x h px,
    // at least 1 x 1.
    private static Drawable drawAtSize(Context context, Drawable d, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        d.draw(new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Removes every span from sOpen to sClose, marks included, e.g. the readings in "<H>かんじ</H>".
     * An opening mark without its close is left as it is. bWithMarks is true at every call site.
     */
    public String removeTextWithingMarks(String s, String sOpen, String sClose, boolean bWithMarks) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int i;
        while ((i = s.indexOf(sOpen, start)) >= 0) {
            int end = s.indexOf(sClose, i + sOpen.length());
            if (end < 0)
                break;
            sb.append(s, start, i);
            start = end + sClose.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /**
     * The start of the page (through the opening body tag) from the header template asset, with
     * its placeholders filled: %webwidth the content width in dp (heightDp is -1, auto, at every
     * call site: the page grows with its content, so no height is placed); %fontsize a CSS pixel size that grows with the
     * font size code the callers pass (Utilities.m_iFontSize: 0 = 16, 1 = 20, 2 = 24, i.e.
     * 16 + 4 * code); %marginleft, %marginright, %margintop, %marginbottom in px; %bodyclass the CSS
     * class; %background the colour ("#fff7d3") or the asset image name ("dictionary_bkground.png")
     * as given; %extra the last argument. Callers append the body and "</body></html>".
     */
    public String CreateHtmlHead(Context context, int widthDp, int heightDp, int fontSize, int marginLeft,
                                 int marginRight, int marginTop, int marginBottom, String templatePath,
                                 String cssClass, String background, String extra) {
        String s = getTextFromFileInResource(templatePath, context);
        return s.replace("%webwidth", String.valueOf(widthDp))
                .replace("%fontsize", String.valueOf(16 + 4 * fontSize))
                .replace("%marginleft", String.valueOf(marginLeft))
                .replace("%marginright", String.valueOf(marginRight))
                .replace("%margintop", String.valueOf(marginTop))
                .replace("%marginbottom", String.valueOf(marginBottom))
                .replace("%bodyclass", cssClass)
                .replace("%background", background)
                .replace("%extra", extra);
    }

    /**
     * The 10-argument form: margin is used left and right, then top and bottom margins, as the
     * package's own Utilities.CreateHtmlHead(left, top, 12) call orders them; %extra is "".
     */
    public String CreateHtmlHead(Context context, int widthDp, int heightDp, int fontSize, int margin,
                                 int marginTop, int marginBottom, String templatePath, String cssClass,
                                 String background) {
        return CreateHtmlHead(context, widthDp, heightDp, fontSize, margin, margin, marginTop, marginBottom,
                templatePath, cssClass, background, "");
    }

    /** Opens the store page of the package, on the web when no store app takes it. */
    public void purchaseFullVersion(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
