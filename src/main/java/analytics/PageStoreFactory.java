/*
 * Decodes a map of integer ids to Blocks through the wrapped MapReader and turns it into a
 * PageStore bound to cacheFile; a null map yields null.
 */
package analytics;

import app.codec.io.MapReader;
import app.codec.io.TransformingReader;
import app.util.HashMapFactory;
import codec2.IntegerDecoder;
import net.renvatec.BlockReader;

import java.io.File;
import java.util.Map;

public final class PageStoreFactory extends TransformingReader
{
    private final File cacheFile;

    public PageStoreFactory(final File cacheFile)
    {
        super(new MapReader(new HashMapFactory(), new IntegerDecoder(), new BlockReader()));
        this.cacheFile = cacheFile;
    }

    @Override
    protected Object transform(final Object object)
    { return createStore((Map)object); }

    protected PageStore createStore(final Map pages)
    {
        return pages!=null ?
            new PageStore(cacheFile, pages) : null;
    }
}
