package app.codec.io;

/**
 * Enum writer that encodes the declaration ordinal via {@link EnumWriterBase}.
 */
public class OrdinalEnumWriter extends EnumWriterBase {
    public static final OrdinalEnumWriter INSTANCE = new OrdinalEnumWriter();

    /**
     * Codes follow declaration order; reordering constants changes every encoded value.
     */
    protected int toCode(Enum<?> enm) { return enm.ordinal(); }
}
