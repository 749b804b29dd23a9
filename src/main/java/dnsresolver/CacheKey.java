/*
 * Keys the message cache by server address bytes and a transport flag. The hash packs the first
 * four bytes into one int, so a key needs at least four bytes.
 */
package dnsresolver;

final class CacheKey {
	public final byte[] bytes;
	public final boolean flag;
	private final int hash;


	public CacheKey(byte[] ip, boolean udp) {
		this.bytes = ip;
		this.flag = udp;
		this.hash = ((ip[0] & 0xFF) << 24) | ((ip[1] & 0xFF) << 16) | ((ip[2] & 0xFF) << 8) | (ip[3] & 0xFF);
	}

	@Override public boolean equals(Object object) {
		if (!(object instanceof CacheKey)) return false;
		if (object == this) return true;
		CacheKey k = (CacheKey) object;
		if (k.hash != hash) return false;
		if (k.flag != flag) return false;
		if (k.bytes.length != bytes.length) return false;
		// Bytes 0 to 3 already matched through the hash, so only later bytes are compared.
		for (int i=4; i<bytes.length; i++) {
			if (k.bytes[i] != bytes[i]) return false;
		}
		return true;
	}

	@Override public int hashCode() {
		return hash;
	}
}
