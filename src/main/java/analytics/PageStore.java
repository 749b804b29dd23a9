/*
 * Keeps a map from integer page id to a Block of pending payloads and rewrites the backing file
 * after each change. serializeChanges copies every non-empty block into an outgoing bundle and
 * returns a versioned snapshot of their frames. applyUpdate takes such a snapshot back and, only
 * when its version matches the current one, trims the acknowledged prefix from each block. Methods
 * that touch the map are synchronized on the store.
 */
package analytics;

import app.buffer.ByteArrayBuffer;
import app.codec.io.MapReader;
import app.codec.io.MapWriter;
import app.stream.api.ByteSinkWriter;
import app.util.HashMapFactory;
import bitset.Uint52;
import codec.wire.Serializer;
import codec2.IntegerDecoder;
import codec2.IntegerSerializer;
import fileio.FileCodec;
import net.renvatec.Block;
import net.renvatec.BlockBundle;
import net.renvatec.Frame;
import net.renvatec.FrameReader;
import stream.StreamLimitException;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class PageStore
{
    static final MapWriter pageSerializer =
            new MapWriter(IntegerSerializer.INSTANCE, Block.SERIALIZER);
    private static final MapWriter mapSerializer =
            new MapWriter(IntegerSerializer.INSTANCE, Frame.serializer);
    public static final Serializer serializer = new PageStoreSerializer();

    final Map pages;
    private final File file;

    /**
     * Starts at -1, so the first serializeChanges produces version 0; each later call adds one.
     */
    private int version;

    public PageStore(final File file)
    {
        this.pages = new HashMap();
        this.file = file;
        this.version = -1;
    }

    PageStore(final File file, final Map pages)
    {
        this.pages = pages;
        this.file = file;
        this.version = -1;
    }

    public synchronized boolean putPage(final int id, final byte[][]payloads)
    {
        final Block block = (Block)pages.get(id);
        if(block == null)
            pages.put(id, new Block(payloads));
        else
            block.append(payloads);

        // Returns whether the file write succeeded; the in-memory change is kept even when it
        // fails.
        return save();
    }

    public synchronized byte[]serializeChanges(final BlockBundle out)
    {
        final Map frames = new HashMap();
        for(final Map.Entry ent : (Set<Map.Entry>)pages.entrySet())
        {
            if(!((Block)ent.getValue()).isEmpty())
            {
                out.put(new Uint52((Integer)ent.getKey()), (Block)ent.getValue());
                frames.put(ent.getKey(), new Frame(((Block)ent.getValue())));
            }
        }
        // Bumped on every call, so an acknowledgement of an older snapshot no longer matches and
        // applyUpdate ignores it.
        version++;
        final ByteArrayBuffer baos = new ByteArrayBuffer();
        IntegerSerializer.INSTANCE.encode(Integer.valueOf(version), (ByteSinkWriter)baos);
        mapSerializer.writeMap(frames, (ByteSinkWriter)baos);
        baos.close();
        return baos.bytes();
    }

    public synchronized boolean applyUpdate(final byte[] payload)
    {
        if(payload==null)
            throw new IllegalArgumentException();
        final IntegerDecoder id = new IntegerDecoder();
        final MapReader mapReader = new MapReader(new HashMapFactory(), new IntegerDecoder(), new FrameReader());
        id.reset();
        // read returns the offset just past the version integer, or a negative value if the
        // payload ends too soon; the map is decoded from that offset.
        int offset = id.read(payload, 0, payload.length);
        if(offset<0)
            throw new StreamLimitException();
        mapReader.reset();
        offset = mapReader.read(payload, offset, payload.length-offset);
        if(offset<0)
            throw new StreamLimitException();
        // On a version mismatch nothing is trimmed or saved, but the caller still learns whether
        // every block is empty.
        if(id.getInteger().intValue()==version)
        {
            // apply all changes to the block
            for(final Map.Entry<Integer, Frame> frameChanges : (Set<Map.Entry<Integer, Frame>>)mapReader.getMap().entrySet())
            {
                final Block b = (Block)pages.get(frameChanges.getKey());
                if(b!=null)
                    b.skipPrefix(frameChanges.getValue());
            }
            save();
            // The save result is not checked; true means every block is now empty.
            return allSaved();
        }
        return allSaved();
    }

    private boolean allSaved()
    {
        for(final Block b : (Collection<Block>)pages.values())
        { if(!b.isEmpty()) return false; }
        return true;
    }

    private boolean save()
    {
        try
        {
            FileCodec.writeFile(file, this, serializer);
            return true;
        }
        catch(Throwable e)
        { return false; }
    }
}
