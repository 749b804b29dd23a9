package app.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.codec.io.ByteArrayReader;
import app.codec.io.ByteArrayWriter;
import codec2.BooleanDecoder;
import codec2.BooleanSerializer;
import codec2.IntegerDecoder;
import codec2.IntegerSerializer;
import codec2.StringDecoder;
import codec2.StringSerializer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings storage, as Main and TetheringService keep cfg_app. */
@RunWith(RobolectricTestRunner.class)
public class InternalFileStoreTest {

    /**
     * The store writes each value through to its file, so a second store on the same name reads
     * back everything the first one put.
     */
    @Test
    public void valuesSurviveInAFreshStore() {
        Context context = RuntimeEnvironment.getApplication();
        InternalFileStore store = new InternalFileStore(context, "cfg_app");
        store.put("nssid", BooleanSerializer.INSTANCE, Boolean.TRUE);
        // -70000 is negative and wider than 16 bits, so the integer codec has to keep both the
        // sign and the full width.
        store.put("iv", IntegerSerializer.INSTANCE, -70000);
        // The non-ASCII character checks that the string codec keeps characters outside ASCII
        // intact.
        store.put("ssid", StringSerializer.INSTANCE, "SecureTether-Pixel \u00e9");
        store.put("did", ByteArrayWriter.INSTANCE, new byte[] {0, 1, (byte) 0xFE, 127});

        assertTrue(store.contains("ssid"));
        assertFalse(store.contains("welcome"));
        assertNull(store.get("welcome", new BooleanDecoder()));

        // A fresh store on "cfg_app" has only the file to read from, so these reads prove the
        // values were persisted.
        InternalFileStore again = new InternalFileStore(context, "cfg_app");
        assertEquals(Boolean.TRUE, again.get("nssid", new BooleanDecoder()));
        assertEquals(-70000, again.get("iv", new IntegerDecoder()));
        assertEquals("SecureTether-Pixel \u00e9", again.get("ssid", new StringDecoder()));
        assertArrayEquals(new byte[] {0, 1, (byte) 0xFE, 127}, (byte[]) again.get("did", new ByteArrayReader()));

        // With the flag false the put is not persisted: a fresh store still reads -70000, not 17.
        again.put("iv", IntegerSerializer.INSTANCE, 17, false);
        assertEquals(-70000, new InternalFileStore(context, "cfg_app").get("iv", new IntegerDecoder()));
    }

    @Test
    public void damagedFileIsClearedNotFatal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (java.io.OutputStream out = context.openFileOutput("cfg_svc", Context.MODE_PRIVATE)) {
            // Arbitrary bytes stand where a store file should be. The store must still open, find
            // no key and accept new writes.
            out.write(new byte[] {(byte) 0x83, 0x01, 0x7F});
        }
        InternalFileStore store = new InternalFileStore(context, "cfg_svc");
        assertNull(store.get("ck", new ByteArrayReader()));
        store.put("id", IntegerSerializer.INSTANCE, 5);
        // The damaged file was replaced, so a fresh store reads the new value.
        assertEquals(5, new InternalFileStore(context, "cfg_svc").get("id", new IntegerDecoder()));
    }
}
