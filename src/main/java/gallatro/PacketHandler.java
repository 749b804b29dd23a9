package gallatro;

import net.prinemex.Address;

public interface PacketHandler {
	void handlePacket(Address sourceAddress, Address destAddress, byte type,
			byte[] data, int start, int length);
}
