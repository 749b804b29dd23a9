/*
 * A channel that is both a read source and a write sink.
 */
package app.net.callbacks;

public interface DuplexChannel extends Channel, WriteSink, ReadSource {
    
}
