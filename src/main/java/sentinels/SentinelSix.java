/*
 * Empty Sentinel implementation with no members, instantiated as Defaults.SIX.
 */
package sentinels;

class SentinelSix implements Sentinel

{
}
