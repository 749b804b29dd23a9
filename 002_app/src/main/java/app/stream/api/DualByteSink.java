package app.stream.api;

public interface DualByteSink extends ByteSinkBase, ByteSinkWriter {
}
