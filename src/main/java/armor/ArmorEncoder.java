/*
 * Builds an armored text block: a header marker with the type name, the base64 body broken into
 * 64-char lines, then a footer marker with the type name again. The result array is sized exactly
 * before any writing, so every write below has to match that size formula.
 */
package armor;

import app.util.UtilException;

public class ArmorEncoder {
    private static final byte[] BASE64_ALPHABET = {
            65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
            81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100,
            101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116,
            117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55,
            56, 57, 43, 47};
    private static final byte[] BEGIN_MARKER = {45, 45, 45, 45, 45, 66, 69, 71, 73, 78, 32};
    private static final byte[] NEWLINE_DASHES = {45, 45, 45, 45, 45, 10};
    private static final byte[] END_MARKER = {45, 45, 45, 45, 45, 69, 78, 68, 32};
    private static final byte[] DASHES = {45, 45, 45, 45, 45};
    /**
     * These 31 fixed marker bytes exclude both copies of the type name, the body and the body's
     * breaks, which are added on top.
     */
    private static final int FOOTER_LENGTH = BEGIN_MARKER.length + NEWLINE_DASHES.length + END_MARKER.length + DASHES.length;
    private static final ThreadLocal BUFFER = new ThreadBuffer();

    // Writes data as base64 between "-----BEGIN type-----" and "-----END type-----" lines, 64 chars per line.
    public static byte[] encodeArmor(String type, byte[] data) {
        byte[] typeBytes = type.getBytes();
        int l1 = typeBytes.length;
        // Body length in whole quads: 5 data bytes give (5 + 2) / 3 * 4 = 8.
        int l0 = (data.length + 2) / 3 * 4;
        int l = FOOTER_LENGTH + typeBytes.length * 2 + l0;
        // Adds one break per started 64-char line of body; empty data adds none.
        byte[] r = new byte[(l0 + 63) / 64 + l];
        r[0] = 45;
        r[1] = 45;
        r[2] = 45;
        r[3] = 45;
        r[4] = 45;
        r[5] = 66;
        r[6] = 69;
        r[7] = 71;
        r[8] = 73;
        r[9] = 78;
        r[10] = 32;
        System.arraycopy(typeBytes, 0, r, 11, l1);
        l = l1 + 11;
        r[l++] = 45;
        r[l++] = 45;
        r[l++] = 45;
        r[l++] = 45;
        r[l++] = 45;
        int end = data.length / 3 * 3;
        // A break is written whenever the position's low 6 bits equal lineNumber, so the first one
        // comes straight after the header dashes.
        int lineNumber = l & 0x3F;
        int junk = 0;
        while (junk < end) {
            if ((l & 0x3F) == lineNumber) {
                r[l++] = 10;
                // The break itself shifts alignment by one, so the target moves with it; 16 quads
                // later the position matches again.
                lineNumber = (lineNumber + 1) & 0x3F;
            }
            int triplet = ((data[junk++] & 0xFF) << 16) + ((data[junk++] & 0xFF) << 8) + (data[junk++] & 0xFF);
            r[l++] = BASE64_ALPHABET[triplet >> 18 & 0x3F];
            r[l++] = BASE64_ALPHABET[triplet >> 12 & 0x3F];
            r[l++] = BASE64_ALPHABET[triplet >> 6 & 0x3F];
            r[l++] = BASE64_ALPHABET[triplet & 0x3F];
        }
        int triplet;
        switch (data.length - junk) {
            case 0:
                break;
            case 1:
                // One leftover byte: its top 6 bits, then its low 2 bits shifted left by 4, then
                // two padding bytes.
                if ((l & 0x3F) == lineNumber) r[l++] = 10;
                triplet = data[junk] & 0xFF;
                r[l++] = BASE64_ALPHABET[triplet >>> 2];
                r[l++] = BASE64_ALPHABET[triplet << 4 & 0x3F];
                r[l++] = 61;
                r[l++] = 61;
                break;
            case 2:
                if ((l & 0x3F) == lineNumber) r[l++] = 10;
                // Two leftover bytes: 16 bits split into 6, 6 and the low 4 shifted left by 2,
                // then one padding byte.
                triplet = ((data[junk] & 0xFF) << 8) + (data[junk + 1] & 0xFF);
                r[l++] = BASE64_ALPHABET[triplet >>> 10];
                r[l++] = BASE64_ALPHABET[triplet >>> 4 & 0x3F];
                r[l++] = BASE64_ALPHABET[triplet << 2 & 0x3F];
                r[l++] = 61;
                break;
            default:
                throw new UtilException();
        }
        // Ends the last body line; with empty data it follows the header dashes directly.
        r[l++] = 10;
        r[l++] = 45;
        r[l++] = 45;
        r[l++] = 45;
        r[l++] = 45;
        r[l++] = 45;
        r[l++] = 69;
        r[l++] = 78;
        r[l++] = 68;
        r[l++] = 32;
        System.arraycopy(typeBytes, 0, r, l, l1);
        l += l1;
        r[l++] = 45;
        r[l++] = 45;
        r[l++] = 45;
        r[l++] = 45;
        r[l++] = 45;
        return r;
    }
}
