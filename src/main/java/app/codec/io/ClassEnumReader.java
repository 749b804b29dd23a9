package app.codec.io;

/**
 * Class-parameterized enum decoder &mdash; decodes the enum's integer code then resolves it via {@code enumClass.getEnumConstants()}.
 */
public class ClassEnumReader extends EnumReaderBase {
    private final Class enumClass;

    public ClassEnumReader(Class enumClass) { this.enumClass = enumClass; }

    /**
     * The ordinal must lie between 0 and the constant count minus one; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    protected Enum fromOrdinal(int ordinal) { return ((Enum[]) enumClass.getEnumConstants())[ordinal]; }
}
