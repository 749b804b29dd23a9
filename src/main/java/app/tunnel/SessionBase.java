/*
 * Parses each incoming tunnel frame. An IPv4 packet from an authenticated peer is checked and
 * dispatched by protocol to the TCP, UDP or ICMP handler, with fragments routed through a
 * reassembler. Any other frame is read as a control message that may trigger authentication and
 * set a one-byte reply state. The same object is an output source: available reports a pending
 * reply, and the three-argument read emits it and resets the state to zero.
 */
package app.tunnel;

import app.link.TimerWheel;
import app.net.callbacks.ReadCallback;
import app.text.TextUtils;
import app.util.UtilException;
import app.window.MatchResult;
import app.window.WindowBuffer;
import frame.packet.CombinedFrame;
import frame.session.SessionFrame;
import frame.session.SessionType;
import net.prinemex.Address;
import net.ip.IpPacketHandler;
import timing2.Clock;
import gallatro.PacketHandler;
import util.hexdump.HexDump;

abstract class SessionBase implements ReadCallback, SessionFrame {
    /**
     * Caps the bytes the tunnel copies into one outgoing frame; read by
     * AbstractTunnelSession.write and ReconnectTask.
     */
    int maxPacketSize = 1500;
    /**
     * Set by the first accepted auth request. IPv4 frames are parsed only after that, and later
     * requests skip onAuthRequest.
     */
    private boolean authenticated = false;
    /**
     * Pending reply: 0 means none, any other value is the byte read emits, and -1 also sends
     * authCode.
     */
    private byte state = 0;
    private byte authCode = 0;
    private final WindowBuffer reassembler;
    final CombinedFrame tcpHandler;
    final PacketHandler udpHandler;
    final IpPacketHandler icmpHandler;
    private final TimerWheel statistics;

    public SessionBase(int clientAddress, int localAddress, Integer a, Integer b, CombinedFrame tcpHandler, PacketHandler udpHandler, IpPacketHandler icmpHandler, Clock clock, TimerWheel statistics) {
        this.reassembler = new WindowBuffer(16, clock, 10000);
        this.tcpHandler = tcpHandler;
        this.udpHandler = udpHandler;
        this.icmpHandler = icmpHandler;
        this.statistics = statistics;
    }

    @Override
    public void readEnd() {
        throw new UtilException();
    }

