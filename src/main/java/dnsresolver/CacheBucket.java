/*
 * Holds the first and last node of one key's linked list.
 */
package dnsresolver;

final class CacheBucket {
	final MessageCache cache;
	CacheNode head, tail;
	
	CacheBucket(MessageCache owner) {
		this.cache = owner;
	} 
}
