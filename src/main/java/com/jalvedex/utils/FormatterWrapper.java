/*
 * Formats strings through one Formatter writing into a reused StringBuilder, which is why a
 * wrapper must not be shared by threads at once.
 */
package com.jalvedex.utils;

import java.util.Formatter;

public class FormatterWrapper {
    private StringBuilder b = new StringBuilder(256);
    private Formatter f;

    FormatterWrapper() {
        f = new Formatter(b);
    }

    public String format(String fmt, Object... args) {
        try {
            // Clears the previous result, or the new text would be appended to it.
            b.setLength(0);
            f.format(fmt, args);
            return b.toString();
        } catch (Exception e) {
            LogUtils.e(e, "Failed to format " + fmt);
            // On a bad pattern or arguments the unformatted pattern is returned instead of
            // throwing.
            return fmt;
        }
    }
}
