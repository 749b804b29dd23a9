/*
 * Empty Sentinel implementation with no members, instantiated as Sentinel.THREE.
 */
package sentinels;

class SentinelThree implements Sentinel

{
}
