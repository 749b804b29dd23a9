/*
 * Per-protocol endpoint state kept by PortRule; ERROR means activation failed.
 */
package firewall;

public enum RuleState {
	INACTIVE,
	ACTIVE,
	ERROR
}
