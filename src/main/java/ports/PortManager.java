/*
 * Tracks which port each PortType uses, loading saved values from storage with the enum defaults
 * as fallback and saving new assignments. allocatePort moves a type to a free port and keeps the
 * port it gave up out of later allocations. releasePort only clears the type's active flag.
 */
package ports;

import codec2.IntegerDecoder;
import codec2.IntegerSerializer;

import app.storage.Storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PortManager {

	private final Storage store;
	/**
	 * Holds one entry per PortType from construction on, so getPort always finds a key.
	 */
	private final Map assignedPorts;
	private final Set activeTypes;
	/**
	 * Ports given up by allocatePort; entries are never removed, so the range can run out.
	 */
	private final Set usedPorts;

	public PortManager(Storage store) {
		this.store = store;
		assignedPorts = new HashMap();
		activeTypes = new HashSet();
		usedPorts = new HashSet();
		IntegerDecoder d = new IntegerDecoder();
		PortType[] portTypes = PortType.values();
		for (int i = 0; i < portTypes.length; i++) {
			PortType port = portTypes[i];
			Integer t = (Integer) store.get(port.configKey, d);
			if (t == null)
				t = Integer.valueOf(port.defaultPort);
			assignedPorts.put(port, t);
		}
	}

	public int getPort(PortType port) {
		return ((Integer) assignedPorts.get(port)).intValue();
	}

	public Map getPorts() {
		// Returns a copy, so callers cannot change the assignments.
		return new HashMap(assignedPorts);
	}

	public int allocatePort(PortType p) {
		// take the first port in the range that is neither assigned nor given up before
		for (int i = 8820; i <= 8869; i++) {
			if ((!assignedPorts.containsValue(Integer.valueOf(i)))
					&& (!usedPorts.contains(Integer.valueOf(i)))) {
				usedPorts.add((Integer) assignedPorts.put(p,
						Integer.valueOf(i)));
				store.put(p.configKey, IntegerSerializer.INSTANCE,
						Integer.valueOf(i));
				activeTypes.add(p);
				return i;
			}
		}
		return -1;
	}

	public boolean releasePort(PortType p) {
		// Returns true only if the type was allocated and not released since; the assigned port
		// and its saved value stay.
		return activeTypes.remove(p);
	}
}
