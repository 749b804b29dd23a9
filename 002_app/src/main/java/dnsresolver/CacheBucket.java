package dnsresolver;

final class CacheBucket {
	final MessageCache cache;
	CacheNode head, tail;
	int counter;
	
	CacheBucket(MessageCache owner) {
		this.cache = owner;
	} 
}
