/*
 * Sorts host text into an IPv4 address, an IPv6 address or a host name in one hand-written scan.
 * parse strips a surrounding pair of brackets, then reads the text backwards from its last
 * character. A dotted-quad tail is packed into an int, and hex groups are gathered right to left
 * into an eight-slot short array; a "::" switches to reading the left-hand groups forwards from
 * the start. Any character or length that breaks these forms makes parse fall back to a
 * HostnameAddress holding the whole original text. Subclasses supply the conversion to
 * java.net.InetAddress.
 */
package net.prinemex;

import java.net.InetAddress;

public
abstract
class IpAddress extends AddressFormatter
{
    /**
     * Returns null for null or empty text and an Address for a dotted quad. Eight colon-separated
     * groups give an Ipv6Address, with at most one "::" and an optional dotted-quad tail; anything
     * else gives a HostnameAddress. The locals last, end, group, index, shift and num carry state
     * from the tail block into the main backward loop, and Java's definite-assignment rule makes
     * each path out of the tail block set index, shift and num.
     */
    public static
    IpAddress parse(String host)
    {
        // Checked before chars[0] is read, since an empty array would throw there.
        if (host == null || host.length() == 0) {
            return null;
        }

        char[] chars = host.toCharArray();

        //
        //
        //  ipv6 [4fce:618A:3de5:4433:81e1:4364:3f4A:c5e4]
        //      or
        //  ipv6 [0000:0000:0000:0000:0000:0000:0000:0001]
        //
        //
        int last = 0;
        // last and end are inclusive bounds of the part still to be read. The scans move end down
        // and, after "::", move last up.
        int end = chars.length - 1;

        // Brackets are dropped only as a pair. A lone '[' or ']' stays in range and later fails as
        // a non-hex character, which gives a host name.
        if (chars[0] == '['  && chars[end] == ']')
        {
            last = 1;
            end--;
        }

        // Stays null until a separator shows the text has colon groups. Slots run left to right, 0
        // to 7, so the rightmost group is slot 7.
        short[] group = null;
        int shift;   // bit position of the next hex digit inside the current group
        int index;   // slot of the current group, groups are filled from the right
        int num;     // value of the current group

        //
        //
        //  the tail is read backwards and may be a dotted ipv4 part:
        //
        //  ipv4 192.168.1.1
        //      or
        //  ipv4-mapped ipv6 by IPv6 address, ex. ::ffff:192.168.1.1
        //
        //
        tail:
        {
            if (end - last >= 6)
            {
                int pos = end - 1;
                // ch is the last character. The three branches below take it as a decimal digit, a
                // hex letter or a colon; anything else makes the text a host name.
                int ch = chars[end];

                if (ch >= '0' && ch <= '9')
                {
                    int value = ch - '0';
                    // value starts the last octet. end jumps two places left on the guess that a
                    // second digit follows, and cursor will mark the right end of the next octet.
                    end = pos - 1;
                    int digit = chars[pos];
                    int cursor;

                    // With two trailing digits, the third character from the right decides between
                    // a decimal octet and a hex group.
                    if (digit >= '0' && digit <= '9')
                    {
                        value += (digit - '0') * 10;
                        cursor = end - 1;

                        // the decimal digits read so far are taken as hex nibbles when the group is not ipv4
                        switch (chars[end])
                        {
                            // A dot here closes a two-digit octet, and cursor already points left
                            // of the dot.
                            case '.':
                                break;

                            case '0':
                                if (chars[cursor] != '.') {
                                    num = value / 10 % 10 << 4 | value % 10;
                                    shift = 12;
                                    end = cursor;
                                    index = 7;
                                    break tail;
                                }
                                cursor--;
                                break;

                            // A '1' with a dot to its left adds 100 to the octet. Otherwise it
                            // sets nibble 0x100 of a hex group.
                            case '1':
                                if (chars[cursor] != '.') {
                                    num = value / 10 % 10 << 4 | 0x100 | value % 10;
                                    shift = 12;
                                    end = cursor;
                                    index = 7;
                                    break tail;
                                }
                                value += 100;
                                cursor--;
                                break;

                            case '2':
                                if (value < 56 && chars[cursor] == '.') {
                                    value += 200;
                                    cursor--;
                                    break;
                                }
                                num = value % 10 | value / 10 << 4 | 0x200;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            // Digits 3 to 9 and letters cannot lead a three-digit octet, so the
                            // group is hex. For text ending in "1399", value is 99 and num becomes
                            // 9 | 9<<4 | 0x300 = 0x399; the main loop then adds the '1' at bit 12.
                            case '3':
                                num = value % 10 | value / 10 << 4 | 0x300;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            case '4':
                                num = value % 10 | value / 10 << 4 | 0x400;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            case '5':
                                num = value % 10 | value / 10 << 4 | 0x500;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            case '6':
                                num = value % 10 | value / 10 << 4 | 0x600;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            case '7':
                                num = value % 10 | value / 10 << 4 | 0x700;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            case '8':
                                num = value % 10 | value / 10 << 4 | 0x800;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            case '9':
                                num = value % 10 | value / 10 << 4 | 0x900;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            // Two digits right after a colon form a whole group, so "...:42"
                            // stores 0x42 in slot 7. end skips the colon, so the next group starts
                            // at slot 6.
                            case ':':
                                group = new short[8];
                                group[7] = (short) (value % 10 | value / 10 << 4);
                                num = 0;
                                end = cursor;
                                index = 6;
                                shift = 0;
                                break tail;

                            case 'A':
                            case 'a':
                                num = value % 10 | value / 10 << 4 | 0xA00;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            case 'B':
                            case 'b':
                                num = value % 10 | value / 10 << 4 | 0xB00;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            case 'C':
                            case 'c':
                                num = value % 10 | value / 10 << 4 | 0xC00;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            case 'D':
                            case 'd':
                                num = value % 10 | value / 10 << 4 | 0xD00;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            case 'E':
                            case 'e':
                                num = value % 10 | value / 10 << 4 | 0xE00;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            case 'F':
                            case 'f':
                                num = value % 10 | value / 10 << 4 | 0xF00;
                                shift = 12;
                                end = cursor;
                                index = 7;
                                break tail;

                            // Any other character rules out both numeric forms.
                            default:
                                return new HostnameAddress(host);
                        }
                    }
                    else
                    {
                        // The second-to-last character is not a digit, so it may be a hex letter,
                        // a colon or the dot of a one-digit octet.
                        if (digit != '.')
                        {
                            if (digit >= 'A' && digit <= 'F' ||
                                digit >= 'a' && digit <= 'f')
                            {
                                // (digit & 0x7) + 9 maps A-F and a-f to 10-15, since both cases
                                // share the low three bits. For "...c5", num becomes 12<<4 | 5 =
                                // 0xC5 and the next digit goes to bit 8.
                                num = ((digit & 0x7) + 9) << 4 | value;
                                index = 7;
                                shift = 8;
                                break tail;
                            }
                            // One digit after a colon is a full group of that value in slot 7, and
                            // end already points left of the colon.
                            if (digit == ':')
                            {
                                group = new short[8];
                                group[7] = (short) value;
                                index = 6;
                                num = 0;
                                shift = 0;
                                break tail;
                            }
                            return new HostnameAddress(host);
                        }
                        // A dot closes a one-digit octet. end already sits left of the dot, so
                        // cursor starts there.
                        cursor = end;
                    }

                    // The third octet, a dot, the second octet, a dot and the first octet must
                    // still fit, which takes at least five characters from last to cursor.
                    if (cursor - last < 4) {
                        return new HostnameAddress(host);
                    }

                    int c = chars[cursor--];

                    if (c < '0' || c > '9') {
                        return new HostnameAddress(host);
                    }

                    // The third octet builds up in bits 8 to 15, above the last octet in bits 0 to
                    // 7.
                    int ipv4 = value + ((c - '0') << 8);
                    c = chars[cursor--];

                    if (c >= '0' && c <= '9')
                    {
                        ipv4 += (c - '0') * (10 << 8);
                        c = chars[cursor--];

                        if (c >= '0' && c <= '2')
                        {
                            ipv4 += (c - '0') * (100 << 8);

                            if (ipv4 >= 1 << 16 || chars[cursor] != '.') {
                                return new HostnameAddress(host);
                            }
                            cursor--;
                        }
                        else if (c != '.') {
                            return new HostnameAddress(host);
                        }
                    }
                    else if (c != '.') {
                        return new HostnameAddress(host);
                    }

                    // At least "d.d" must remain for the first two octets.
                    if (cursor - last < 2) {
                        return new HostnameAddress(host);
                    }

                    c = chars[cursor--];

                    if (c < '0' || c > '9') {
                        return new HostnameAddress(host);
                    }

                    // The second octet goes into bits 16 to 23 and is read the same way as the
                    // third.
                    ipv4 += (c - '0') << 16;
                    c = chars[cursor--];

                    if (c >= '0' && c <= '9')
                    {
                        ipv4 += (c - '0') * (10 << 16);
                        c = chars[cursor--];

                        if (c >= '0' && c <= '2')
                        {
                            ipv4 += (c - '0') * (100 << 16);

                            // The overflow limit here is bit 24. cursor is compared with last
                            // before chars[cursor] is read, because three digits may have used up
                            // the text.
                            if (ipv4 >= 1 << 24 || cursor < last || chars[cursor] != '.') {
                                return new HostnameAddress(host);
                            }
                            cursor--;
                        }
                        else if (c != '.') {
                            return new HostnameAddress(host);
                        }
                    }
                    else if (c != '.') {
                        return new HostnameAddress(host);
                    }

                    // The first octet needs at least one more character.
                    if (cursor < last) {
                        return new HostnameAddress(host);
                    }

                    c = chars[cursor--];

                    if (c < '0' || c > '9') {
                        return new HostnameAddress(host);
                    }

                    // The first octet fills bits 24 to 31, so an octet above 127 makes ipv4
                    // negative as a Java int.
                    ipv4 += (c - '0') << 24;

                    // A one-digit first octet at the start of the text completes a plain IPv4
                    // address.
                    if (cursor < last) {
                        return new Address(ipv4);
                    }

                    c = chars[cursor--];

                    if (c >= '0' && c <= '9')
                    {
                        ipv4 += (c - '0') * (10 << 24);

                        if (cursor < last) {
                            return new Address(ipv4);
                        }

                        // end is placed left of a possible hundreds digit, for the checks made
                        // after the switch.
                        end = cursor - 1;

                        switch (chars[cursor])
                        {
                        case '0':
                            break;

                        case '1':
                            ipv4 += 100 << 24;
                            break;

                        // The first octet may be at most 255, so the two digits already read must
                        // be under 56, compared at bit 24.
                        case '2':
                            if (ipv4 >= 56 << 24) {
                                return new HostnameAddress(host);
                            }

                            ipv4 += 200 << 24;

                            if (end < last) {
                                return new Address(ipv4);
                            }

                            // A colon before a full dotted quad makes the quad the low 32 bits of
                            // an IPv6 address, split over slots 6 and 7. The main loop then reads
                            // the groups further left, starting at slot 5.
                            if (chars[end] == ':') {
                                group = new short[8];
                                group[7] = (short) ipv4;
                                group[6] = (short) (ipv4 >> 16);
                                end--;
                                index = 5;
                                num = 0;
                                shift = 0;
                                break tail;
                            }

                            return new HostnameAddress(host);

                        // This is a two-digit first octet right after a colon, and end already
                        // points left of that colon.
                        case ':':
                            group = new short[8];
                            group[7] = (short) ipv4;
                            group[6] = (short) (ipv4 >> 16);
                            index = 5;
                            num = 0;
                            shift = 0;
                            break tail;

                        default:
                            return new HostnameAddress(host);
                        }

                        // These are the same endings as in the '2' case: the start of the text
                        // gives an Address, and a colon gives the mapped form.
                        if (end < last) {
                            return new Address(ipv4);
                        }

                        if (chars[end] != ':') {
                            return new HostnameAddress(host);
                        }

                        group = new short[8];
                        group[7] = (short) ipv4;
                        group[6] = (short) (ipv4 >> 16);
                        end--;
                        index = 5;
                        num = 0;
                        shift = 0;
                    }
                    else
                    {
                        // After a one-digit first octet, only a colon is accepted as the left
                        // neighbour, and cursor has already stepped past it.
                        if (c != ':') {
                            return new HostnameAddress(host);
                        }

                        group = new short[8];
                        group[7] = (short) ipv4;
                        group[6] = (short) (ipv4 >> 16);
                        num = 0;
                        end = cursor;
                        index = 5;
                        shift = 0;
                    }
                }
                else if (ch >= 'A' && ch <= 'F' ||
                         ch >= 'a' && ch <= 'f')
                {
                    // A trailing hex letter opens the last group; 'E' & 7 is 5, and adding 9 gives
                    // 14.
                    num = (ch & 0x7) + 9;
                    shift = 4;
                    end = pos;
                    index = 7;
                }
                else
                {
                    if (ch != ':') {
                        return new HostnameAddress(host);
                    }

                    // Text ending in a colon gets a zero last group, so a colon just before it is
                    // then taken as "::".
                    group = new short[8];
                    group[7] = 0;
                    num = 0;
                    end = pos;
                    index = 6;
                    shift = 0;
                }
            }
            else
            {
                // Text shorter than seven characters starts the backward hex scan with nothing
                // read and slot 7 next.
                index = 7;
                num = 0;
                shift = 0;
            }
        }


        //
        //
        //  ipv6 4fce:618A:3de5:4433:81e1:4364:3f4A:c5e4
        //      or
        //  ipv6 0000:0000:0000:0000:0000:0000:0000:0001
        //
        //
        while (end >= last)
        {
            // In the main backward scan, each hex digit adds its value at bit position shift, so
            // digits land from the low nibble upwards. A single colon stores num in slot index and
            // moves one slot left.
            int prev = end - 1;

            switch (chars[end])
            {
            case '0':
                // shift reaches 16 after four digits, so a fifth digit in one group makes the text
                // a host name. Every digit case repeats this check.
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                shift += 4;
                end = prev;
                continue;

            case '1':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                // For a group "1a2b" read backwards, b, 2, a and 1 add 0xb, 0x20, 0xa00 and
                // 0x1000, which sum to 0x1a2b.
                num += 1 << shift;
                shift += 4;
                end = prev;
                continue;

            case '2':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 2 << shift;
                shift += 4;
                end = prev;
                continue;

            case '3':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 3 << shift;
                shift += 4;
                end = prev;
                continue;

            case '4':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 4 << shift;
                shift += 4;
                end = prev;
                continue;

            case '5':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 5 << shift;
                shift += 4;
                end = prev;
                continue;

            case '6':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 6 << shift;
                shift += 4;
                end = prev;
                continue;

            case '7':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 7 << shift;
                shift += 4;
                end = prev;
                continue;

            case '8':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 8 << shift;
                shift += 4;
                end = prev;
                continue;

            case '9':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 9 << shift;
                shift += 4;
                end = prev;
                continue;

            case ':':
                // A colon met with an empty current group, once at least one slot is taken, means
                // two adjacent colons. Everything left of them is then the part before "::".
                if (index < 7 && shift == 0)
                {
                    // "::" found, the groups left of it are read forwards from the start
                    int limit = index - 1;
                    // Left groups go into slots 0, 1 and onward up to count. limit is index - 1,
                    // so at least slot index stays zero and "::" stands for one or more zero
                    // groups.
                    int count = 0;

                    // The forward scan shifts num left by four for each digit, because here digits
                    // arrive most significant first.
                    while (last <= prev)
                    {
                        int next = last + 1;

                        switch (chars[last])
                        {
                        case '0':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num <<= 4;
                            shift += 4;
                            last = next;
                            continue;

                        case '1':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 1;
                            shift += 4;
                            last = next;
                            continue;

                        case '2':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 2;
                            shift += 4;
                            last = next;
                            continue;

                        case '3':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 3;
                            shift += 4;
                            last = next;
                            continue;

                        case '4':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 4;
                            shift += 4;
                            last = next;
                            continue;

                        case '5':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 5;
                            shift += 4;
                            last = next;
                            continue;

                        case '6':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 6;
                            shift += 4;
                            last = next;
                            continue;

                        case '7':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 7;
                            shift += 4;
                            last = next;
                            continue;

                        case '8':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 8;
                            shift += 4;
                            last = next;
                            continue;

                        case '9':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 9;
                            shift += 4;
                            last = next;
                            continue;

                        case ':':
                            // An empty group inside the left part means a second "::", as in
                            // 1::2::3, and is rejected.
                            if (count > 0 && shift == 0) {
                                return new HostnameAddress(host);
                            }
                            if (group == null) {
                                group = new short[8];
                            }
                            // With index 6, one group lies right of "::" and limit is 5, so the
                            // left part may hold at most six groups in slots 0 to 5. A sixth colon
                            // in the left part is rejected here.
                            if (count >= limit) {
                                return new HostnameAddress(host);
                            }
                            group[count] = (short) num;
                            count++;
                            num = 0;
                            last = next;
                            shift = 0;
                            continue;

                        case 'A':
                        case 'a':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 10;
                            shift += 4;
                            last = next;
                            continue;

                        case 'B':
                        case 'b':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 11;
                            shift += 4;
                            last = next;
                            continue;

                        case 'C':
                        case 'c':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 12;
                            shift += 4;
                            last = next;
                            continue;

                        case 'D':
                        case 'd':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 13;
                            shift += 4;
                            last = next;
                            continue;

                        case 'E':
                        case 'e':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 14;
                            shift += 4;
                            last = next;
                            continue;

                        case 'F':
                        case 'f':
                            if (shift == 16) {
                                return new HostnameAddress(host);
                            }
                            num = (num << 4) + 15;
                            shift += 4;
                            last = next;
                            continue;

                        default:
                            return new HostnameAddress(host);
                        }
                    }

                    group[count] = (short) num;

                    // Slots between count and index keep Java's zero default, which is what "::"
                    // expands to. Text starting with "::" leaves num at 0 in slot count.
                    return new Ipv6Address(group);
                }

                // A first single colon can come before any array exists, for example after a
                // hex-letter tail.
                if (group == null) {
                    group = new short[8];
                }

                // An index below 0 means a ninth group, more than the eight slots hold.
                if (index < 0) {
                    return new HostnameAddress(host);
                }

                group[index] = (short) num;
                index--;
                num = 0;
                end = prev;
                shift = 0;
                continue;

            case 'A':
            case 'a':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 10 << shift;
                shift += 4;
                end = prev;
                continue;

            case 'B':
            case 'b':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 11 << shift;
                shift += 4;
                end = prev;
                continue;

            case 'C':
            case 'c':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 12 << shift;
                shift += 4;
                end = prev;
                continue;

            case 'D':
            case 'd':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 13 << shift;
                shift += 4;
                end = prev;
                continue;

            case 'E':
            case 'e':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 14 << shift;
                shift += 4;
                end = prev;
                continue;

            case 'F':
            case 'f':
                if (shift == 16) {
                    return new HostnameAddress(host);
                }
                num += 15 << shift;
                shift += 4;
                end = prev;
                continue;

            // A dot or any non-hex character outside the tail makes the text a host name.
            default:
                return new HostnameAddress(host);
            }
        }

        // Without "::", exactly seven colons must have been seen, which leaves index at 0 for the
        // leftmost group. This also rejects colon-free hex words such as "cafe", whose group array
        // is never allocated.
        if (index != 0) {
            return new HostnameAddress(host);
        }

        group[0] = (short) num;

        // Slot 0 now holds the leftmost group, the digits gathered after the last colon was
        // passed.
        return new Ipv6Address(group);
    }


    /**
     * Each subclass maps itself to a java.net.InetAddress, and HostPort.toSocketAddress relies on
     * this.
     */
    public abstract InetAddress toInetAddress();
}
