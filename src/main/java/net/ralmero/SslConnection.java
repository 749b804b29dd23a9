/*
 * Runs TLS over an SSLEngine between a Dispatcher session, reached through delegate, and an
 * application handler, held in listener. The dispatcher calls setReadChannel and setWriteChannel.
 * While the handshake runs, these drive unwrap, wrap and delegated tasks and toggle read and write
 * interest. Once it ends, they lend the handler AppReadChannel and AppWriteChannel, which wrap
 * netInBuffer, appInBuffer and netOutBuffer. needRead and needWrite hold the handler's wished
 * interest apart from what the handshake needs. onAttached must come first, because it sets
 * delegate and starts the handshake; the handler is attached only after the handshake ends.
 */
package net.ralmero;

import app.util.UtilException;
import net.pelvito.Dispatcher;
import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class SslConnection implements SessionListener, SessionHandler {

    // Used when no trust managers are given
    private static final TrustManager[] TRUST_ALL = { new TrustAllManager() };

    final SSLEngine engine;
    private final boolean clientMode;
    private final Dispatcher transport;
    /**
     * Null means delegated tasks run inline on the calling thread; otherwise they run here, and
     * SslTaskHandler is finished when the last one completes.
     */
    private final Executor executor;
    final SslTaskHandler taskHandler;
    /**
     * Moves from HANDSHAKE to CONNECTED, or to ON_CONNECT_CALLED once listener.onAttached has been
     * called.
     */
    private SslState state;
    /**
     * Holds encrypted bytes to send and is kept in read mode between calls; it starts with limit
     * 0, so nothing is pending.
     */
    ByteBuffer netOutBuffer;
    /**
     * Holds received ciphertext in write mode, so a position above 0 means bytes not yet
     * unwrapped.
     */
    ByteBuffer netInBuffer;
    /**
     * Zero-length source for handshake wraps, which carry no application data.
     */
    private ByteBuffer emptyBuffer;
    ByteBuffer appInBuffer;
    /**
     * True while appInBuffer is in read mode, holding plaintext the handler has not yet taken.
     */
    boolean appBufferFlipped;
    HandshakeStatus handshakeStatus;
    private boolean closed;
    /**
     * needRead and needWrite record the interest the listener asked for, which is applied once the
     * handshake is over.
     */
    private boolean needRead;
    private boolean needWrite;
    /**
     * Set by onError; a later onAttached reports it to the session instead of starting a
     * handshake.
     */
    private Exception failure;

    private final AppReadChannel readChannel;
    private final AppWriteChannel writeChannel;

    private SessionHandler listener;
    private Object attachment;
    private SessionListener delegate;

    // -------------------------------------------------------------------------
    //                      I N I T I A L   S E T U P
    // -------------------------------------------------------------------------

    public SslConnection(Dispatcher t, String protocol, KeyManager[] km,
                         TrustManager[] tm, String peerHost, int peerPort,
                         boolean clientMode, boolean useProcessingThread)
        throws KeyManagementException, NoSuchAlgorithmException
    {
        // A true useProcessingThread gives a null executor, so tasks run inline; false gives a
        // dedicated single-thread executor.
        this(t, protocol, km, tm, peerHost, peerPort, clientMode,
             useProcessingThread ? null : Executors.newSingleThreadExecutor());
    }

    public SslConnection(Dispatcher t, String protocol, KeyManager[] km,
                         TrustManager[] tm, String peerHost, int peerPort,
                         boolean clientMode, Executor executor)
        throws KeyManagementException, NoSuchAlgorithmException
    {
        SSLContext ctx = SSLContext.getInstance(protocol);
        ctx.init(km, (tm == null) ? TRUST_ALL : tm, null);
        // With a host, the engine gets the peer's host and port as hints, such as for session
        // reuse; peerPort is unused when peerHost is null.
        engine = (peerHost == null)
            ? ctx.createSSLEngine()
            : ctx.createSSLEngine(peerHost, peerPort);
        engine.setUseClientMode(clientMode);
        attachment = null;
        listener = null;
        this.clientMode = clientMode;
        SSLSession ses = engine.getSession();
        // Both net buffers get the session's packet size and appInBuffer its application size;
        // each may grow later on overflow or underflow.
        int sz = ses.getPacketBufferSize();
        netOutBuffer = ByteBuffer.allocate(sz);
        netInBuffer = ByteBuffer.allocate(sz);
        appInBuffer = ByteBuffer.allocate(ses.getApplicationBufferSize());
        emptyBuffer = ByteBuffer.allocate(0);
        ((Buffer) netOutBuffer).limit(0);
        this.executor = executor;
        handshakeStatus = null;
        needRead = false;
        needWrite = false;
        state = SslState.HANDSHAKE;
        appBufferFlipped = false;
        closed = false;
        transport = t;
        taskHandler = new SslTaskHandler(this);
        readChannel = new AppReadChannel(this);
        writeChannel = new AppWriteChannel(this);
        // Submitted to the dispatcher so that executing it later reruns doHandshake.
        t.submit(taskHandler);
    }

    /**
     * Inline mode runs every pending task, then reloads the handshake status and continues with
     * doHandshake. Executor mode starts pending at 1 as a guard, so tasks that finish early can't
     * reach zero before all are queued. For example, two tasks raise it to 3, the decrement after
     * the loop leaves 2, and the last task to complete reaches 0 and calls onTasksDone.
     */
    private void runDelegatedTasks() {
        if (executor == null) {
            for (;;) {
                Runnable token = engine.getDelegatedTask();
                if (token == null) {
                    handshakeStatus = engine.getHandshakeStatus();
                    doHandshake();
                    break;
                }
                token.run();
            }
        } else {
            AtomicInteger pending = new AtomicInteger(1);
            for (;;) {
                Runnable token = engine.getDelegatedTask();
                if (token == null) {
                    if (pending.decrementAndGet() == 0) {
                        taskHandler.onTasksDone();
                    }
                    break;
                }
                pending.incrementAndGet();
                executor.execute(new DelegatedTask(this, token, pending));
            }
        } 
    }

    /**
     * Acts on the stored handshakeStatus. When the handshake is done, it notifies and restores the
     * listener's interest. On NEED_WRAP or NEED_UNWRAP, it turns on the interest that makes the
     * dispatcher call setWriteChannel or setReadChannel.
     */
    final void doHandshake() {
        switch (handshakeStatus) {
            case NOT_HANDSHAKING:
            case FINISHED:
                notifyConnected();
                delegate.setReadEnabled(needRead);
                delegate.setWriteEnabled(needWrite);
                break;
            case NEED_TASK:
                runDelegatedTasks();
                break;
            case NEED_WRAP:
                delegate.setWriteEnabled(true);
                break;
            case NEED_UNWRAP:
                delegate.setReadEnabled(true);
                // Ciphertext already buffered may hold the next handshake record, so it is
                // unwrapped now with no channel instead of waiting for network input.
                if (netInBuffer.position() > 0) {
                    try {
                        setReadChannel(null);
                    } catch (IOException e) { closeWithError(e); }
                }
                break;
            default:
                throw new UtilException();
        }
    }

    /**
     * Acts only in the HANDSHAKE state, so it takes effect once; without a listener it records
     * CONNECTED, and setHandler attaches the listener later.
     */
    private void notifyConnected() {
        if (state == SslState.HANDSHAKE) {
            if (listener != null) {
                listener.onAttached(this, attachment);
                state = SslState.ON_CONNECT_CALLED;
            } else {
                state = SslState.CONNECTED;
            }
        }
    }

    /**
     * Closes the session and tells the listener with TERMINATE, then drops it so no further
     * callbacks reach it.
     */
    void closeWithError(Exception x) {
        delegate.close();
        if (listener != null) {
            listener.onClosed(CloseReason.TERMINATE, x);
            listener = null;
        }
    }

    // -------------------------------------------------------------------------
    //                       SessionHandler GENERIC IMPL.
    // -------------------------------------------------------------------------

    @Override
    public void onAttached(SessionListener ses, Object att) {
        // A failure reported before attach ends the connection: the new session gets the stored
        // error, and no handshake starts.
        if (closed) {
            ses.onError(failure);
            return;
        }
        delegate = ses;
        attachment = att;
        try {
            engine.beginHandshake();
            handshakeStatus = engine.getHandshakeStatus();
            doHandshake();
        } catch (SSLException ex) { }
    }

    // -------------------------------------------------------------------------
    //                          SESSIONHANDLER READ
    // -------------------------------------------------------------------------

    @Override
    public void setReadChannel(ReadableByteChannel in) throws IOException {
        // Loops while progress is possible. After the handshake it lends the listener readChannel
        // bound to in, repeating until that channel reports end of input. During the handshake it
        // unwraps records and dispatches again on the new status. A null channel processes only
        // ciphertext already buffered.
        boolean cont = true;
        while (cont) {
            switch (handshakeStatus) {
                case NOT_HANDSHAKING:
                case FINISHED:
                    notifyConnected();
                    // Read interest is dropped when the listener wants no data or none is set;
                    // buffered bytes stay for later.
                    if (!needRead || listener == null) {
                        delegate.setReadEnabled(false);
                        cont = false;
                        break;
                    }

                    readChannel.endOfInput = false; // EOS detection
                    readChannel.source = in;
                    listener.setReadChannel(readChannel);
                    // Cleared so reads outside this callback only drain what is already buffered.
                    readChannel.source = null;
                    
                    // Once the channel has reported nothing more, control returns to the
                    // dispatcher; otherwise the listener is offered data again.
                    if (readChannel.endOfInput) {
                        cont = false;
                        break;
                    }
                    // Write interest stays on while encrypted bytes wait to be sent or the
                    // listener wants to write.
                    delegate.setWriteEnabled(netOutBuffer.hasRemaining() ||
                                             (needWrite && listener != null));
                    break;
                case NEED_TASK:
                    delegate.setReadEnabled(false);
                    runDelegatedTasks();
                    cont = false;
                    break;
                case NEED_WRAP:
                    delegate.setReadEnabled(false);
                    delegate.setWriteEnabled(true);
                    cont = false;
                    break;
                case NEED_UNWRAP:
                    // Stops when the channel gives nothing new (0 bytes or end of stream); with a
                    // null channel, only buffered bytes are used.
                    if (in != null) {
                        if (in.read(netInBuffer) <= 0) {
                            cont = false;
                            break;
                        }
                    } else if (netInBuffer.position() == 0) {
                        cont = false;
                        break;
                    }
                    ((Buffer) netInBuffer).flip();
                    SSLEngineResult res;
                    // Unwraps record by record until the handshake wants something else or the
                    // bytes run out; the last status drives the next pass of the outer loop.
                    while (handshakeStatus
                           == HandshakeStatus.NEED_UNWRAP
                           && netInBuffer.hasRemaining() )
                    {
                        res = engine.unwrap(netInBuffer, appInBuffer);
                        switch (res.getStatus()) {
                            case BUFFER_OVERFLOW: {
                                int sz = engine.getSession().
                                    getApplicationBufferSize();
                                // Grows appInBuffer, keeping its content, when the session needs a
                                // larger application buffer; if it is already big enough, the
                                // overflow can't be resolved and the connection is ended.
                                if (sz > appInBuffer.capacity()) {
                                    ByteBuffer tmp =
                                        ByteBuffer.allocate(sz);
                                    ((Buffer) appInBuffer).flip();
                                    tmp.put(appInBuffer);
                                    appInBuffer = tmp;
                                } else {
                                    closeWithError(null);
                                    throw new UtilException();
                                }
                                break;
                            }
                            case BUFFER_UNDERFLOW: {
                                int sz = engine.getSession().
                                    getPacketBufferSize();
                                // An incomplete record: the buffer grows when the packet size
                                // exceeds capacity. Otherwise unread bytes are compacted and more
                                // input is awaited, and the connection ends only when the full
                                // buffer still can't hold a record.
                                if (sz > netInBuffer.capacity()) {
                                    ByteBuffer tmp =
                                        ByteBuffer.allocate(sz);
                                    tmp.put(netInBuffer);
                                    netInBuffer = tmp;
                                    return;
                                } else {
                                    netInBuffer.compact();
                                    if (netInBuffer.hasRemaining()) {
                                        return;
                                    }
                                    closeWithError(null);
                                    throw new UtilException();
                                }
                            }
                            case CLOSED:
                                closeWithError(null);
                                throw new UtilException();
                            default:
                                break;
                        }
                        handshakeStatus = res.getHandshakeStatus();
                    }
                    // Back to write mode so later network reads append after leftover bytes.
                    netInBuffer.compact();
                    break;
            }
        }
    }

    @Override
    public boolean handleReadError(IOException err) {
        return false;
    }

    // -------------------------------------------------------------------------
    //                   SESSIONHANDLER WRITE
    // -------------------------------------------------------------------------

    @Override
    public void setWriteChannel(WritableByteChannel out) throws IOException {
        // Flushes pending ciphertext first, returning while the channel can't take all of it.
        // Then, by handshake status, it lends the listener writeChannel, wraps handshake records,
        // runs tasks or switches to reading. The loop repeats so whatever each step produced gets
        // sent.
        boolean cont = true;
        while (cont) {
            if (netOutBuffer.hasRemaining()) {
                out.write(netOutBuffer);
                if (netOutBuffer.hasRemaining()) {
                    return;
                }
            }
            switch (handshakeStatus) {
                case NOT_HANDSHAKING:
                case FINISHED:
                    notifyConnected();
                    if (!needWrite || listener == null) {
                        delegate.setWriteEnabled(false);
                        cont = false;
                        // reading stopped for the handshake; data that came with its end is still buffered
                        delegate.setReadEnabled(needRead);
                        // Bytes already read are unwrapped now, since otherwise they would sit
                        // until more network input arrives.
                        if (needRead && netInBuffer.position() > 0) setReadChannel(null);
                        break;
                    }

                    writeChannel.sink = out;
                    ((Buffer) netOutBuffer).clear();
                    listener.setWriteChannel(writeChannel);
                    ((Buffer) netOutBuffer).flip();
                    writeChannel.sink = null;

                    delegate.setReadEnabled(needRead);
                    break;
                case NEED_TASK:
                    delegate.setWriteEnabled(false);
                    runDelegatedTasks();
                    cont = false;
                    break;
                case NEED_WRAP: {
                    ((Buffer) netOutBuffer).clear();
                    SSLEngineResult res;
                    outer:
                    while (handshakeStatus == HandshakeStatus.NEED_WRAP) {
                        res = engine.wrap(emptyBuffer, netOutBuffer);
                        switch (res.getStatus()) {
                            case OK:
                                break;
                            case CLOSED:
                                delegate.close();
                                return;
                            case BUFFER_OVERFLOW: {
                                int sz = engine.getSession().
                                    getPacketBufferSize();
                                // Grows the buffer if the packet size exceeds its capacity. An
                                // empty buffer that still overflows can't take any record, so the
                                // connection is ended. Otherwise the records so far are flushed
                                // first, and wrapping resumes on the next pass.
                                if (sz > netOutBuffer.capacity()) {
                                    ByteBuffer tmp = ByteBuffer.allocate(sz);
                                    ((Buffer) netOutBuffer).flip();
                                    tmp.put(netOutBuffer);
                                    netOutBuffer = tmp;
                                } else if (netOutBuffer.position() == 0){
                                    closeWithError(null);
                                    throw new UtilException();
                                } else {
                                    // Flush net out buffer!
                                    break outer;
                                }
                                break;
                            }
                            case BUFFER_UNDERFLOW:
                                closeWithError(null);
                                throw new UtilException();
                        }
                        handshakeStatus = res.getHandshakeStatus();
                    }
                    ((Buffer) netOutBuffer).flip();
                    break;
                }
                case NEED_UNWRAP:
                    // The peer must send next, so write interest gives way to read interest.
                    delegate.setReadEnabled(true);
                    delegate.setWriteEnabled(false);
                    cont = false;
                    break;
            }
        }
    }

    @Override
    public boolean handleWriteError(IOException err) {
        return false;
    }

    @Override
    public void onClosed(CloseReason c, Exception e) {
        if (listener != null) {
            listener.onClosed(c, e);
            // For partial closes, TLS outbound is also closed unless the listener has already been
            // attached; full closes and terminations drop the listener.
            if (c != CloseReason.CLOSE_BOTH && c != CloseReason.TERMINATE) {
                if (state != SslState.ON_CONNECT_CALLED) close();
            } else {
                listener = null;
            }
        }
    }

    @Override
    public void setHandler(SessionHandler cmp) {
        // A replaced handler is told it was migrated away. A new handler is attached at once if
        // the handshake is over; otherwise notifyConnected attaches it later.
        if (listener != null) listener.onClosed(CloseReason.MIGRATE, null);
        listener = cmp;
        if (listener != null) {
            if (state != SslState.HANDSHAKE) {
                listener.onAttached(this, attachment);
                state = SslState.ON_CONNECT_CALLED;
            }
        }
    }

    @Override
    public void setReadEnabled(boolean v) {
        // Session read interest is turned on for either value so that setReadChannel runs and
        // decides; it disables reading itself when needRead is false.
        if (needRead != v) {
            needRead = v;
            delegate.setReadEnabled(true);
        }
    }

    @Override
    public void setWriteEnabled(boolean v) {
        if (needWrite != v) {
            needWrite = v;
            // During a handshake, session write interest belongs to the handshake; the stored wish
            // is applied when the handshake ends.
            if (handshakeStatus == HandshakeStatus.FINISHED ||
                handshakeStatus == HandshakeStatus.NOT_HANDSHAKING) {
                delegate.setWriteEnabled(v);
            }
        }
    }

    @Override
    public void close() {
        // After closeOutbound the engine's later wraps produce the close message, and doHandshake
        // acts on the resulting status; for example, NEED_WRAP turns on writing.
        engine.closeOutbound();
        handshakeStatus = engine.getHandshakeStatus();
        doHandshake();
    }

    @Override
    public void onError(Exception x) {
        // Only the first error is kept; it is forwarded when a session is attached, and stored for
        // a later onAttached.
        if (!closed) {
            if (delegate != null) delegate.onError(x);
            closed = true;
            failure = x;
        }
    }

}
