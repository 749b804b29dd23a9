/*
 * Empty Sentinel implementation with no members, instantiated as Defaults.FOUR.
 */
package sentinels;

class SentinelFour implements Sentinel

{
}
