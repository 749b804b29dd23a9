/*
 * Static text helpers: UTF-8 conversion with a hand-written fallback, percent-decoding,
 * fixed-decimal and thousands-separated number formatting, byte sizes with k to E units,
 * truncation with an ellipsis, joining and count-plus-word pluralizing. The methods share no
 * mutable state and need no call order. The static tables are built once at class load, and
 * DIGIT_INDEX depends on HEX_DIGITS being initialized first.
 */
package app.text;

public class TextUtils {
    public static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Static initializers run in textual order, so HEX_DIGITS must stay declared above this field,
     * or buildDigitIndex would iterate a null array and throw.
     */
    public static final int[] DIGIT_INDEX = buildDigitIndex();
    private static final char[] SIZE_PREFIXES = "kMGTPE".toCharArray();
    private static final String[] ORDINAL_SUFFIXES = new String[] { "th", "st", "nd", "rd" };
    /**
     * Indexed by how many 10-bit shifts formatByteSize applied; index 0 means the amount is shown
     * in k.
     */
    private static final char[] SIZE_UNITS = new char[] { 'k', 'M', 'G', 'T', 'P', 'E' };

    /**
     * Returns null for null input. The platform encoder is tried first; any Throwable from it
     * drops to the two-pass encoder below.
     */
    public static byte[] toUtf8Bytes(String toConvert) {
        if (toConvert == null) {
            return null;
        }
        try {
            return toConvert.getBytes("UTF-8");
        } catch (Throwable th) {
            // fall through to manual implementation
        }

        // The first pass sizes the array exactly, so the second never needs to grow it: one byte
        // below 0x80, two below 0x800, three otherwise. Each char is encoded on its own, e.g. 'é'
        // (0xE9) gives 0xC3 0xA9 and '€' (0x20AC) gives 0xE2 0x82 0xAC.
        char[] chars = toConvert.toCharArray();
        int sz = 0;
        for (char c : chars) {
            if (c < 0x80) {
                sz++;
            } else if (c < 0x800) {
                sz += 2;
            } else {
                sz += 3;
            }
        }
        byte[] out = new byte[sz];
        int offset = 0;
        for (char c : chars) {
            if (c < 0x80) {
                out[offset++] = (byte) (c);
            } else if (c < 0x800) {
                out[offset++] = (byte) ((c >> 6 & 0x1f) | 0xc0);
                out[offset++] = (byte) ((c & 0x3f) | 0x80);
            } else {
                out[offset++] = (byte) ((c >> 12 & 0x0f) | 0xe0);
                out[offset++] = (byte) ((c >> 6 & 0x3f) | 0x80);
                out[offset++] = (byte) ((c & 0x3f) | 0x80);
            }
        }
        return out;
    }

