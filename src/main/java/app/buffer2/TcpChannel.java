package app.buffer2;

import app.window.ChunkInfo;
import java.nio.ByteBuffer;

/**
 * A TCP connection handed out by the ConnectionManager.
 */
public interface TcpChannel extends ChunkInfo {

   public ByteBuffer getReadBuffer();

   public boolean isConnected();

   public int getWindow();

   public int getMss();

   public boolean isFinished();

   public ByteBuffer getWriteBuffer();

   public int getState();

   public void shutdown();

   public void flush();

   public int getAvailable();

}
