/*
 * Writes a PageStore as only its pages map, integer keys with Block values, through
 * PageStore.pageSerializer to a ByteSinkWriter or an OutputStream. The version counter is not
 * written, so a reloaded store starts again at -1.
 */
package analytics;

import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;

import java.io.IOException;
import java.io.OutputStream;

class PageStoreSerializer implements Serializer
{
    @Override
    public void writeTo(final Object object, final ByteSinkWriter output)
    { writeToBuffer((PageStore)object, output); }

    @Override
    public void writeTo(final Object object, final OutputStream out)
            throws IOException
    { writeToStream((PageStore)object, out); }

    public void writeToStream(final PageStore store, final OutputStream out)
            throws IOException
    { PageStore.pageSerializer.writeMap(store.pages, out); }

    public void writeToBuffer(final PageStore store, final ByteSinkWriter output)
    { PageStore.pageSerializer.writeMap(store.pages, output); }
}
