/*
 * Empty Sentinel implementation with no members, instantiated as Sentinel.ONE.
 */
package sentinels;

class SentinelOne implements Sentinel

{
}
