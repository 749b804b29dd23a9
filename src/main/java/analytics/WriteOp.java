/*
 * Immutable record of one queued write: target page, payload, replace flag and an optional
 * callback run after its batch is stored.
 */
package analytics;

import net.renvatec.Payload;

class WriteOp
{
    public final int pageId;
    public final Payload payload;
    public final WriteCallback callback;
    public final boolean replace;

    public WriteOp(final int pageId, final Payload payload, final boolean replace, final WriteCallback callback)
    {
        this.pageId = pageId;
        this.payload = payload;
        this.callback = callback;
        this.replace = replace;
    }
}