    @Override
    public int read(byte[] buffer, int offset, int length, int a, int b) {
        if (length != 0) {
            this.statistics.longTimeouts.add(length);
            this.statistics.expire(System.nanoTime());
            int checksum;
            // IPv4 needs the 20-byte minimum header and version nibble 4, so 0x45 passes. Anything
            // else, including IPv4 before authentication, is treated as a control message.
            if (length >= 20 && (buffer[offset] & 240) == 64 && this.authenticated) {
                // IHL counts 32-bit words: 0x45 gives 5 << 2 = 20 bytes.
                int headerLength = (buffer[offset] & 15) << 2;
                int totalLength = (buffer[offset + 2] & 255) << 8;
                totalLength += buffer[offset + 3] & 255;
                byte protocol;
                int payloadLength;
                // The total length must cover the header and fit in the frame, TTL must be
                // non-zero and the header at most 60 bytes; otherwise the packet is dropped
                // silently.
                if (totalLength >= headerLength && length >= totalLength && buffer[offset + 8] != 0 && headerLength <= 60) {
                    checksum = 0;
                    // Sums the header as big-endian 16-bit words from its end; with the checksum
                    // field included, a valid header folds to 0xFFFF.
                    for (int i = offset + headerLength; i > offset; ) {
                        checksum += (buffer[--i] & 255) | ((buffer[--i] & 255) << 8);
                    }
                    // Two folds are needed because the first can carry again: 0x2FFFE gives
                    // 0x10000, then 0x0001.
                    checksum = (checksum & 0xFFFF) + (checksum >> 16);
                    checksum = (checksum & 0xFFFF) + (checksum >> 16);
                    if (checksum != 0xFFFF) {
                        System.out.println("  IP  : Checksum error!");
                    } else if ((buffer[offset + 6] & 63) == 0 && buffer[offset + 7] == 0) {
                        // Byte 9 is the protocol (6 TCP, 17 UDP, 1 ICMP), each needing its minimum
                        // header. Handlers get the addresses at bytes 12 and 16 and the
                        // type-of-service byte.
                        protocol = buffer[offset + 9];
                        payloadLength = totalLength - headerLength;
                        if (protocol == 6 && payloadLength >= 20) {
                            this.tcpHandler.receive(new Address(buffer, offset + 12),
                                    new Address(buffer, offset + 16), buffer[offset + 1],
                                    buffer, offset + headerLength, payloadLength);
                        } else if (protocol == 17 && payloadLength >= 8) {
                            this.udpHandler.handlePacket(new Address(buffer, offset + 12),
                                    new Address(buffer, offset + 16), buffer[offset + 1],
                                    buffer, offset + headerLength, payloadLength);
                        } else if (protocol == 1 && payloadLength >= 1) {
                            this.icmpHandler.handleIcmp(new Address(buffer, offset + 12),
                                    new Address(buffer, offset + 16), buffer[offset + 1],
                                    buffer, offset + headerLength, payloadLength);
                        } else {
                            System.out.println("Unkown/short IP Packet:");
                            HexDump.dump(buffer, offset, length);
                        }
                    } else {
                        // fragmented packet: hand it to the reassembler
                        MatchResult result = this.reassembler.find(buffer, offset, length);
                        if (result != null) {
                            byte[] resultBytes = result.data;
                            int resultOffset = result.offset;
                            int resultLength = result.length;
                            headerLength = (resultBytes[resultOffset] & 15) << 2;
                            payloadLength = resultLength - headerLength;
                            length = payloadLength;
                            protocol = resultBytes[resultOffset + 9];
                            if (protocol == 6 && payloadLength >= 20) {
                                this.tcpHandler.receive(new Address(resultBytes,
                                        resultOffset + 12), new Address(resultBytes, resultOffset + 16),
                                        resultBytes[resultOffset + 1], resultBytes,
                                        resultOffset + headerLength, payloadLength);
                            } else if (protocol == 17 && payloadLength >= 8) {
                                this.udpHandler.handlePacket(new Address(resultBytes,
                                        resultOffset + 12), new Address(resultBytes, resultOffset + 16),
                                        resultBytes[resultOffset + 1], resultBytes,
                                        resultOffset + headerLength, payloadLength);
                            } else {
                                System.out.println("Unkown/short IP Packet:");
                                HexDump.dump(resultBytes, resultOffset, resultLength);
                            }
                        }
                    }
                }
            } else {
                int optionLength;
                int cmdLength;
                int hostLength;
                int userLength;
                int passLength;
                String hostname;
                // Type 16 carries four length bytes and then four UTF-8 strings, accepted only at
                // an exact total: lengths 3, 4, 5, 6 need 5 + 18 = 23 bytes.
                if (length >= 5 && buffer[offset] == 16) {
                    optionLength = buffer[offset + 1] & 255;
                    cmdLength = buffer[offset + 2] & 255;
                    hostLength = buffer[offset + 3] & 255;
                    userLength = buffer[offset + 4] & 255;
                    if (length == 5 + optionLength + cmdLength + hostLength + userLength) {
                        this.state = 1;
                        // Offset of the fourth string, after the header and the first three.
                        passLength = offset + 5 + optionLength + cmdLength + hostLength;
                        hostname = TextUtils.fromUtf8Bytes(buffer, passLength, userLength);
                        // A fourth string starting with '?' changes the reply from 1 to 2.
                        if (hostname != null && hostname.length() > 0 && hostname.charAt(0) == 63) {
                            this.state = 2;
                        }

                        if (!this.authenticated) {
                            this.onAuthRequest(TextUtils.fromUtf8Bytes(buffer, offset + 5, optionLength),
                                    TextUtils.fromUtf8Bytes(buffer, offset + 5 + optionLength, cmdLength),
                                    TextUtils.fromUtf8Bytes(buffer, offset + 5 + optionLength + cmdLength, hostLength), hostname);
                            this.authenticated = true;
                        }
                    }
                } else if (length >= 2 && buffer[offset] == 18 && (buffer[offset + 1] & 248) == 152) {
                    if (length == 2) {
                        this.state = 3;
                        this.onAuthStatus(buffer[offset + 1] & 7);
                    }
                } else if (length >= 2 && buffer[offset] == 23) {
                    int code = buffer[offset + 1] & 255;
                    switch(code) {
                        case 1:
                            if (length >= 5) {
                                optionLength = buffer[offset + 2] & 255;
                                cmdLength = buffer[offset + 3] & 255;
                                hostLength = buffer[offset + 4] & 255;
                                if (length == 5 + optionLength + cmdLength + hostLength) {
                                    this.state = 1;
                                    if (!this.authenticated) {
                                        this.onAuthRequest(TextUtils.fromUtf8Bytes(buffer, offset + 5, optionLength),
                                                TextUtils.fromUtf8Bytes(buffer, offset + 5 + optionLength, cmdLength),
                                                TextUtils.fromUtf8Bytes(buffer, offset + 5 + optionLength + cmdLength, hostLength), "");
                                        this.authenticated = true;
                                    }
                                }
                            }
                            break;
                        default:
                            this.state = -1;
                            this.authCode = 1;
                    }
                }
            }
        }

        return length;
    }

    @Override
    public SessionType getType2() {
        return SessionType.AUTH;
    }

    @Override
    public boolean available() {
        return this.state != 0;
    }

    @Override
    public int read(byte[] bs, int offset, int length) {
        int ret;
        if (this.state == 0) {
            ret = 0;
        } else {
            bs[offset] = this.state;
            if (this.state == -1) {
                bs[offset + 1] = this.authCode;
                this.state = 0;
                ret = 2;
            } else {
                this.state = 0;
                ret = 1;
            }
        }

        return ret;
    }

    public abstract void onAuthStatus(int i);

    public abstract boolean onAuthRequest(String str, String str2, String str3, String str4);
}
