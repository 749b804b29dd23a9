/*
 * Network helpers that list local interface addresses grouped by interface, find the local address
 * the OS would route outbound UDP through, and render addresses as text. formatSocketAddress and
 * formatInetAddress both hand their bytes to formatIp, which writes dotted IPv4 or compressed
 * IPv6. The methods keep no state.
 */
package net;

import util.AuthResult;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

public class NetUtils
{
	public static final byte[] IPV4_MASK = new byte[]{8, 8, 8, 8};
	public static final byte[] IPV6_PREFIX_A = new byte[]{32, 1, 72, 96, 72, 96, 0, 0, 0, 0, 0, 0, 0, 0, -120, -120};
	public static final byte[] IPV6_PREFIX_B = new byte[]{32, 1, 72, 96, 72, 96, 0, 0, 0, 0, 0, 0, 0, 0, -120, 68};
	public static final byte[] DNS_MASK = new byte[]{8, 8, 4, 4};
	public static final byte[] IPV4_LOOPBACK = new byte[]{127,0,0,1};
	public static final byte[] IPV6_LOOPBACK = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1};

	/**
	 * An address is skipped if it is loopback while lookback is false, link-local while
	 * linkLocalAddress is false, or not IPv4 while allowIPv6 is false. Kept addresses are grouped
	 * under the interface display name. Any failure returns null, not a partial list.
	 */
	public static Collection<AuthResult<String, List<InetAddress>>> listAddresses(boolean lookback, boolean linkLocalAddress, boolean allowIPv6)
	{
		try
		{
			Collection<AuthResult<String, List<InetAddress>>> addresses = new ArrayList<>();

			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			while (nets.hasMoreElements())
			{
				NetworkInterface net = nets.nextElement();

				Enumeration<InetAddress> inetAddresses = net.getInetAddresses();
				// Created on the first kept address, so an interface whose addresses are all
				// skipped adds no entry.
				AuthResult<String, List<InetAddress>> i = null;
				while (inetAddresses.hasMoreElements())
				{
					InetAddress address = inetAddresses.nextElement();

					if (!lookback && address.isLoopbackAddress())
					{

					}
					else if (!linkLocalAddress && address.isLinkLocalAddress())
					{

					}
					else if (allowIPv6 || address instanceof Inet4Address)
					{
						if (i == null)
						{
							i = new AuthResult<>(net.getDisplayName(), new ArrayList<InetAddress>());
							addresses.add(i);
						}
						i.second().add(address);
					}
				}
			}
			return addresses;
		}
		catch (Throwable ignored)
		{

		}

		return null;
	}

	/**
	 * Connecting a UDP socket sends no packet; it only makes the OS pick a route, whose source
	 * address getLocalAddress then reports. If the socket cannot be created or connected, the
	 * stack trace is printed and null is returned.
	 */
	public static InetAddress getLocalAddress()
	{
		InetAddress addr = null;
		DatagramSocket s = null;
		try
		{
			s = new DatagramSocket();
			s.connect(Inet4Address.getByAddress(dnscache.DnsPacketBuilder.DEFAULT_FLAGS), 53); // the upstream DNS server (setting "securetether.dns")
			addr = s.getLocalAddress();
		}
		catch (Throwable w)
		{
			w.printStackTrace();
		}
		finally
		{
			try
			{
				if (s != null)
				{
					s.close();
				}
			}
			catch (Throwable ignored)
			{
			}
		}

		return addr;
	}

	public static String formatSocketAddress(SocketAddress socketAddress)
	{
		String s;
		if (socketAddress instanceof InetSocketAddress)
		{
			InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
			s = formatIp(inetSocketAddress.getAddress().getAddress()) + ":" + inetSocketAddress.getPort();
		}
		else
		{
			s = socketAddress == null ? "null" : socketAddress.toString();
		}
		return s;
	}

	public static String formatInetAddress(InetAddress inetAddress)
	{
		byte[] bytes = inetAddress.getAddress();
		return formatIp(bytes);
	}

	/**
	 * Bytes are masked with 0xff because Java bytes are signed, so -1 prints as 255. Lengths other
	 * than 4 or 16 give "invalid".
	 */
	public static String formatIp(byte[] bytes)
	{
		String s;
		if (bytes.length == 4)
		{
			s = (bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "." + (bytes[2] & 0xff) + "." + (bytes[3] & 0xff);
		}
		else if (bytes.length == 16)
		{
			int len = bytes.length;

			// find the longest run (more than one group) of zero groups for "::" compression
			boolean allZeroes = true;
			// bii is the byte offset of the best zero run (-1 for none) and bi its length in
			// groups. Starting bi at 1 keeps a lone zero group uncompressed. A tie keeps the
			// earlier run, since only a strictly longer run replaces it.
			int bii = -1;
			int bi = 1;
			int bset = 0;
			int runStart = 0;
			for (int i = 0; i < len; i += 2)
			{
				if (bytes[i] == 0 && bytes[i + 1] == 0)
				{
					if (allZeroes)
					{
						runStart = i;
						allZeroes = false;
					}
					bset++;
				}
				else
				{
					if (bset > bi)
					{
						bi = bset;
						bii = runStart;
					}
					allZeroes = true;
					bset = 0;
				}
			}

			// A run that reaches the last group is never closed inside the loop, so it is checked
			// here. For example, 1:0:0:0:0:0:0:0 gives bii=2, bi=7 and prints 1::.
			if (bset > bi)
			{
				bi = bset;
				bii = runStart;
			}

			StringBuilder sb = new StringBuilder();
			boolean first;
			int i;
			if (bii == -1)
			{
				first = true;
				for (i = 0; i < len; i += 2)
				{
					if (!first)
					{
						sb.append(':');
					}
					else
					{
						first = false;
					}
					int n = ((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff);
					sb.append(Integer.toHexString(n));
				}
				s = sb.toString();
			}
			else if (bii == 0 && bi == 5 && bytes[len - 6] == -1 && bytes[len - 5] == -1)
			{
				int b12 = bytes[len - 4] & 0xff;
				int b13 = bytes[len - 3] & 0xff;
				int b14 = bytes[len - 2] & 0xff;
				int b15 = bytes[len - 1] & 0xff;
				sb.append("::ffff:" + b12 + "." + b13 + "." + b14 + "." + b15);
				s = sb.toString();
			}
			else
			{
				// Trace fe80:0:0:0:0:0:0:1: bii=2 and bi=6, so the first loop prints fe80 and the
				// second starts at byte 14 and prints 1, giving fe80::1. An all-zero input prints
				// just ::.
				first = true;
				for (i = 0; i < bii; i += 2)
				{
					if (!first)
					{
						sb.append(':');
					}
					else
					{
						first = false;
					}
					int n = ((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff);
					sb.append(Integer.toHexString(n));
				}

				sb.append("::");

				first = true;
				for (i = bii + (bi*2); i < len; i += 2)
				{
					if (!first)
					{
						sb.append(':');
					}
					else
					{
						first = false;
					}
					int n = ((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff);
					sb.append(Integer.toHexString(n));
				}

				s = sb.toString();
			}
		}
		else
		{
			s = "invalid";
		}
		return s;

	}

}
