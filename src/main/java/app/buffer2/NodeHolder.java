/*
 * Head of one thread's list of spare Node objects.
 */
package app.buffer2;

final class NodeHolder
{
    public Node head = null;
}
