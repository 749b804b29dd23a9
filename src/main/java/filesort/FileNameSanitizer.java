package filesort;

import app.text.TextUtils;

public class FileNameSanitizer {

    /**
     * Makes a safe file name from any text: letters, digits, '-' and '_' stay,
     * every other byte of its UTF-8 form is written as %XX, so that two
     * different texts never give the same name.
     */
    public static String sanitize(String text) {
        StringBuilder b = new StringBuilder();
        for (byte c : TextUtils.toUtf8Bytes(text)) {
            // Bytes are signed, so every byte of a multibyte UTF-8 sequence is negative and always
            // escaped.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                b.append((char) c);
            } else {
                // The masks undo sign extension, and forDigit gives lowercase. Example: 0xC3 gives
                // "%c3" and a space gives "%20".
                b.append('%').append(Character.forDigit((c >> 4) & 15, 16)).append(Character.forDigit(c & 15, 16));
            }
        }
        return b.toString();
    }
}
