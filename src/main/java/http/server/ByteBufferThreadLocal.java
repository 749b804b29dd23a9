/*
 * Gives each thread its own lazily created 256-byte heap buffer.
 */
package http.server;

import java.nio.ByteBuffer;

class ByteBufferThreadLocal extends ThreadLocal {
	@Override
	protected Object initialValue() {
		return allocateBuffer();
	}
	
	protected ByteBuffer allocateBuffer() {
		return ByteBuffer.allocate(256);
	}
}
