package app.streams;

import app.buffer.pool.BufferPool;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility to fully copy one input stream to an output stream, and optionally close the input
 * stream and/or output stream.
 */
public class StreamCopier
{
  /**
   * <p>Performs a buffered copy with a buffer size of 64K.</p>
   * @param source the stream from which to copy
   * @param target the stream to which to write
   * @param closeSource true to close the input stream once we're done, or if we encounter
   *  an exception, otherwise false
   * @param closeTarget true to close the output stream once we're done, or if we encounter
   *  an error, otherwise false
   * @return null when successful, or an IOException that occurred when trying to copy or
   *  close the streams
   */
  public static IOException copy(InputStream source, OutputStream target, boolean closeSource,
    boolean closeTarget)
  {
    // 0x10000 is 65536 bytes, the 64K named above.
    return copy(source, target, 0x10000, closeSource, closeTarget);
  }

  /**
   * <p>Performs a buffered copy.</p>
   * @param source the stream from which to copy
   * @param target the stream to which to write
   * @param bufferSize the size of the buffer to allocate to hold temporary information
   * @param closeSource true to close the input stream once we're done, or if we encounter
   *  an exception, otherwise false
   * @param closeTarget true to close the output stream once we're done, or if we encounter
   *  an error, otherwise false
   * @return null when successful, or an IOException that occurred when trying to copy or
   *  close the streams; a failure while closing takes precedence over a failure while copying
   */
  public static IOException copy(InputStream source, OutputStream target, int bufferSize,
    boolean closeSource, boolean closeTarget)
  {
    // buffer our copy using an allocated buffer to prevent creating large instances
    // of arrays
    byte[] buffer = BufferPool.acquire(bufferSize, false);

    // perform the copy, but return any errors that we catch and any issues that occur when
    // closing any stream(s)
    IOException ioError = null;
    // The outer finally releases the pooled buffer even when the inner finally returns early.
    try
    {
      try
      {
        int count;
        // read returns -1 only at end of stream; a read of 0 bytes writes nothing and loops again.
        while ((count = source.read(buffer)) >= 0)
        {
          target.write(buffer, 0 , count);
        }
      }
      catch (IOException ioe)
      {
        // The copy error is kept rather than thrown, so the streams are still closed and the error
        // is returned.
        ioError = ioe;
      }
      finally
      {
        // the last failure while closing is the one reported
        IOException closeFailure = null;
        if (closeSource)
        {
          try
          {
            source.close();
          }
          catch (IOException closeError)
          {
            closeFailure = closeError;
          }
        }
        if (closeTarget)
        {
          try
          {
            // The target is closed even when closing the source failed, and a failure here
            // overwrites the source's.
            target.close();
          }
          catch (IOException closeError)
          {
            closeFailure = closeError;
          }
        }
        if (closeFailure != null)
        {
          // a failure while closing replaces any failure while copying
          return closeFailure;
        }
      }
    }
    finally
    {
      // release our temporary buffer
      BufferPool.release(buffer);
    }
    // This is reached only when no close failed. It is null on success, otherwise the copy error,
    // and the buffer is already released.
    return ioError;
  }
}
