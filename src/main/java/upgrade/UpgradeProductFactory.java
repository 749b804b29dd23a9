/*
 * Parses products into upgrade cache entries. Only codes of type 1 with a matching check value
 * yield an UpgradeTier; any other input yields null.
 */
package upgrade;

import app.billing.Product;
import app.billing.ProductParser;
import app.request.RequestDispatcher;
import resource.CacheEntry;

public class UpgradeProductFactory extends ProductParser {
	
	public UpgradeProductFactory(RequestDispatcher rd) {
		super(rd);
	}

	// codes of type 1 describe a tier: {1, tier + 1, check value}
	protected UpgradeProduct createUpgrade(Product product, String name, int[] codes) {
		UpgradeTier texturizedReturnValue = null;
		switch (codes[0]) {
		case 1:
			// For example, codes {1, 3, 4} pass because (1+3)&31 is 4, and they give level 2.
			if (codes.length == 3 && codes[2] == ((codes[0]+codes[1])&31)) {
				texturizedReturnValue = new UpgradeTier(product.sku, product.price, codes[1]-1);
			}
			break;
		default:
			break;
		}
		return texturizedReturnValue;
	}

	@Override
	protected CacheEntry createResult(Product product, String name, int[] codes) {
		return createUpgrade(product, name, codes);
	}
	
}
