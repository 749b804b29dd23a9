package app.buffer2;

/**
 * Holds a reference to a byte array.
 */
public final class ByteArrayHolder
{
    public byte[] bytes;


    /**
     * Package-private, so only classes in this package create holders.
     */
    ByteArrayHolder()
    {
    }
}
