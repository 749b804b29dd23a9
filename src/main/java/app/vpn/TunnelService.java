/*
 * Base service that, in its constructor, builds DNS, stats, proxy and HTTP handling and three
 * tunnel acceptors on one Dispatcher; subclasses supply the onStart, onConnect and onWifi
 * callbacks. A static DnsCache is pre-filled with answers that map fixed router host names to one
 * address constant. Storage keeps these values across restarts: the RSA key pair under ck, the
 * earliest time seen under id, the connected flag under ip, plus the stats secret and the stats
 * port. Every listener it opens goes into closeables for stop, and throttled channels held in
 * disableables follow the wifiDirect flag.
 */
package app.vpn;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import addr.Prober;
import app.holder.ObjectHolder;
import app.link.Link;
import app.stats.ListenerRegistry;
import app.stats.StatsHttpHandler;
import app.storage.Storage;
import app.sync.TaskScheduler;
import app.tunnel.AbstractTunnelSession;
import app.tunnel2.CipherSession;
import app.tunnel2.CipherStreamSession;
import auth.Authenticator;
import app.auth.AuthResolver;
import cert.RsaKeyPairFactory;
import cert.RsaKeys;
import codec2.BooleanDecoder;
import codec2.BooleanSerializer;
import codec2.IntegerDecoder;
import codec2.IntegerSerializer;
import connections.ConnectionCache;
import connections.ConnectionSettings;
import connections.NetworkType;
import dns.DnsProxy;
import digest.Block8;
import dnscache.DnsCache;
import dnscache.DnsPacketBuilder;
import dnsresolver.QueryHandler;
import dnsresolver.Question;
import dnsresolver.Resolver;
import dnsresolver.Transport;
import expiry.Disableable;
import forwarding.HandlerRegistry;
import socks.SocksListener;
import handles.HandlePairFactory;
import http.transfer.ResponseHelper;
import httpclient.HttpClientImpl;
import keytree.PathMatcher;
import net.StringConsumer;
import net.prinemex.Address;
import net.prinemex.HostPort;
import net.prinemex.HostnameAddress;
import net.channel.ChannelConnectorFactory;
import net.renvatec.PayloadVisitor;
import net.pelvito.Dispatcher;
import app.config.Config;
import app.session.Subscriptions;
import ports.PortListener;
import ports.PortManager;
import ports.PortType;
import stream2.ForwardingSessionFactory;
import stream2.SessionFactory;
import timing2.Clock;

public abstract class TunnelService {
    /**
     * Static, so every TunnelService instance shares it. synchronizedList guards single calls, but
     * iterating the list directly still requires holding its lock.
     */
    final static List connections = Collections.synchronizedList(new ArrayList()); // added on the loop, copied by the service
    /**
     * Built once when the class loads, before any constructor runs.
     */
    private static final DnsCache dnsCache = createSecret();
    private static final Config defaultConfig = new Config();

    /**
     * Shared id source, advanced in ServerAcceptor.onAccepted and wrapped from 100000 back to 3.
     */
    static int connectionCounter = 3;

    private final Dispatcher dispatcher;
    final Clock eventLoop;
    private final Prober prober;
    private final ListenerRegistry listenerRegistry;
    final PayloadVisitor payloadVisitor;
    private final PathMatcher pathMatcher;
    private final List closeables;
    /**
     * Backed by a WeakHashMap, so a registered Disableable drops out once nothing else references
     * it. The set is not synchronized itself, so adding and the walk in setWifiDirect both go
     * through synchronized methods.
     */
    private final Set disableables;
    final int mtu;
    final TaskScheduler executor;
    final Link config;
    private final AuthResolver authResolver;
    final Storage storage;
    final StatsHttpHandler timer;
    int statsPort;
    /** The proxy's own routing, for requests the service turns elsewhere. */
    final SocksListener proxyRoutes;
    private final Transport transport;
    private final QueryHandler queryHandler;
    final SessionFactory sessionFactory;
    /**
     * Seconds since a fixed millisecond offset, as computed in the constructor; it only ever moves
     * down and is stored under id.
     */
    int lastSyncTime;
    boolean connected;
    protected boolean wifiDirect;
    final CertificateFactory keyStore;

