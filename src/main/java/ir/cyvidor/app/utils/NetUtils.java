/*
 * Each ASCII digit becomes U+06F0 plus its value, so '7' becomes U+06F7; other characters stay as
 * they are.
 */
package ir.cyvidor.app.utils;

public class NetUtils {
    /** Replaces the digits 0-9 with the Persian digits. */
    public static String convertToPersianDigits(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray())
            sb.append(c >= '0' && c <= '9' ? (char) ('\u06f0' + (c - '0')) : c);
        return sb.toString();
    }
}
