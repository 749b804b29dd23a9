/*
 * Lists the kinds of upgrade product; only UPGRADE is defined.
 */
package upgrade;

public enum UpgradeType {
	
	UPGRADE;
	
}
