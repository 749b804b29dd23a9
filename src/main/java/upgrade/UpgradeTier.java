/*
 * Upgrade product of kind UPGRADE that also records a tier level, which the factory derives from
 * the codes.
 */
package upgrade;

import app.billing.Price;

@SuppressWarnings("serial")
public class UpgradeTier extends UpgradeProduct {
	
	public final int level;
	
	public UpgradeTier(String identifier, Price price, int level) {
		super(identifier, price, UpgradeType.UPGRADE);
		this.level = level;
	}
	
}
