package de.cm.osm2po.misc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

public final class Utils {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private Utils() {}

    /**
     * @return the heap in use, e.g. "12 MB"
     */
    public static String MB() {
        Runtime rt = Runtime.getRuntime();
        // >> 20 divides by 1,048,576 and drops the remainder, so under 1 MB in use shows "0 MB".
        return ((rt.totalMemory() - rt.freeMemory()) >> 20) + " MB";
    }

    /**
     * @return the number with grouped digits, e.g. "1,234"
     */
    public static String DF(long n) {
        // A new DecimalFormat on each call, so no formatter is shared between threads. The
        // grouping sign follows the default locale.
        return new DecimalFormat("#,##0").format(n);
    }

    /**
     * Creates a new empty file in dir that is deleted when the program ends.
     */
    public static File createTmpFile(File dir) {
        try {
            File file = File.createTempFile("tmp_", ".2po", dir);
            // The file is removed only when the JVM exits normally.
            file.deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
