/*
 * Formats epoch milliseconds with the given pattern, building a new formatter on each call.
 */
package com.syrovan.ipai.util;

import java.text.SimpleDateFormat;

public final class DateUtils {

    public static String formatTime(long time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(time);
    }
}
