/*
 * Stores data in one private file in the app's internal storage and reads it back, as the two
 * storage hooks of AbstractStorage. writeTo(Encodable) replaces the file's contents with the
 * encoded data, and writeTo(OutputStream) copies the file's bytes into the given stream. Both
 * hooks catch and drop every exception, so a missing file or failed write gives the caller no
 * signal.
 */
package app.asset;

import android.content.Context;

import app.storage.AbstractStorage;
import app.streams.StreamCopier;
import stream.Encodable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Wrapper around a {@link Context Context} instance providing
 * {@link AbstractStorage AbstractStorage} methods.
 */
public class InternalFileStore extends AbstractStorage {
    
    public InternalFileStore( Context context, String fileName ) {
        this.context = context;
        this.fileName = fileName;
    }
    
    private final Context context;
    private final String fileName;
    
    @Override
    protected void writeTo( Encodable data ) {
        try {
            // MODE_PRIVATE replaces any existing content of the file rather than appending to it.
            FileOutputStream out = this.context.openFileOutput( this.fileName, Context.MODE_PRIVATE );
            try {
                data.writeTo( out );
            } finally {
                out.close();
            }
        } catch ( Exception ex ) {
            
        }
    }
    
    @Override
    protected void writeTo( OutputStream out ) {
        try {
            FileInputStream input = this.context.openFileInput( this.fileName );
            try {
                StreamCopier.copy( input, out, true, true );
            } finally {
                input.close();
            }
        } catch ( Exception ex ) {
            
        }
    }
}
