/*
 * Escapes a byte range in two passes. A backward pass sizes the output, seeing each byte together
 * with the byte after it. A forward pass then writes into an array of exactly that size. When the
 * size equals the input length, no byte needs escaping and the input range itself is returned
 * without a copy.
 */
package escape;

import app.buffer.slice.ByteSlice;
import app.util.Errors;

/**
 * C-style byte escaper
 * <p>
 * Quotes and backslashes get a leading backslash, control bytes become short escapes
 * ("\b\t\n\v\f\r", "\0".."\7") or octal escapes, and bytes from 0x7F up become
 * three-digit octal escapes. A control byte followed by a digit is written so that
 * the digit cannot be read as part of the escape.
 */
public class StringEscaper
{
    
    private static final byte[] hexDigitBytes = new byte[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Indexed directly by a control byte from 0x00 to 0x0D: entries 0 to 7 give the one-digit
     * escapes and entries 8 to 13 give the letter escapes.
     */
    private static final byte[] escapeCodeBytes = new byte[] { '0', '1', '2', '3', '4', '5', '6', '7', 'b', 't', 'n', 'v', 'f', 'r' };
    private static final char[] hexDigitChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static final char[] escapeCodeChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', 'b', 't', 'n', 'v', 'f', 'r' };
    
    public static ByteSlice escape(byte[] data, int pos, int len) {
        int lo = pos;
        int hi = pos + len;
        // An empty range returns at once; without this check, last would fall before lo.
        if (len == 0) {
            return new ByteSlice(data, lo, len);
        }
        final int last = hi - 1;
        
        // size of the escaped output, counted from the end so the following byte is known
        int b = (int) data[last] & 0xFF;
        // The last byte has no follower, so only the plain rules apply. 0x7F and up adds 3. A
        // control byte adds 1 for a two-character escape (0x00 to 0x0D except 0x0B), or otherwise
        // 2 for a backslash and two octal digits. A quote or backslash adds 1.
        int cnt = b >= 0x7F ? len + 3 : (b < 0x20 ? ((b < 0x0E && b != 0x0B) ? 1 : 2) + len : ((b == 0x22 || b == 0x5C) ? len + 1 : len));
        for (pos = last - 1; pos >= lo; pos--) {
            b = (int) data[pos] & 0xFF;
            // A control byte before an ASCII digit keeps its letter escape if it has one, which
            // adds 1. Otherwise it adds 3 for a four-character form, so 0x01 then '5' becomes \001
            // then 5 and not \15.
            cnt = b >= 0x7F ? cnt + 3 : (b < 0x20 ? ((data[pos + 1] >= 0x30 && data[pos + 1] <= 0x39)
                    ? (((b >= 0x08 && b <= 0x0D) && b != 0x0B) ? 1 : 3) + cnt
                    : ((b < 0x0E && b != 0x0B) ? 1 : 2) + cnt) : ((b == 0x22 || b == 0x5C) ? cnt + 1 : cnt));
        }
        pos = lo;
        
        byte[] proc;
        
        // Equal counts mean no byte grew, so the code skips to returning the input range.
        if (cnt != len) {
            proc = new byte[cnt];
            cnt = 0;
            
            int a;
            while (pos < last) {
                a = (int) data[pos] & 0xFF;
                if (a >= 0x7F) {
                    proc[cnt++] = '\\';
                    // Three octal digits taken from bits 8-6, 5-3 and 2-0: 0xFF gives \377 and
                    // 0x80 gives \200.
                    proc[cnt++] = hexDigitBytes[a >> 6 & 7];
                    proc[cnt++] = hexDigitBytes[a >> 3 & 7];
                    proc[cnt++] = hexDigitBytes[a & 7];
                } else if (a < 0x20) {
                    if (data[pos + 1] >= 0x30 && data[pos + 1] <= 0x39) {
                        if ((a >= 0x08 && a <= 0x0D) && a != 0x0B) {
                            proc[cnt++] = '\\';
                            proc[cnt++] = escapeCodeBytes[a];
                        } else {
                            proc[cnt++] = '\\';
                            // The extra leading 0 fills all three octal digit places, so the
                            // following digit cannot extend the escape.
                            proc[cnt++] = '0';
                            proc[cnt++] = hexDigitBytes[a >> 3 & 7];
                            proc[cnt++] = hexDigitBytes[a & 7];
                        }
                    } else if (a < 0x0E && a != 0x0B) {
                        proc[cnt++] = '\\';
                        proc[cnt++] = escapeCodeBytes[a];
                    } else {
                        proc[cnt++] = '\\';
                        proc[cnt++] = hexDigitBytes[a >> 3 & 7];
                        proc[cnt++] = hexDigitBytes[a & 7];
                    }
                } else if (a == 0x22 || a == 0x5C) {
                    proc[cnt++] = '\\';
                    proc[cnt++] = (byte) a;
                } else {
                    proc[cnt++] = (byte) a;
                }
                pos++;
            }
            // The last byte is written outside the loop because it has no following byte to test.
            a = (int) data[pos] & 0xFF;
            if (a >= 0x7F) {
                proc[cnt++] = '\\';
                proc[cnt++] = hexDigitBytes[a >> 6 & 7];
                proc[cnt++] = hexDigitBytes[a >> 3 & 7];
                proc[cnt++] = hexDigitBytes[a & 7];
            } else if (a < 0x20) {
                if (a < 0x0E && a != 0x0B) {
                    proc[cnt++] = '\\';
                    proc[cnt++] = escapeCodeBytes[a];
                } else {
                    proc[cnt++] = '\\';
                    proc[cnt++] = hexDigitBytes[a >> 3 & 7];
                    proc[cnt++] = hexDigitBytes[a & 7];
                }
            } else if (a == 0x22 || a == 0x5C) {
                proc[cnt++] = '\\';
                proc[cnt++] = (byte) a;
            } else {
                proc[cnt++] = (byte) a;
            }
            
            // Fails if the writing pass did not fill exactly the counted size.
            if (cnt != proc.length) {
                System.err.println(cnt + " != " + len);
                Errors.fail();
            }
            
            return new ByteSlice(proc);
        }
        
        return new ByteSlice(data, lo, len);
    }
    
}
