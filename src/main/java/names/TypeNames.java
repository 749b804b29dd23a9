package names;

/** The mnemonics of DNS classes and record types (RFC 1035, RFC 3597 for unknown ones). */
public class TypeNames {

    public static String className(int dclass) {
        switch (dclass) {
            case 1: return "IN";
            case 3: return "CH";
            case 4: return "HS";
            case 254: return "NONE";
            case 255: return "ANY";
            // Unknown classes get the generic form, e.g. 42 gives "CLASS42".
            default: return "CLASS" + dclass;
        }
    }

    public static String typeName(int type) {
        switch (type) {
            case 1: return "A";
            case 2: return "NS";
            case 5: return "CNAME";
            case 6: return "SOA";
            case 12: return "PTR";
            case 15: return "MX";
            case 16: return "TXT";
            case 28: return "AAAA";
            case 33: return "SRV";
            case 41: return "OPT";
            case 255: return "ANY";
            // Unknown types get the generic form, e.g. 99 gives "TYPE99"; 255 is ANY in both
            // tables.
            default: return "TYPE" + type;
        }
    }
}
