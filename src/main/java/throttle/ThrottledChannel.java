/*
 * Sits between a session's listener and its handler and limits the byte rate in each direction. It
 * presents itself to the handler as both listener and channel: the handler receives this object as
 * its read and write channel, so every transfer passes through the rate accounting. Enable
 * requests are relayed to the real listener unless a pause is in force. Each transferred byte
 * advances readClock or writeClock by a fixed period, and once a clock runs 200 or more ahead of
 * Clock.now(), that direction is disabled and a resume task is scheduled for the gap. Attach,
 * close, error and handler state is recorded so it can be replayed to a listener or handler that
 * arrives later.
 */
package throttle;

import app.sync.TaskScheduler;
import expiry.Disableable;
import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;
import timing2.Clock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
Channel that supports read and write throttling.
**/
public class ThrottledChannel
implements
   SessionListener,
   SessionHandler,
   Disableable,
   ReadableByteChannel,
   WritableByteChannel {
   
   /**
    * Together with closeError and failure, kept so it can be replayed to a handler or listener
    * that arrives later.
    */
   private Object attachment;
   private Exception closeError;
   private Exception failure;
   private final Clock clock;
   
   private final TaskScheduler scheduler;
   
   /**
   Clock time charged for each byte read.
   **/
   private double readPeriod;
   
   /**
   Clock time charged for each byte written.
   **/
   private double writePeriod;
   
   /**
    * Each is built once and handed to the scheduler on every pause, so each direction reuses one
    * resume task.
    */
   private final Runnable readResumer;
   private final Runnable writeResumer;
   private SessionHandler handler;
   /**
    * Package-visible, like the pause and wanted flags below, because the resume tasks read and
    * write these fields directly.
    */
   SessionListener listener;
   private WritableByteChannel writeChannel;
   private ReadableByteChannel readChannel;
   /**
    * When set, read and write pass straight through with no clock accounting and no pauses.
    */
   private boolean unthrottled;
   private boolean attached;
   /**
    * Null while open. Any recorded close, even of one direction or a migration, makes isOpen
    * return false.
    */
   private CloseReason closeReason;
   
   /**
   Time up to which reads have been accounted.
   **/
   private double readClock;
   
   /**
   Time up to which writes have been accounted.
   **/
   private double writeClock;
   
   /**
    * Paused means the rate limit has switched the direction off, and wanted is what the handler
    * last asked for. The listener is enabled only when a direction is wanted and not paused.
    */
   boolean readPaused;
   boolean writePaused;
   boolean readWanted;
   boolean writeWanted;
   
   /**
    * A close or error requested before a listener attaches is remembered and applied in
    * onAttached.
    */
   private boolean closeRequested;
   private boolean failed;
   
   /**
   Constructs a new channel using a single rate for reads and writes.
   @param handler Initial handler for the connection.
   @param clock Clock used to measure time and throttling.
   @param scheduler Task scheduler used to delay general I/O operations.
   @param period Throttling rate for reads and writes.
   @throws IllegalArgumentException Throws if rate not greater than 0.
   @throws NullPointerException Thrown if scheduler is {@code null}.
   **/
   public ThrottledChannel (
      final SessionHandler handler,
      final Clock clock,
      final TaskScheduler scheduler,
      final int period
   ) {
      this (handler, clock, scheduler, period, period);
   }
   
   /**
   Constructs a new channel using separate read/write rates.
   @param handler Initial handler for the connection.
   @param clock Clock used to measure time and throttling.
   @param scheduler Task scheduler used to delay I/O operations.
   @param readPeriod
   Throttling rate for reads.
   @param writePeriod
   Throttling rate for writes.
   @throws IllegalArgumentException
   Throws if either readPeriod or writePeriod not greater than 0.
   @throws NullPointerException Thrown if scheduler is {@code null}.
   **/
   public ThrottledChannel (
      final SessionHandler handler,
      final Clock clock,
      final TaskScheduler scheduler,
      final int readPeriod,
      final int writePeriod
   ) {
      if (readPeriod <= 0 || writePeriod <= 0) { throw new IllegalArgumentException(); }
      if (scheduler == null) { throw new NullPointerException(); }
      this.clock = clock;
      this.scheduler = scheduler;
      
      // The int argument is bytes per 1000 clock units, stored here as clock units per byte. For
      // example, 500 gives 2.0, so a 1000-byte read adds 2000 to readClock.
      this.readPeriod = 1000.0 / readPeriod;
      this.writePeriod = 1000.0 / writePeriod;
      readResumer = new ReadResumeTask (this);
      writeResumer = new WriteResumeTask (this);
      this.handler = handler;
      listener = null;
      writeChannel = null;
      readChannel = null;
      unthrottled = false;
      attached = false;
      closeReason = null;
      // Both clocks start at the current time, so there is no initial credit or debt.
      readClock = clock.now();
      writeClock = readClock;
      readPaused = false;
      writePaused = false;
      readWanted = false;
      writeWanted = false;
      closeRequested = false;
      failed = false;
   }
   
   /**
   Enables or disables throttling.
   @param enabled {@code false} to bypass throttling.
   **/
   @Override
   public void setEnabled (final boolean enabled) {
      // Turning throttling back on leaves the clocks where they were. A clock that has fallen more
      // than 200 behind is reset on its next transfer.
      unthrottled = !enabled;
   }
   
   @Override
   public void setHandler (final SessionHandler handler) {
      // Setting the same handler again does nothing, so that handler gets no spurious MIGRATE.
      if (handler != this.handler) {
         if (this.handler != null) {
            this.handler.onClosed (CloseReason.MIGRATE, null);
         }
         this.handler = handler;
         // With no handler, both directions are switched off at the listener.
         if (handler == null) {
            final SessionListener listener = this.listener;
            if (listener != null) {
               listener.setReadEnabled (false);
               listener.setWriteEnabled (false);
            }
         }
         else {
            // A new handler is caught up in order: attach, then any recorded close, then the
            // current enable state.
            if (attached) {
               handler.onAttached (this, attachment);
            }
            if (closeReason != null) {
               handler.onClosed (closeReason, closeError);
            }
            if (listener != null) {
               listener.setReadEnabled (readWanted && !readPaused);
               listener.setWriteEnabled (writeWanted && !writePaused);
            }
         }
      }
   }
   
   @Override
   public void setReadEnabled (final boolean enable) {
      // The wish is recorded even while paused, so the resume task can apply it when the pause
      // ends.
      readWanted = enable;
      if (readPaused == false && listener != null) {
         listener.setReadEnabled (enable);
      }
   }
   
   @Override
   public void setWriteEnabled (final boolean enable) {
      writeWanted = enable;
      if (!writePaused && listener != null) {
         listener.setWriteEnabled (enable);
      }
   }
   
   @Override
   public void close() {
      // The flag lets onAttached close a listener that attaches after this call.
      closeRequested = true;
      if (listener != null) {
         listener.close();
      }
   }
   
   @Override
   public void onError (final Exception error) {
      failed = true;
      failure = error;
      if (listener != null) {
         listener.onError (error);
      }
   }
   
   @Override
   public void onAttached (final SessionListener listener, final Object attachment) {
      attached = true;
      this.attachment = attachment;
      this.listener = listener;
      if (listener != null) {
         final SessionHandler handler = this.handler;
         if (handler != null) {
            // The handler is attached to this object rather than to the real listener, so its
            // enable and close requests also pass through the throttle.
            handler.onAttached (this, attachment);
         }
         // A recorded failure takes precedence over a requested close, and either one is applied
         // instead of the enable state.
         if (failed) {
            listener.onError (failure);
         }
         else if (closeRequested) {
            listener.close();
         }
         else {
            listener.setReadEnabled (readWanted && !readPaused);
            listener.setWriteEnabled (writeWanted && !writePaused);
         }
      }
   }
   
   @Override
   public void setReadChannel (final ReadableByteChannel channel) throws IOException {
      // The reference is updated even while paused, but only an unpaused call hands the handler
      // this wrapper, so its reads are accounted.
      readChannel = channel;
      if (readPaused == false) {
         final SessionHandler handler = this.handler;
         if (handler != null) {
            handler.setReadChannel (this);
         }
         else {
            final SessionListener listener = this.listener;
            if (listener != null) {
               listener.setReadEnabled (false);
            }
         }
      }
   }
   
   @Override
   public boolean handleReadError (final IOException e) {
      final SessionHandler h = handler;
      // With no handler, the answer is false.
      return h == null ? false : h.handleReadError (e);
   }
   
   @Override
   public void setWriteChannel (final WritableByteChannel channel) throws IOException {
      this.writeChannel = channel;
      if (writePaused == false) {
         final SessionHandler handler = this.handler;
         if (handler != null) {
            handler.setWriteChannel (this);
         }
         else {
            final SessionListener listener = this.listener;
            if (listener != null) {
               listener.setWriteEnabled (false);
            }
         }
      }
   }

   @Override
   public boolean handleWriteError (final IOException e) {
      final SessionHandler h = handler;
      return h == null ? false : h.handleWriteError (e);
   }
   
   @Override
   public void onClosed (final CloseReason reason, final Exception error) {
      // Recorded before forwarding, so a handler installed later through setHandler receives the
      // same close.
      closeReason = reason;
      closeError = error;
      if (handler != null) {
         handler.onClosed (reason, error);
      }
   }
   
   @Override
   public boolean isOpen() { return closeReason == null; }
   
   @Override
   public int read (final ByteBuffer buffer) throws IOException {
      // Bypass mode neither charges readClock nor checks readPaused.
      if (unthrottled) {
         final ReadableByteChannel channel = readChannel;
         return channel == null ? 0 : channel.read (buffer);
      }
      else if (readPaused) {
         final SessionListener listener = this.listener;
         if (listener != null) {
            listener.setReadEnabled (false);
         }
         return 0;
      }
      else {
         final ReadableByteChannel channel = readChannel;
         if (channel == null) { return 0; }
         final int n = channel.read (buffer);
         if (n > 0) {
            final long time = clock.now();
            // Example at 1.0 per byte: with readClock and now both at 5000, a 150-byte read gives
            // a delay of 150 and carries on. A further 100 bytes read at 5010 gives 5250 - 5010 =
            // 240, which pauses reading for 240.
            readClock += n * readPeriod;
            final int delay = (int) (readClock - time);
            if (delay < 200) {
               // A debt under 200 is tolerated. A lag of more than 200 pulls the clock up to now,
               // so idle time cannot bank unlimited credit for a later burst.
               if (delay < -200) {
                  readClock = time;
               }
            }
            else {
               final SessionListener listener = this.listener;
               if (listener != null) {
                  listener.setReadEnabled (false);
               }
               // The n bytes already read are still returned. The pause only affects later reads,
               // until the resume task clears it.
               readPaused = true;
               scheduler.schedule (readResumer, delay);
            }
         }
         return n;
      }
   }
   
   @Override
   public int write (final ByteBuffer buffer) throws IOException {
      // Writes mirror read: bypass first, then the paused case, then accounting against
      // writeClock.
      if (unthrottled) {
         final WritableByteChannel channel = writeChannel;
         return channel == null ? 0 : channel.write (buffer);
      }
      else if (writePaused) {
         final SessionListener listener = this.listener;
         if (listener != null) {
            listener.setWriteEnabled (false);
         }
         return 0;
      }
      else {
         final WritableByteChannel channel = writeChannel;
         if (channel == null) { return 0; }
         final int n = channel.write (buffer);
         if (n > 0) {
            final long time = clock.now();
            writeClock += n * writePeriod;
            // Same thresholds as read: 200 or more ahead pauses writing for that gap, and more
            // than 200 behind resets writeClock to now.
            final int delay = (int) (writeClock - time);
            if (delay < 200) {
               if (delay < -200) {
                  writeClock = time;
               }
            }
            else {
               final SessionListener listener = this.listener;
               if (listener != null) {
                  listener.setWriteEnabled (false);
               }
               writePaused = true;
               scheduler.schedule (writeResumer, delay);
            }
         }
         return n;
      }
   }
}
