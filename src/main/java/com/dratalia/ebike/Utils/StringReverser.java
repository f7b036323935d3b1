/*
 * Reverses the order of separator-delimited segments, e.g. "a.b.c" with "." gives "c.b.a"; null or
 * empty input is returned as is.
 */
package com.dratalia.ebike.Utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class StringReverser {

    public static String reverseSegments(String input, String separator) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }

        // Quoting makes the separator literal, not a regex.
        List<String> chunks = Arrays.asList(input.split(Pattern.quote(separator)));
        Collections.reverse(chunks);
        return TextUtils.join(separator, chunks);
    }
}