    private static DnsCache createSecret() {
        DnsCache cache = new DnsCache();
        String[] aliases = {"webui.router-panel.example", "ui.router-panel.example", "gui.router-panel.example",
                "webgui.router-panel.example", "web.router-panel.example", "router.ip"};

        for (String alias : aliases) {
            Question[] questions = {new Question(alias, 1, 1)};
            byte[] response = DnsPacketBuilder.buildQuery(258, 0, true, true, questions[0], 0,
                    new Address(0xc0a8ea01).bytes);

            // Integer.MAX_VALUE milliseconds is about 24.8 days after class load, and the sum is a
            // long, so it cannot overflow.
            long expiryTime = System.currentTimeMillis() + Integer.MAX_VALUE;
            // Each answer is stored once for each value of the boolean flag, so lookups made with
            // either flag find it.
            cache.sendCached(0, true, questions, response, 0, response.length, expiryTime);
            cache.sendCached(0, false, questions, response, 0, response.length, expiryTime);
        }

        return cache;
    }

    public TunnelService(Dispatcher dispatcher, Link config, PortListener portListener, Clock eventLoop,
                         Prober prober, ListenerRegistry listenerRegistry, AuthResolver authResolver,
                         Storage storage, PathMatcher routerPathMatcher, PathMatcher pathMatcher,
                         PayloadVisitor payloadVisitor, StringConsumer stringConsumer, byte[] data, int mtu) {
        this.dispatcher = dispatcher;
        this.eventLoop = eventLoop;
        this.prober = prober;
        this.listenerRegistry = listenerRegistry;
        this.payloadVisitor = payloadVisitor;
        this.pathMatcher = pathMatcher;
        this.closeables = new ArrayList(5);
        this.disableables = Collections.newSetFromMap(new WeakHashMap());
        this.mtu = mtu;
        this.executor = new ExecutorAdapter(this, dispatcher);
        this.config = config;
        this.authResolver = authResolver;
        this.storage = storage;

        // createStatsHandler reads storage and adds to closeables, so it must run after both are
        // assigned above; it returns null if it hits a RuntimeException.
        this.timer = createStatsHandler(this.config, defaultConfig, 0xc0a8ea64);
        this.transport = new DnsProxy(dispatcher, eventLoop, defaultConfig);
        // The resolver works over the pre-filled static cache and the DnsProxy transport, and
        // sessionFactory is built on top of this resolver.
        this.queryHandler = new Resolver(dnsCache, this.transport, DnsPacketBuilder.DEFAULT_FLAGS);
        this.sessionFactory = new ForwardingSessionFactory(dispatcher, this.queryHandler);

        KeyPair keyPair = null;

        if (storage.contains("ck")) {
            try {
                keyPair = (KeyPair) storage.get("ck", new RsaKeyPairFactory());
            } catch (Exception ignored) {
            }
        }

        // A stored key pair that is missing or fails to decode leads to a new 1024-bit pair, which
        // overwrites the ck entry.
        if (keyPair == null) {
            keyPair = RsaKeys.generateKeyPair(1024);
            storage.put("ck", RsaKeys.keyPairCodec, keyPair);
        }

        // Starting at Integer.MAX_VALUE means that, without a readable stored id, the comparison
        // below always takes the current time.
        this.lastSyncTime = Integer.MAX_VALUE;

        if (storage.contains("id")) {
            try {
                this.lastSyncTime = (Integer) storage.get("id", new IntegerDecoder());
            } catch (Exception ignored) {
            }
        }

        // Example: a clock 86,400,000 ms past the offset gives 86400 seconds.
        int unixTime = (int) ((System.currentTimeMillis() - 1440000000000L) / 1000L);

        // Only a smaller value replaces the stored one, so id keeps the earliest time seen; the
        // value in memory changes even if the storage write fails.
        if (unixTime < this.lastSyncTime) {
            try {
                this.lastSyncTime = unixTime;

                storage.put("id", IntegerSerializer.INSTANCE, this.lastSyncTime);
            } catch (Exception ignored) {
            }
        }

        Boolean storedIp = null;

        if (storage.contains("ip")) {
            try {
                storedIp = (Boolean) storage.get("ip", new BooleanDecoder());
            } catch (Exception ignored) {
            }
        }

        // A missing or unreadable ip entry counts as not connected.
        this.connected = storedIp == Boolean.TRUE;
        // 1814400 seconds are 21 days
        this.wifiDirect = !this.connected && unixTime - this.lastSyncTime > 1814400;

        // Example: lastSyncTime 1000 and unixTime 1815401 give 1814401 > 1814400, so wifiDirect is
        // on. onWifi is abstract and called from this constructor, so a subclass override runs
        // before that subclass's own field initializers.
        onWifi(this.wifiDirect);

        this.keyStore = new CertificateFactory(keyPair);

        PortManager portManager = new PortManager(storage);
        ChannelConnectorFactory connectorFactory = new ChannelConnectorFactory(dispatcher);
        HttpClientImpl httpClient = new HttpClientImpl(connectorFactory);

        HandlePairFactory pairFactory = new HandlePairFactory(connectorFactory, null);
        HandlerRegistry registry = new HandlerRegistry();
        // proxyRoutes is the registry's default handler. The two entries below route port 80 on
        // the fixed address and port 80 on one router host name to the service's own request
        // handlers.
        this.proxyRoutes = registry.defaultHandler;

        registry.addHandler(new HostPort(new Address(192, 168, 234, 1), 80),
                new Ipv4RequestHandler(this));
        registry.addHandler(new HostPort(new HostnameAddress("webui.router-panel.example"), 80),
                new FqdnRequestHandler(this));

        ConnectionSettings connectionSettings = new ConnectionSettings(NetworkType.LAN_PROXY,
                false, false, false);

        // One acceptor for each tunnel PortType, each with its own ConnectionFactory;
        // createAcceptor submits each one to the dispatcher at once.
        this.closeables.add(createAcceptor(dispatcher, PortType.PPP, portManager, portListener,
                new PlainConnectionFactory(this, dispatcher)));
        this.closeables.add(createAcceptor(dispatcher, PortType.SSTP, portManager, portListener,
                new TlsConnectionFactory(this, dispatcher)));
        this.closeables.add(createAcceptor(dispatcher, PortType.IP, portManager, portListener,
                new DirectConnectionFactory(this, dispatcher)));

        Authenticator auth = ConnectionCache.INSTANCE.getConnection(connectionSettings, pairFactory);

        ProxyStartCallback proxyCallback = new ProxyStartCallback(this, portManager, portListener,
                connectorFactory, auth, registry);
        HostRequestHandler hostHandler = new HostRequestHandler(this, registry, eventLoop);

        this.closeables.add(Subscriptions.subscribe(connectorFactory,
                new HostPort(null, portManager.getPort(PortType.PROXY)), auth, false,
                proxyCallback, hostHandler));

        ExpiryTrackingHttpHandler router = new ExpiryTrackingHttpHandler(this, portManager, this.keyStore,
                routerPathMatcher, httpClient, stringConsumer, data, payloadVisitor);
        HttpListener listener = new HttpListener(this, portManager, portListener,
                connectorFactory, router);

        // HttpListener is the callback here, so a bind failure on the HTTP port can retry on
        // another port.
        this.closeables.add(ResponseHelper.openStream(connectorFactory,
                new HostPort(null, portManager.getPort(PortType.HTTP)), listener, router, 16384));
    }

