/*
 * Marker interface declaring no methods; it holds the instances ONE, TWO and THREE.
 */
package sentinels;

public interface Sentinel

{
	Sentinel ONE = new SentinelOne();
	Sentinel TWO = new SentinelTwo();
	Sentinel THREE = new SentinelThree();
}
