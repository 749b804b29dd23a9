/*
 * Lists the message kinds, each with a hand-assigned one-byte code. As a ByteSupplier, next()
 * returns that same code on every call. The codes do not depend on ordinals, so reordering the
 * constants keeps every code the same.
 */
package messages;

import net.renvatec.ByteSupplier;

public enum MessageType implements ByteSupplier {
    SCREEN_CHANGE(10),
    PAGE_LOAD(11),

    DONATE_LOADED(20),
    DONATE_CLICK(25),
    DONATE_CLICK_LONG(26),
    DONATE_RESULT(27),

    RATE_CLICK(30),
    SHARE_CLICK(31),
    RATE_LATER_CLICK(32),

    SERVICE_START(50),
    SERVICE_STOP(51),
    WIFI_DIRECT_ON(55),

    WIFI_DIRECT_FAILED(56),
    WIFI_CLIENT_CONNECT(58),
    SOCKET_CONNECT(60),
    SOCKET_DISCONNECT(61),

    SOCKET_DISCONNECT_NI(62),
    MODEM_CONNECT(65),
    MODEM_DISCONNECT(66),
    RAW_MODEM_CONNECT(67),

    RAW_MODEM_LOGGED_IN(68),
    RECONNECTABLE_EVENT(69),
    BLUETOOTH_PAIRING(70),
    TRANSPORT_WORKING(75),

    GOT_HTTP_REQUEST(76),
    LINK_TAG(80),
    INSTALL_REFERRER(81),
    EXTERNAL_DIRECTORY(90),

    BENCHMARK(120),
    POWER(121),
    POWER_UPDATE(122);

    public final byte code;

    MessageType(int code) {
        // The cast keeps only the low 8 bits, so any code above 127 would become a negative byte.
        this.code = (byte) code;
    }

    @Override
    public byte next() {
        return code;
    }
}
