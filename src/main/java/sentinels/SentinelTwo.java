/*
 * Empty Sentinel implementation with no members, instantiated as Sentinel.TWO.
 */
package sentinels;

class SentinelTwo implements Sentinel

{
}
