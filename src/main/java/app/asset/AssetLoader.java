/*
 * Loads one asset file, found by joining the given path segments under an optional base directory,
 * reads it fully into memory and returns it as a one-element array of byte arrays. Results are
 * cached per full key through soft references, so the garbage collector can drop an entry and the
 * next call then reads the asset again. Every failure, and every empty asset, gives null.
 */
package app.asset;

import android.content.Context;
import android.content.res.AssetManager;

import app.text.TextUtils;
import keytree.PathMatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads and caches byte arrays by path from the application's assets.
 */
public class AssetLoader extends PathMatcher {
    
    private final String basePath;
    private final AssetManager assets;
    private final Map cache;
    /**
     * Fixed 1024-byte chunk buffer reused by every read in match, so each read call pulls at most
     * 1024 bytes; the local ByteArrayOutputStream named buffer collects the whole asset.
     */
    private final byte[] buffer;
    
    public AssetLoader( Context context, String basePath ) {
        this.assets = context.getAssets();
        this.cache = new HashMap();
        this.buffer = new byte[1024];
        this.basePath = basePath;
    }
    
    @Override
    public byte[][] match( String... path ) {
        if ( path == null || path.length == 0 )
            return null;
        String key = TextUtils.join(path, "/");
        // The base path is joined to the key with exactly one slash; for example, a joined key
        // "img/a.png" becomes "data/img/a.png" whether basePath is "data" or "data/". A null or
        // empty base path leaves the key as joined.
        if (this.basePath != null && this.basePath.length() > 0) {
            if ( this.basePath.endsWith("/") ) {
                key = this.basePath + key;
            } else {
                key = this.basePath + "/" + key;
            }
        }
        // A miss covers both a key never loaded and a soft reference whose array has been
        // collected; both reload from assets.
        SoftReference retained = (SoftReference)cache.get( key );
        byte[][] resource;
        if ( retained == null || (resource = (byte[][])retained.get()) == null ) {
            InputStream stream = null;
            try {
                stream = this.assets.open( key, AssetManager.ACCESS_STREAMING );
                final ByteArrayOutputStream buffer = 
                    new ByteArrayOutputStream();
                // Loops until read returns -1 and copies only the len bytes actually filled in
                // each pass.
                for (int len = 0; 
                        (len = stream.read(this.buffer)) >= 0;) {
                    buffer.write(this.buffer, 0, len);
                }
                try {
                    stream.close();
                } catch ( Exception ex ) {
                    
                }
                // Nulling the stream after the explicit close stops the finally block from closing
                // it a second time.
                stream = null;
                // An empty asset returns null and is not cached, so it is read again on every
                // call.
                if ( buffer.size() == 0 )
                    return null;
                resource = new byte[][] {
                    buffer.toByteArray()
                };
                this.cache.put( key, new SoftReference( resource ) );
                return resource;
            } catch ( Throwable ex ) {
                // Missing or unreadable asset.
            } finally {
                if ( stream != null ) {
                    try {
                        stream.close();
                        stream = null;
                    } catch ( Exception ex ) {
                        
                    }
                }
            }
            // Reached only after an exception, since every path without one returns inside the
            // try; a missing or unreadable asset gives null and nothing is cached.
            return null;
        }
        return resource;
    }
    
}
