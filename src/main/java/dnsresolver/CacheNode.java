/*
 * One list entry: a random slot number, its value and the next node.
 */
package dnsresolver;

final class CacheNode {
	final MessageCache cache;
	int slot;
	Object value;
	CacheNode next;
	
	CacheNode(MessageCache owner) {
		this.cache = owner;
	}
}
