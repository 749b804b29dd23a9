package app.vpn;

/**
 * The router page's host name through the proxy: handled as its address is, by
 * {@link Ipv4RequestHandler}.
 */
class FqdnRequestHandler extends Ipv4RequestHandler {

    /**
     * Only the type differs from Ipv4RequestHandler; the behaviour is the same.
     */
    FqdnRequestHandler(TunnelService service) {
        super(service);
    }
}
