package firewall;

import app.config.Config;
import app.text.TextUtils;
import net.prinemex.Address;

/**
 * Rules are newest first. Duplicates are folded into the existing live rule instead of being added
 * again.
 */
public class HostRuleList {
	private final Config resolver;
	public AddressRule rules;

	public HostRuleList(Config resolver) {
		this.resolver = resolver;
		rules = null;
		}

	/**
	 * The stored enabled flag is the inverse of active. With active true, the rule stays disabled
	 * and the address is not blocked.
	 */
	public void addAddressRule(Address address, boolean active) {
		AddressRule ruleIter = rules;
		while (ruleIter != null) {
			if (ruleIter.type == RuleType.IPv4 && !ruleIter.deleted && ruleIter.address.equals(address)) {
				ruleIter.setEnabled(!active);
				return;
				}
			ruleIter = ruleIter.next;
			}
		// Prepending makes the newest rule the first one tested by matches.
		rules = new AddressRule(address, !active, rules);
		}

	public void addHostRule(String hostName, boolean subDomain, boolean active) {
		// Names are stored in lower case, matching the lower-cased resolved name in matches.
		hostName = hostName.toLowerCase();
		AddressRule ruleIter = rules;
		if (subDomain) {
			while (ruleIter != null) {
				// substring(1) drops the dot added by the suffix constructor.
				if (ruleIter.type == RuleType.HOST_SUFFIX && !ruleIter.deleted && ruleIter.hostName.substring(1).equals(hostName)) {
					ruleIter.setEnabled(!active);
					return;
					}
				ruleIter = ruleIter.next;
				}
			}
		 else {
			while (ruleIter != null) {
				if (ruleIter.type == RuleType.HOST && !ruleIter.deleted && ruleIter.hostName.equals(hostName)) {
					ruleIter.setEnabled(!active);
					return;
					}
				ruleIter = ruleIter.next;
				}
			}
		rules = new AddressRule(hostName, subDomain, !active, rules);
		}

	/**
	 * Also inverts active. An unknown id or a deleted rule changes nothing.
	 */
	public void setRuleEnabled(long ruleId, boolean active) {
		AddressRule ruleIter = rules;
		while (ruleIter != null) {
			if (ruleIter.ruleId == ruleId) {
				ruleIter.setEnabled(!active);
				break;
				}
			ruleIter = ruleIter.next;
			}
		}

	public void removeRule(long ruleId) {
		AddressRule ruleIter = rules;
		while (ruleIter != null) {
			if (ruleIter.ruleId == ruleId) {
				ruleIter.delete();
				break;
				}
			ruleIter = ruleIter.next;
			}
		}

	// An enabled rule blocks the address or host it describes
	public boolean matches(Address ip) {
		AddressRule ruleIter = rules;
		// Resolved lazily, at most once per call, and only when an enabled host rule is reached.
		String hostName = null;
		while (ruleIter != null) {
			if (ruleIter.enabled)
				switch (ruleIter.type) {
					case IPv4:
						if (ruleIter.address.equals(ip))
							return true;
						break;
					case HOST:
						if (hostName == null) {
							hostName = TextUtils.join(resolver.lookup(ip.value), ".").toLowerCase();
							}
						if (hostName.equals(ruleIter.hostName))
							return true;
						break;
					case HOST_SUFFIX:
						if (hostName == null) {
							hostName = TextUtils.join(resolver.lookup(ip.value), ".").toLowerCase();
							}
						// Because of the stored leading dot, only names ending in ".suffix" match.
						if (hostName.endsWith(ruleIter.hostName))
							return true;
						break;
					default:
						break;
					}
			ruleIter = ruleIter.next;
			}
		return false;
		}
}