    /**
     * The acceptor is submitted before it is returned, so it is already registered with the
     * dispatcher when the caller adds it to closeables. ServerAcceptor.handleError also calls this
     * method to start a replacement.
     */
    Closeable createAcceptor(Dispatcher dispatcher, PortType portType,
                             PortManager portManager, PortListener portListener,
                             ConnectionFactory connectionFactory) {
        ServerAcceptor acceptor = new ServerAcceptor(this, portManager.getPort(portType), 32768,
                portType, portManager, portListener, connectionFactory, dispatcher);

        dispatcher.submit(acceptor);

        return acceptor;
    }

    /**
     * Close errors are ignored so that every listener gets its close call; the list is then
     * cleared, so a second stop finds nothing left to close.
     */
    public void stop() {
        for (Closeable closeable : (List<Closeable>) this.closeables) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }

        this.closeables.clear();
    }

    /**
     * Acts only when the value changes. It stores the flag under ip, then turns wifiDirect off
     * when connected, or applies the same 21-day rule as the constructor when disconnected.
     */
    public void setConnected(boolean connected) {
        if (this.connected != connected) {
            this.connected = connected;

            try {
                this.storage.put("ip", BooleanSerializer.INSTANCE, connected);
            } catch (Exception ignored) {
            }

            if (connected) {
                setWifiDirect(false);
            } else {
                int unixTime = (int) ((System.currentTimeMillis() - 1440000000000L) / 1000L);

                setWifiDirect(unixTime - this.lastSyncTime > 1814400);
            }
        }
    }

    /**
     * Pushes the new state to every Disableable still referenced, then to the subclass through
     * onWifi.
     */
    final synchronized void setWifiDirect(boolean wifiDirect) {
        this.wifiDirect = wifiDirect;

        for (Disableable disableable : (Set<Disableable>) this.disableables) {
            disableable.setEnabled(wifiDirect);
        }

        onWifi(wifiDirect);
    }

    /** Keeps a listener that was opened anew, so that {@link #stop()} closes it too. */
    synchronized void addCloseable(Closeable closeable) {
        this.closeables.add(closeable);
    }

    synchronized void addDisableable(Disableable disableable) {
        this.disableables.add(disableable);
    }

    private StatsHttpHandler createStatsHandler(Link config, Config defaultConfig, int interfaceIp) {
        try {
            Block8 secret = null;

            if (this.storage.contains("secret")) {
                secret = (Block8) this.storage.getStream("secret", new Block8());
            }

            // A missing secret entry, or a null from getStream, leads to a new random secret,
            // which is stored.
            if (secret == null) {
                secret = Block8.random();

                this.storage.putStream("secret", secret);
            }

            StatsHttpHandler timer = new StatsHttpHandler(this.dispatcher, config, this.eventLoop,
                    defaultConfig, interfaceIp, secret, this.listenerRegistry, this.pathMatcher);

            // the stats page's port: 9876, unless the setting "statsPort" gives another
            int port = this.storage.contains("statsPort") ? (Integer) this.storage.get("statsPort", new IntegerDecoder()) : 9876;
            this.closeables.add(timer.listen(port));
            this.statsPort = port;

            return timer;
        } catch (RuntimeException ex) {
            ex.printStackTrace();

            return null;
        }
    }

    /**
     * The three session builders follow one pattern. A DnsInterceptor and a DnsPacketHandler share
     * one ObjectHolder, the session is built with both, and only then is each handler pointed back
     * at the session, which did not exist when the handlers were built.
     */
    CipherSession createCipherSession(Dispatcher dispatcher, StatsHttpHandler statsHandler,
                                      Link config, int mtu, String address) {
        ObjectHolder holder = new ObjectHolder(this.payloadVisitor);
        DnsInterceptor upstream = new DnsInterceptor(statsHandler, 0xc0a8ea01,
                this.sessionFactory, holder);
        DnsPacketHandler downstream = new DnsPacketHandler(0xc0a8ea01, this.queryHandler, holder);

        HotspotSession session = new HotspotSession(this, dispatcher, "123", 0xc0a8ea64, 0xc0a8ea01,
                0xc0a8ea01, null, this.eventLoop, this.prober, upstream, downstream, config,
                mtu, address, defaultConfig, this.authResolver);

        upstream.upstream = session;
        downstream.upstream = session;

        return session;
    }

    final CipherStreamSession createStreamSession(Dispatcher dispatcher, StatsHttpHandler statsHandler,
                                              Link config, int mtu, String address) {
        ObjectHolder holder = new ObjectHolder(this.payloadVisitor);
        DnsInterceptor upstream = new DnsInterceptor(statsHandler, 0xc0a8ea01,
                this.sessionFactory, holder);
        DnsPacketHandler downstream = new DnsPacketHandler(0xc0a8ea01, this.queryHandler, holder);

        SstpConnection session = new SstpConnection(this, "ExampleServer", dispatcher, "123",
                0xc0a8ea64, 0xc0a8ea01, 0xc0a8ea01, null, this.eventLoop, this.prober, upstream,
                downstream, config, mtu, address, defaultConfig, this.authResolver);

        upstream.upstream = session;
        downstream.upstream = session;

        return session;
    }

    final AbstractTunnelSession createTunnelSession(Dispatcher dispatcher,
                                                    StatsHttpHandler statsHandler,
                                                    Link config, int mtu, String address) {
        ObjectHolder holder = new ObjectHolder(this.payloadVisitor);
        DnsInterceptor upstream = new DnsInterceptor(statsHandler, 0xc0a8ea01,
                this.sessionFactory, holder);
        DnsPacketHandler downstream = new DnsPacketHandler(0xc0a8ea01, this.queryHandler, holder);

        VpnConnection session = new VpnConnection(this, dispatcher, (byte) -2, 0xc0a8ea64,
                0xc0a8ea01, 0xc0a8ea01, null, this.eventLoop, this.prober, upstream, downstream,
                config, mtu, address, defaultConfig, this.authResolver);

        upstream.upstream = session;
        downstream.upstream = session;

        return session;
    }

    /**
     * With copy true the iterator runs over a snapshot that later additions do not affect. With
     * copy false it runs over the live synchronized list, which must be locked while iterating.
     */
    public Iterator connectionsIterator(boolean copy) {
        return copy ? new ArrayList(connections).iterator() : connections.iterator();
    }

    /**
     * Called from ConnectionHandler.finishClose with the id of the connection that is closing.
     */
    protected abstract void onStart(int connectionId);

    /**
     * Called from ServerAcceptor.onAccepted after the new ConnectionInfo has been added to
     * connections.
     */
    protected abstract void onConnect(int connectionId, long startTime, String address);

    /**
     * Called from the constructor and from setWifiDirect with the new flag value.
     */
    protected abstract void onWifi(boolean enabled);
}
