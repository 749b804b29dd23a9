/*
 * Empty Sentinel implementation with no members, instantiated as Defaults.FIVE.
 */
package sentinels;

class SentinelFive implements Sentinel

{
}
