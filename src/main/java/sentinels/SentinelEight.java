/*
 * Empty Sentinel implementation with no members, instantiated as Defaults.EIGHT.
 */
package sentinels;

class SentinelEight implements Sentinel

{
}
