/*
 * Gives each thread its own NodeHolder, created on its first get.
 */
package app.buffer2;

class NodeHolderLocal extends ThreadLocal
{
    @Override
    protected Object initialValue()
    {
        return createHolder();
    }


    protected NodeHolder createHolder()
    {
        return new NodeHolder();
    }
}
