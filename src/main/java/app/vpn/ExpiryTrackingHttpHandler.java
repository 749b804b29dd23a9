package app.vpn;

import app.http.HttpRequestRouter;
import http.HttpHeaders;
import http.HttpStatus;
import http.transfer.ResponseWriter;
import httpclient.HttpClientImpl;
import keytree.PathMatcher;
import messages.GotHttpRequestMessage;
import net.StringConsumer;
import net.prinemex.HandshakeState;
import net.prinemex.HostPort;
import net.renvatec.PayloadVisitor;
import ports.PortManager;

/**
 * The setup pages (port 8820): the instructions from the assets, and the certificate
 * of the SSTP server, made for the address the browser reached, at /cert.pem.
 */
class ExpiryTrackingHttpHandler implements HttpRequestRouter {
    final TunnelService service;
    private final PortManager portManager;
    private final CertificateFactory keyStore;
    private final PathMatcher pages;
    private final HttpClientImpl httpClient;
    private final StringConsumer addressConsumer;
    private final byte[] deviceId;
    private final PayloadVisitor payloadVisitor;

    ExpiryTrackingHttpHandler(TunnelService service, PortManager portManager, CertificateFactory keyStore,
                              PathMatcher pages, HttpClientImpl httpClient, StringConsumer addressConsumer,
                              byte[] deviceId, PayloadVisitor payloadVisitor) {
        this.service = service;
        this.portManager = portManager;
        this.keyStore = keyStore;
        this.pages = pages;
        this.httpClient = httpClient;
        this.addressConsumer = addressConsumer;
        this.deviceId = deviceId;
        this.payloadVisitor = payloadVisitor;
    }

    @Override
    public void onComplete(ResponseWriter response) {
        // Every request is reported, including ones that end in a 404.
        payloadVisitor.visit(new GotHttpRequestMessage());
        String path = response.getPath();
        HttpHeaders headers = new HttpHeaders();
        headers.setNoCacheHeaders();
        // The certificate is made for the address taken from the request tag, so each reached
        // address gets a matching one. The casts assume the tag is a HandshakeState whose source
        // is a HostPort.
        if (path.equals("/cert.pem")) {
            HostPort local = (HostPort) ((HandshakeState) response.getRequestTag()).source;
            headers.set("Content-Type", "application/x-x509-ca-cert");
            response.sendOk(headers, keyStore.getCertificate(local.address).certificates);
            return;
        }
        // "/" serves index.html. Other paths drop the leading slash and are matched by segment, so
        // "/css/main.css" looks up {"css", "main.css"}.
        byte[][] file = pages.match((path.equals("/") ? "index.html" : path.substring(1)).split("/"));
        if (file == null) {
            response.sendStatusLine(HttpStatus.NOT_FOUND);
            return;
        }
        // Only names ending in .css get a CSS type; every other page found is sent as HTML.
        headers.set("Content-Type", path.endsWith(".css") ? "text/css; charset=UTF-8" : "text/html; charset=UTF-8");
        response.sendOk(headers, file);
    }
}
