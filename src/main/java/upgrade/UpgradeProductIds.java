/*
 * Holds the fixed list of upgrade product identifiers as a public shared array.
 */
package upgrade;

public class UpgradeProductIds {
	
	public static final String[] productIds = {
		"com.securetether.upgrade_5",
		"com.securetether.upgrade_10",
		"com.securetether.upgrade_20",
		"com.securetether.upgrade_50",
	};
	
}