    /**
     * Returns null for null bytes; offset and length pick the slice to decode. The manual loop
     * runs only if the String constructor throws.
     */
    public static String fromUtf8Bytes(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, offset, length, "UTF-8");
        } catch (Throwable th) {
            // fall through
        }

        // Counts one output char per byte that is not a continuation byte, since a lead byte is
        // the only byte of a character outside the 10xxxxxx pattern.
        int sz = 0;
        for (int i = offset; i < (length + offset); i++) {
            if ((bytes[i] & 0xc0) == 0x80) { // Continuation char (10xxxxxx)
                continue;
            }
            sz++;
        }
        char[] out = new char[sz];
        int i = offset,
          oi = 0;
        while (i < (length + offset)) {
            byte b = bytes[i++];
            if ((b & 0x80) == 0) { // Single-byte char (0xxxxxxx)
                out[oi++] = (char) b;
            } else if ((b & 0xe0) == 0xc0) { // 2-byte char (110zzzzz)
                char c = 0;
                c |= (b & 0x1f) << 6;
                // A sequence cut off by the end of the slice keeps only the bits read so far
                // instead of reading past length.
                if (i < (length + offset)) {
                    b = bytes[i++];
                    c |= b & 0x3f;
                }
                out[oi++] = (char) c;
            } else if ((b & 0xf0) == 0xe0) { // 3-byte char (1110yyyy)
                char c = 0;
                c |= (b & 0x1f) << 12;
                if (i < (length + offset)) {
                    b = bytes[i++];
                    c |= (b & 0x3f) << 6;
                    if (i < (length + offset)) {
                        b = bytes[i++];
                        c |= b & 0x3f;
                    }
                }
                out[oi++] = c;
            } else if ((b & 0xc0) == 0x80) { // Continuation char (10xxxxxx)
                continue;
            } else {
                out[oi++] = (char) (b & 0xff);
            }
        }
        return new String(out);
    }

    /**
     * Strings shorter than three chars are returned as is, since no full %XY escape fits. Each
     * valid escape becomes one char equal to its byte value; a '%' without two hex digits after it
     * is kept literally and the chars after it are read normally. E.g. "a%41b" gives "aAb" and
     * "%zz" stays "%zz".
     */
    public static String urlDecode(String url) {
        if ((url == null) || (url.length() < 3)) {
            return url;
        }
        // Scanning stops two chars before the end so charAt(index + 1) stays in bounds; a '%' in
        // the last two places is left to the tail copy.
        int len = url.length() - 2,
            numEscapes = 0,
            index = 0;
        while (index < len) {
            if (url.charAt(index++) == 0x25) {
                char ch = url.charAt(index);
                if (((ch >= 0x30) && (ch <= 0x39)) || ((ch >= 0x41) && (ch <= 0x46)) || ((ch >= 0x61) && (ch <= 0x66))) {
                    ch = url.charAt(index + 1);
                    if (((ch >= 0x30) && (ch <= 0x39)) || ((ch >= 0x41) && (ch <= 0x46)) || ((ch >= 0x61) && (ch <= 0x66))) {
                        index += 2;
                    }
                } }
            // This counter rises once per iteration, not only for escapes, and each iteration of
            // the second loop emits exactly one char, so the array size is iterations plus the
            // chars left after index. For "a%41b", 2 iterations end at index 4, giving size 5 - 4
            // + 2 = 3.
            numEscapes++;
        }
        char[] characters = new char[url.length() - index + numEscapes];
        int position = 0;
        index = 0;
        // The second pass steps exactly like the counting pass, so position ends equal to the
        // array length, as the assert checks.
        while (index < len) {
            char ch = url.charAt(index++);
            if (ch == 0x25) {
                char ch1 = url.charAt(index);
                if (((ch1 >= 0x30) && (ch1 <= 0x39)) || ((ch1 >= 0x41) && (ch1 <= 0x46)) || ((ch1 >= 0x61) && (ch1 <= 0x66))) {
                    char ch2 = url.charAt(index + 1);
                    if (((ch2 >= 0x30) && (ch2 <= 0x39)) || ((ch2 >= 0x41) && (ch2 <= 0x46)) || ((ch2 >= 0x61) && (ch2 <= 0x66))) {
                        // Hex digit value: letters carry the 0x40 bit, which adds 9 to their low nibble
                        int value = (((((ch1 >> 6) << 3) + ((ch1 & 0x0f) + (ch1 >> 6))) << 4) + (((ch2 >> 6) << 3) + ((ch2 & 0x0f) + (ch2 >> 6))));
                        characters[position++] = (char) value;
                        index += 2;
                    } else {
                        characters[position++] = 0x25;
                    }
                } else {
                    characters[position++] = 0x25;
                }
            } else {
                characters[position++] = ch;
            } }
        // Copies the unscanned tail, at most two chars, unchanged.
        while (index < url.length()) {
            characters[position++] = url.charAt(index++);
        }
        assert position == characters.length;

        return new String(characters);
    }

    /**
     * Same as formatDecimalSigned without a forced '+'.
     */
    public static String formatDecimal(double value, int decimals) {
        return formatDecimalSigned(value, decimals, false);
    }

    /**
     * Negative values are formatted from their magnitude behind a '-' with the flag dropped, so
     * '+' can appear only on zero and positive values; -0.0 is not below zero and takes the
     * positive path. With decimals of zero or less, the value is rounded to a whole number.
     */
    public static String formatDecimalSigned(double value, int decimals, boolean alwaysShowSign) {
        if (value < 0) {
            return "-" + formatDecimalSigned(-value, decimals, false);
        } else {
            StringBuilder builder = new StringBuilder();
            if (alwaysShowSign) {
                builder.append('+');
            }
            if (decimals > 0) {
                // Rounds to the requested decimals, then puts a 2 in the next digit before
                // dividing back, so the floor steps below do not fall short when the double lands
                // just under a digit. E.g. 2.5 with one decimal: round(25) = 25, (250 + 2) / 100 =
                // 2.52, giving "2.", then floor(5.2) = 5, so "2.5".
                value = (Math.round(Math.pow(10, decimals) * value) * 10L + 2L) / Math.pow(10, decimals + 1);
                builder.append((int)Math.floor(value));
                builder.append(".");
                // Each step multiplies the fraction by 10 and emits its integer part as a digit
                // char ('0' is 48), e.g. 0.1 with two decimals gives 0.102, then '1' and '0', so
                // "0.10".
                for (int i = 1; i <= decimals; i++) {
                    value = 10 * (value - Math.floor(value));
                    builder.append((char)(Math.floor(value) + 48.0));
                }
                return builder.toString();
            }
            return builder.append((int)Math.round(value)).toString();
        }
    }

    /**
     * Null is treated as the text "null". Text longer than counts is cut to exactly counts chars:
     * below 4 it is a plain cut, otherwise counts - 3 chars plus "...", e.g. ("abcdefgh", 6) gives
     * "abc...". A negative counts makes substring throw.
     */
    public static String ellipsize(String text, int counts) {
        String result;
        if (text == null) {
            result = ellipsize("null", counts);
        } else {
            if (text.length() > counts) {
                if (counts < 4) {
                    result = text.substring(0, counts);
                } else {
                    result = (text.substring(0, (counts - 3)) + "...");
                }
            } else {
                result = text;
            }
        }
        return result;
    }

    /**
     * A null array gives "null" and an empty one gives "". The delimiter goes only between
     * elements, and StringBuilder.append turns null elements and a null delimiter into "null".
     */
    public static String join(Object[] arr, String delimiter) {
        String result;
        if (arr == null) {
            result = "null";
        } else {
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (Object obj : arr) {
                if (first) {
                    first = false;
                } else {
                    builder.append(delimiter);
                }
                builder.append(obj);
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * No space is added between number and word, so the words carry their own, e.g. (2, " file", "
     * files") gives "2 files"; 0 also takes the plural.
     */
    public static String pluralize(int count, String singular, String plural) {
        return String.valueOf(count) + (count == 1 ? singular : plural);
    }

    /**
     * Size 103 makes 'f' (102) the highest index. Both cases of each hex letter map to its value;
     * every other slot stays 0, so a lookup cannot tell '0' from a non-hex char, and chars above
     * 'f' are out of bounds.
     */
    private static int[] buildDigitIndex() {
        int[] digitIndex = new int[103];
        int value = 0;
        for (char digit : HEX_DIGITS) {
            digitIndex[Character.toUpperCase(digit)] = value;
            digitIndex[Character.toLowerCase(digit)] = value;
            value++;
        }

        return digitIndex;
    }

    /**
     * Sizes below 1024, negatives included, come back as a bare number with no unit. Otherwise
     * size is shifted down 10 bits at a time until below 1048576, so it ends in [1024, 1048576)
     * with index counting the shifts. value is then the amount in the unit times 1000, three fixed
     * decimals. Output keeps two decimals under 10 units, one under 100 and none from 100 up, each
     * rounded half up.
     */
    public static String formatByteSize(long size) {
        if (size < 1024) {
            return String.valueOf(size);
        } else {
            int index = 0;
            while (size >= 1048576) {
                size = (size >>> 10);
                index++;
            }
            // E.g. 1536: no shifts, value = 1536000 >>> 10 = 1500, plus 5 gives 1505, so "1.50k";
            // 1048576 shifts once to 1024, value 1000, so "1.00M".
            long value = size * 1000 >>> 10;
            if (value >= 100000) {
                return String.valueOf((value + 500) / 1000) + SIZE_UNITS[index];
            } else {
                if (value >= 10000) {
                    value += 50;
                    return (String.valueOf(value / 1000) + "." + ((value / 100) % 10) + SIZE_UNITS[index]);
                } else {
                    value += 5;
                    return (String.valueOf(value / 1000) + "." + ((value / 100) % 10) + ((value / 10) % 10) + SIZE_UNITS[index]);
                }
            }
        }
    }

    /**
     * Groups digits in threes from the right with separator; magnitudes below 1000 get none. The
     * branches choose the array length from the digit count, since a separator falls before every
     * third digit from the right, e.g. 1234567 with ',' gives "1,234,567".
     */
    public static String formatWithSeparator(int value, char separator) {
        if (value >= 0) {
            if (value < 1000) {
                return String.valueOf(value);
            } else {
                char[] chars;
                if (value >= 1000000000) {
                    chars = new char[] {
                        (char)('0' + (value / 1000000000 % 10)),
                        separator,
                        (char)('0' + (value / 100000000 % 10)),
                        (char)('0' + (value / 10000000 % 10)),
                        (char)('0' + (value / 1000000 % 10)),
                        separator,
                        (char)('0' + (value / 100000 % 10)),
                        (char)('0' + (value / 10000 % 10)),
                        (char)('0' + (value / 1000 % 10)),
                        separator,
                        (char)('0' + (value / 100 % 10)),
                        (char)('0' + (value / 10 % 10)),
                        (char)('0' + (value % 10))
                    };
                } else if (value >= 1000000) {
                    if (value >= 100000000) {
                        chars = new char[] {
                            (char)('0' + (value / 100000000 % 10)),
                            (char)('0' + (value / 10000000 % 10)),
                            (char)('0' + (value / 1000000 % 10)),
                            separator,
                            (char)('0' + (value / 100000 % 10)),
                            (char)('0' + (value / 10000 % 10)),
                            (char)('0' + (value / 1000 % 10)),
                            separator,
                            (char)('0' + (value / 100 % 10)),
                            (char)('0' + (value / 10 % 10)),
                            (char)('0' + (value % 10))
                        };
                    } else if (value >= 10000000) {
                        chars = new char[] {
                            (char)('0' + (value / 10000000 % 10)),
                            (char)('0' + (value / 1000000 % 10)),
                            separator,
                            (char)('0' + (value / 100000 % 10)),
                            (char)('0' + (value / 10000 % 10)),
                            (char)('0' + (value / 1000 % 10)),
                            separator,
                            (char)('0' + (value / 100 % 10)),
                            (char)('0' + (value / 10 % 10)),
                            (char)('0' + (value % 10))
                        };
                    } else {
                        chars = new char[] {
                            (char)('0' + (value / 1000000 % 10)),
                            separator,
                            (char)('0' + (value / 100000 % 10)),
                            (char)('0' + (value / 10000 % 10)),
                            (char)('0' + (value / 1000 % 10)),
                            separator,
                            (char)('0' + (value / 100 % 10)),
                            (char)('0' + (value / 10 % 10)),
                            (char)('0' + (value % 10))
                        };
                    }
                } else if (value >= 100000) {
                    chars = new char[] {
                        (char)('0' + (value / 100000 % 10)),
                        (char)('0' + (value / 10000 % 10)),
                        (char)('0' + (value / 1000 % 10)),
                        separator,
                        (char)('0' + (value / 100 % 10)),
                        (char)('0' + (value / 10 % 10)),
                        (char)('0' + (value % 10))
                    };
                } else if (value >= 10000) {
                    chars = new char[] {
                        (char)('0' + (value / 10000 % 10)),
                        (char)('0' + (value / 1000 % 10)),
                        separator,
                        (char)('0' + (value / 100 % 10)),
                        (char)('0' + (value / 10 % 10)),
                        (char)('0' + (value % 10))
                    };
                } else {
                    chars = new char[] {
                        (char)('0' + (value / 1000 % 10)),
                        separator,
                        (char)('0' + (value / 100 % 10)),
                        (char)('0' + (value / 10 % 10)),
                        (char)('0' + (value % 10))
                    };
                }
                return new String(chars);
            }
        } else {
            // The negative branch lays out the magnitude's digits the same way behind a leading
            // '-'.
            value = -value;
            if (value < 1000) {
                return "-" + value;
            } else {
                char[] chars;
                if (value >= 1000000000) {
                    chars = new char[] {
                        '-',
                        (char)('0' + (value / 1000000000 % 10)),
                        separator,
                        (char)('0' + (value / 100000000 % 10)),
                        (char)('0' + (value / 10000000 % 10)),
                        (char)('0' + (value / 1000000 % 10)),
                        separator,
                        (char)('0' + (value / 100000 % 10)),
                        (char)('0' + (value / 10000 % 10)),
                        (char)('0' + (value / 1000 % 10)),
                        separator,
                        (char)('0' + (value / 100 % 10)),
                        (char)('0' + (value / 10 % 10)),
                        (char)('0' + (value % 10))
                    };
                } else if (value >= 1000000) {
                    if (value >= 100000000) {
                        chars = new char[] {
                            '-',
                            (char)('0' + (value / 100000000 % 10)),
                            (char)('0' + (value / 10000000 % 10)),
                            (char)('0' + (value / 1000000 % 10)),
                            separator,
                            (char)('0' + (value / 100000 % 10)),
                            (char)('0' + (value / 10000 % 10)),
                            (char)('0' + (value / 1000 % 10)),
                            separator,
                            (char) ('0' + (value / 100 % 10)),
                            (char) ('0' + (value / 10 % 10)),
                            (char) ('0' + (value % 10))
                        };
                    } else if (value >= 10000000) {
                        chars = new char[] {
                            '-',
                            (char) ('0' + (value / 10000000 % 10)),
                            (char) ('0' + (value / 1000000 % 10)),
                            separator,
                            (char) ('0' + (value / 100000 % 10)),
                            (char) ('0' + (value / 10000 % 10)),
                            (char) ('0' + (value / 1000 % 10)),
                            separator,
                            (char) ('0' + (value / 100 % 10)),
                            (char) ('0' + (value / 10 % 10)),
                            (char) ('0' + (value % 10))
                        };
                    } else {
                        chars = new char[] {
                            '-',
                            (char) ('0' + (value / 1000000 % 10)),
                            separator,
                            (char) ('0' + (value / 100000 % 10)),
                            (char) ('0' + (value / 10000 % 10)),
                            (char) ('0' + (value / 1000 % 10)),
                            separator,
                            (char) ('0' + (value / 100 % 10)),
                            (char) ('0' + (value / 10 % 10)),
                            (char) ('0' + (value % 10))
                        };
                    }
                } else if (value >= 100000) {
                    chars = new char[] {
                        '-',
                        (char) ('0' + (value / 100000 % 10)),
                        (char) ('0' + (value / 10000 % 10)),
                        (char) ('0' + (value / 1000 % 10)),
                        separator,
                        (char) ('0' + (value / 100 % 10)),
                        (char) ('0' + (value / 10 % 10)),
                        (char) ('0' + (value % 10))
                    };
                } else if (value >= 10000) {
                    chars = new char[] {
                        '-',
                        (char) ('0' + (value / 10000 % 10)),
                        (char) ('0' + (value / 1000 % 10)),
                        separator,
                        (char) ('0' + (value / 100 % 10)),
                        (char) ('0' + (value / 10 % 10)),
                        (char) ('0' + (value % 10))
                    };
                } else {
                    chars = new char[] {
                        '-',
                        (char) ('0' + (value / 1000 % 10)),
                        separator,
                        (char) ('0' + (value / 100 % 10)),
                        (char) ('0' + (value / 10 % 10)),
                        (char) ('0' + (value % 10))
                    };
                }
                return new String(chars);
            }
        }
    }
}
