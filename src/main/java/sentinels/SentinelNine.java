/*
 * Empty Sentinel implementation with no members, instantiated as Defaults.NINE.
 */
package sentinels;

class SentinelNine implements Sentinel

{
}
