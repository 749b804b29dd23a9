package httpclient;

import net.channel.ChannelConnectorFactory;

/** An HTTP client over the service's connector, handed to the setup pages' router. */
public class HttpClientImpl {
    /**
     * Package-private, so other classes in httpclient can use the connector directly.
     */
    final ChannelConnectorFactory connector;

    public HttpClientImpl(ChannelConnectorFactory connector) {
        this.connector = connector;
    }
}
