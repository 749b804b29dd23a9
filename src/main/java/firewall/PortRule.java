/*
 * Owns one port range's TCP and UDP endpoints and keeps each protocol's state in step with one
 * rule-wide flag, tcpEnabled, which gates both endpoints. While the flag is set, ACTIVE means the
 * endpoint was started and ERROR means activate failed. While it is clear, the states only record
 * which protocols should start once the rule is enabled again. So disabling shuts running
 * endpoints and turns ERROR back into ACTIVE. Every method does nothing after close, and
 * changeCount grows by one per effective change.
 */
package firewall;

import java.util.concurrent.atomic.AtomicLong;

public class PortRule {
	/**
	 * Shared by all rules, so rule numbers are unique within the process and start at 1.
	 */
	private static final AtomicLong idCounter = new AtomicLong(0);

	public final int startPort;
	public final int endPort;
	public final long ruleNumber;
	public boolean tcpEnabled;
	public RuleState tcpState;
	public RuleState udpState;
	public int changeCount;
	public PortRule next;
	public boolean closed;
	private final Endpoint firstEndpoint;
	private final Endpoint secondEndpoint;

	public PortRule(Endpoint tcpEndpoint, Endpoint udpEndpoint, int startPort, int endPort, boolean enabled, boolean tcpActive, boolean udpActive, PortRule next) {
		// Both endpoints are linked back to this rule before any activate call.
		tcpEndpoint.active = true;
		tcpEndpoint.port = this;
		udpEndpoint.active = true;
		udpEndpoint.port = this;
		this.ruleNumber = idCounter.incrementAndGet();
		this.firstEndpoint = tcpEndpoint;
		this.secondEndpoint = udpEndpoint;
		this.startPort = startPort;
		this.endPort = endPort;
		this.tcpEnabled = enabled;
		// An endpoint is activated only if the rule and that protocol are both on; e.g. enabled
		// with tcpActive false leaves TCP INACTIVE and untouched.
		tcpState = !enabled || !tcpActive ? RuleState.INACTIVE : firstEndpoint.activate() ? RuleState.ACTIVE : RuleState.ERROR;
		udpState = !enabled || !udpActive ? RuleState.INACTIVE : secondEndpoint.activate() ? RuleState.ACTIVE : RuleState.ERROR;
		this.next = next;
		}

	public void setEnabled(boolean tcpEnabled) {
		if (closed || this.tcpEnabled == tcpEnabled)
			return;
		this.tcpEnabled = tcpEnabled;
		// Only protocols recorded as wanted, meaning not INACTIVE, are started again.
		if (tcpEnabled) {
			if (tcpState != RuleState.INACTIVE)
				tcpState = firstEndpoint.activate() ? RuleState.ACTIVE : RuleState.ERROR;
			if (udpState != RuleState.INACTIVE)
				udpState = secondEndpoint.activate() ? RuleState.ACTIVE : RuleState.ERROR;
			}
		 else {
			if (tcpState == RuleState.ACTIVE)
				firstEndpoint.shutdown();
			if (tcpState == RuleState.ERROR)
				tcpState = RuleState.ACTIVE;
			if (udpState == RuleState.ACTIVE)
				secondEndpoint.shutdown();
			if (udpState == RuleState.ERROR)
				udpState = RuleState.ACTIVE;
			}
		changeCount++;
		}

	public void setEndpointActive(boolean tcp, boolean enabled) {
		if (closed)
			return;
		if (tcp) {
			// A request matching the current state counts no change, while an ERROR state is
			// retried when enabling.
			if (enabled && tcpState == RuleState.ACTIVE || !enabled && tcpState == RuleState.INACTIVE)
				return;
			// With the rule disabled no endpoint is touched, and only the wanted state is
			// recorded.
			if (tcpEnabled) {
				if (enabled)
					tcpState = firstEndpoint.activate() ? RuleState.ACTIVE : RuleState.ERROR;
				 else {
					if (tcpState == RuleState.ACTIVE)
						firstEndpoint.shutdown();
					tcpState = RuleState.INACTIVE;
					}
				}
			 else
				tcpState = enabled ? RuleState.ACTIVE : RuleState.INACTIVE;
			changeCount++;
			}
		 else {
			if (enabled && udpState == RuleState.ACTIVE || !enabled && udpState == RuleState.INACTIVE)
				return;
			if (tcpEnabled) {
				if (enabled)
					udpState = secondEndpoint.activate() ? RuleState.ACTIVE : RuleState.ERROR;
				 else {
					if (udpState == RuleState.ACTIVE)
						secondEndpoint.shutdown();
					udpState = RuleState.INACTIVE;
					}
				}
			 else
				udpState = enabled ? RuleState.ACTIVE : RuleState.INACTIVE;
			changeCount++;
			}
		}

	public void updateState(boolean enabled, boolean tcpActive, boolean udpActive) {
		// Returns when closed, or when the flag and both states already match the request.
		if (closed || this.tcpEnabled == enabled && (tcpActive && tcpState == RuleState.ACTIVE || !tcpActive && tcpState == RuleState.INACTIVE)
				&& (udpActive && udpState == RuleState.ACTIVE || !udpActive && udpState == RuleState.INACTIVE))
			return;
		boolean wasEnabled = this.tcpEnabled;
		this.tcpEnabled = enabled;
		if (enabled) {
			if (tcpActive) {
				// A running endpoint of a rule that was already enabled is left alone; anything
				// else is activated again.
				if (!wasEnabled || tcpState != RuleState.ACTIVE)
					tcpState = firstEndpoint.activate() ? RuleState.ACTIVE : RuleState.ERROR;
				}
			 else {
				if (tcpState == RuleState.ACTIVE)
					firstEndpoint.shutdown();
				tcpState = RuleState.INACTIVE;
				}
			if (udpActive) {
				if (!wasEnabled || udpState != RuleState.ACTIVE)
					udpState = secondEndpoint.activate() ? RuleState.ACTIVE : RuleState.ERROR;
				}
			 else {
				if (udpState == RuleState.ACTIVE)
					secondEndpoint.shutdown();
				udpState = RuleState.INACTIVE;
				}
			}
		 else {
			// Endpoints run only while the rule was enabled, so only those are shut down.
			if (wasEnabled && tcpState == RuleState.ACTIVE)
				firstEndpoint.shutdown();
			if (wasEnabled && udpState == RuleState.ACTIVE)
				secondEndpoint.shutdown();
			tcpState = tcpActive ? RuleState.ACTIVE : RuleState.INACTIVE;
			udpState = udpActive ? RuleState.ACTIVE : RuleState.INACTIVE;
			}
		changeCount++;
		}

	/**
	 * Disables the rule as setEnabled(false) does and marks it closed, which makes all later calls
	 * no-ops.
	 */
	public void close() {
		if (closed)
			return;
		tcpEnabled = false;
		closed = true;
		if (tcpState == RuleState.ACTIVE)
			firstEndpoint.shutdown();
		if (tcpState == RuleState.ERROR)
			tcpState = RuleState.ACTIVE;
		if (udpState == RuleState.ACTIVE)
			secondEndpoint.shutdown();
		if (udpState == RuleState.ERROR)
			udpState = RuleState.ACTIVE;
		changeCount++;
		}
}
