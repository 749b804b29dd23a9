/*
 * Kind of AddressRule: IPv4 address, exact host name, or dot-prefixed host suffix.
 */
package firewall;

public enum RuleType {
	IPv4,
	HOST,
	HOST_SUFFIX
}
