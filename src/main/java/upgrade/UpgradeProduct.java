/*
 * Cache entry for a purchasable upgrade, holding its price and kind alongside the identifier
 * passed to CacheEntry.
 */
package upgrade;

import app.billing.Price;
import resource.CacheEntry;

@SuppressWarnings("serial")
public class UpgradeProduct extends CacheEntry {

	public final UpgradeType type;
	public final Price entry;
	
	protected UpgradeProduct(String identifier, Price price, UpgradeType kind) {
		super(identifier);
		type = kind;
		entry = price;
	}
	
}
