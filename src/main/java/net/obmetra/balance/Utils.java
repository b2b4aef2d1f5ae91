package net.obmetra.balance;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Reading text and formatting numbers. Numbers use '.' so that Double.valueOf reads them back.
 */
public class Utils {

    // == reading ==
    public static String readRawResourceFile(Context ctx, int resId) {
        return readFile(ctx.getResources().openRawResource(resId));
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String readFile(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // == formatting ==
    public static String formatDouble(double d, String format) {
        return String.format(Locale.US, format, d);
    }

    public static String formatDouble1(double d) {
        return formatDouble(d, "%.1f");
    }

    public static String formatDouble2(double d) {
        return formatDouble(d, "%.2f");
    }

    /** Up to four decimals, without trailing zeros: 2.5 gives "2.5". */
    public static String formatDoubleEx(double d) {
        return new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
    }

    /** NaN marks a missing reading. */
    public static boolean isNullValue(double d) {
        return Double.isNaN(d);
    }
}
