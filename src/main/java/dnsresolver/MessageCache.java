/*
 * Stores values per server and transport under random 16-bit slot numbers and hands each one back
 * once. put finds or creates the key's bucket under the map lock, then appends a node under that
 * bucket's lock. take looks the bucket up and unlinks the first node with the given slot.
 */
package dnsresolver;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

final class MessageCache {
	private final Map map = new HashMap<CacheKey, CacheBucket>();
	private static final SecureRandom RANDOM = new SecureRandom();


	public int put(byte[] server, boolean datagram, Object data) {
		CacheKey key = new CacheKey(server, datagram);
		CacheBucket bucket;
		synchronized (map) {
			bucket = (CacheBucket) map.get(key);
			if (bucket == null) {
				map.put(key, bucket = new CacheBucket(this));
			}
		}
		
		CacheNode node = new CacheNode(this);
		node.value = data;
		node.next = null;
		
		synchronized (bucket) {
			// The range is 0 to 65535 and slots are not checked for uniqueness, so take returns
			// the oldest node with a matching slot.
			node.slot = RANDOM.nextInt(0x10000);
			if (bucket.tail == null) {
				bucket.head = node;
			} else {
				bucket.tail.next = node;
			}
			bucket.tail = node;
		}
		
		return node.slot;
	}

	public Object take(byte[] server, boolean datagram, int slot) {
		CacheBucket bucket;
		synchronized (map) {
			bucket = (CacheBucket) map.get(new CacheKey(server, datagram));
		}
		
		if (bucket == null) {
			return null;
		}

		synchronized (bucket) {
			CacheNode prev = null, next, node;
			for (node=bucket.head; node!=null; prev=node,node=next) {
				next = node.next;
				
				if (node.slot == slot) {
					if (prev != null) {
						prev.next = node.next;
					} else {
						bucket.head = node.next;
					}
					// Removing the last node moves tail back to prev, or to null when the list
					// becomes empty.
					if (node.next == null) {
						bucket.tail = prev;
					}
					return node.value;
				}
			}
			return null;
		}
	}
}
