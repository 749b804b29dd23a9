/*
 * Pending-range entry: offset and length, chained through next.
 */
package app.buffer2;

final class Node
{
    public int offset;

    public int length;

    public Node next = null;
}
