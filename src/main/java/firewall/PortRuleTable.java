/*
 * Keeps port rules in a singly linked list, newest first, and maps add, enable, protocol and
 * delete requests onto them. addPort finds rules by start port, and the other methods find them by
 * rule number. Removed rules stay in the list as closed rules, which addPort skips and whose
 * methods do nothing.
 */
package firewall;

public class PortRuleTable {
    private final ChannelFactory factory;
    public PortRule firstRule;

    public PortRuleTable(ChannelFactory factory) {
        this.factory = factory;
        firstRule = null;
    }

    public void addPort(int startPort, int endPort, boolean active, boolean tcpActive, boolean udpActive) {
        // The first open rule with the same start port decides: a matching end port updates its
        // state, otherwise nothing happens; e.g. with 8000-8010 present, adding 8000-8020 changes
        // nothing.
        PortRule rule = firstRule;
        while (rule != null) {
            if (rule.startPort != startPort || rule.closed) {
                rule = rule.next;
                continue;
            }
            if (rule.endPort == endPort)
                rule.updateState(active, tcpActive, udpActive);
            return;
        }
        System.out.println("Add port: " + (active ? "Active port " : "Inactive port ") + startPort + " to " + endPort + " (TCP: " + (tcpActive ? "yes, UDP: " : "no, UDP: ") + (udpActive ? "yes)" : "no)"));
        // Both endpoints are created first, and the new rule becomes the head of the list.
        firstRule = new PortRule(factory.createTcpEndpoint(startPort, endPort), factory.createUdpEndpoint(startPort, endPort), startPort, endPort, active, tcpActive, udpActive, firstRule);
        }

    public void setPortEnabled(long ruleNumber, boolean active) {
        PortRule rule = firstRule;
        while (rule != null) {
            // Rule numbers are unique, so the search stops at the first match; an unknown number
            // is ignored without a message.
            if (rule.ruleNumber == ruleNumber) {
                System.out.println("Update port: " + (active ? "Activate port " : "Deactivate port ") + ruleNumber);
                rule.setEnabled(active);
                break;
                }
            rule = rule.next;
            }
        }

    public void setPortProtocol(long ruleNumber, boolean tcp, boolean active) {
        PortRule rule = firstRule;
        while (rule != null) {
            if (rule.ruleNumber == ruleNumber) {
                System.out.println("Update port: " + (active ? "Activate " : "Deactivate ") + (tcp ? "TCP on port " : "UDP on port ") + ruleNumber);
                rule.setEndpointActive(tcp, active);
                break;
                }
            rule = rule.next;
            }
        }

    public void removePort(long ruleNumber) {
        PortRule rule = firstRule;
        while (rule != null) {
            if (rule.ruleNumber == ruleNumber) {
                System.out.println("Delete port: Port " + ruleNumber);
                rule.close();
                break;
                }
            rule = rule.next;
            }
        }
}
