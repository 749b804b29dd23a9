/*
 * Holds one firewall entry for an IPv4 address, an exact host name or a host suffix, as a node of
 * a singly linked list. Deleting sets a flag instead of unlinking the node, and changeCount counts
 * each change that actually altered the state.
 */
package firewall;

import java.util.concurrent.atomic.AtomicLong;
import net.prinemex.Address;

public class AddressRule {
	/**
	 * Shared by every AddressRule, so rule ids are unique within the process and start at 1.
	 */
	private static final AtomicLong idCounter = new AtomicLong(0);

	public final long ruleId;
	public final RuleType type;
	public final Address address;
	public final String hostName;
	public boolean enabled;
	public int changeCount;
	public AddressRule next;
	public boolean deleted;

	public AddressRule(Address address, boolean active, AddressRule next) {
		this(RuleType.IPv4, address, null, active, next);
		}

	public AddressRule(String hostName, boolean subDomain, boolean active, AddressRule next) {
		// Suffix rules store a leading dot, e.g. "a.org" becomes ".a.org"; exact host rules keep
		// the name unchanged.
		this(subDomain ? RuleType.HOST_SUFFIX : RuleType.HOST, null, subDomain ? "." + hostName : hostName, active, next);
		}

	private AddressRule(RuleType type, Address address, String hostName, boolean active, AddressRule next) {
		this.ruleId = idCounter.incrementAndGet();
		this.type = type;
		this.address = address;
		this.hostName = hostName;
		this.enabled = active;
		changeCount = 0;
		this.next = next;
		}

	public void setEnabled(boolean active) {
		// A deleted rule can't be re-enabled, and setting the current value counts no change.
		if (deleted || enabled == active)
			return;
		enabled = active;
		changeCount++;
		}

	public void delete() {
		if (deleted)
			return;
		deleted = true;
		enabled = false;
		changeCount++;
		}
}
