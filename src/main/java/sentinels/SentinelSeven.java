/*
 * Empty Sentinel implementation with no members, instantiated as Defaults.SEVEN.
 */
package sentinels;

class SentinelSeven implements Sentinel

{
}
