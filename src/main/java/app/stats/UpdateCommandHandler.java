/*
 * Carries out one command sent from the stats page against the connection's timers and its host
 * and port rules. handleCommand picks the action by opcode, reads the arguments with
 * PackedBase64Codec from index 1 of the payload, and returns false for an unknown opcode or a
 * timer id that is not found. Every rule change is followed by flush, which detaches the
 * connection; timer commands do not flush.
 */
package app.stats;

import firewall.HostRuleList;
import firewall.PortRuleTable;
import app.link.ConnectionBase;
import app.link.Timeout;
import app.link.TimerWheel;
import net.prinemex.Address;

public class UpdateCommandHandler {
   private final ConnectionBase connection;
   private final TimerWheel wheel;
   private final HostRuleList hostRules;
   private final PortRuleTable portRules;

   public UpdateCommandHandler(ConnectionBase connection, TimerWheel wheel, HostRuleList hostRules, PortRuleTable portRules) {
      this.connection = connection;
      this.wheel = wheel;
      this.hostRules = hostRules;
      this.portRules = portRules;
   }

   // The low bits of the opcode carry the boolean flags of the command.
   public boolean handleCommand(int opcode, byte[] payload) {
      boolean handled = true;
      done:
      switch(opcode) {
      case 0:
      case 1:
      case 2:
         // Opcodes 0-2 find a timeout by id in the wheel's list: 0 calls nextId, while 1 and 2
         // call onDone with true and false. Every path leaves the switch through break done, so
         // control never falls into case 16.
         TaggedValue timeoutId = PackedBase64Codec.readLong(payload, 1);
         Timeout timeout = this.wheel.head;

         while(true) {
            if(timeout != null) {
               if(timeout.id != ((Long)timeoutId.value).longValue()) {
                  timeout = timeout.next;
                  continue;
               }
            }

            if(timeout == null) {
               handled = false;
               break done;
            }

            switch(opcode) {
            case 0:
               timeout.nextId();
               break done;
            case 1:
               timeout.onDone(true);
               break done;
            case 2:
               timeout.onDone(false);
               break done;
            default:
               break done;
            }
         }
      case 16:
      case 17:
         TaggedValue address = PackedBase64Codec.readAddress(payload, 1);
         // Opcode 17 passes true and 16 passes false; a leading symbol 32 in the payload makes the
         // address null.
         this.hostRules.addAddressRule((Address)address.value, opcode == 17);
         this.flush();
         break;
      case 20:
      case 21:
      case 22:
      case 23:
         TaggedValue host = PackedBase64Codec.readString(payload, 1);
         // Example: opcode 22 passes true then false, since 22 has bit 1 set and bit 0 clear.
         this.hostRules.addHostRule((String)host.value, (opcode & 2) > 0, (opcode & 1) > 0);
         this.flush();
         break;
      case 29:
      case 30:
         TaggedValue enabledRuleId = PackedBase64Codec.readLong(payload, 1);
         // Opcode 29 passes true and 30 passes false.
         this.hostRules.setRuleEnabled(((Long)enabledRuleId.value).longValue(), opcode == 29);
         this.flush();
         break;
      case 31:
         TaggedValue removedRuleId = PackedBase64Codec.readLong(payload, 1);
         this.hostRules.removeRule(((Long)removedRuleId.value).longValue());
         this.flush();
         break;
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
         TaggedValue portFrom = PackedBase64Codec.readMedium(payload, 1);
         // The upper bound is read from where the lower one ended. Opcode bits 0, 1 and 2 give the
         // three flags, so 37 passes true, false, true.
         TaggedValue portTo = PackedBase64Codec.readMedium(payload, portFrom.tag);
         this.portRules.addPort(((Integer)portFrom.value).intValue(), ((Integer)portTo.value).intValue(), (opcode & 1) > 0, (opcode & 2) > 0, (opcode & 4) > 0);
         this.flush();
         break;
      case 40:
      case 41:
         TaggedValue enabledPortId = PackedBase64Codec.readLong(payload, 1);
         // Here the higher opcode, 41, passes true and 40 passes false.
         this.portRules.setPortEnabled(((Long)enabledPortId.value).longValue(), opcode == 41);
         this.flush();
         break;
      case 42:
      case 43:
      case 44:
      case 45:
         TaggedValue protocolPortId = PackedBase64Codec.readLong(payload, 1);
         // Opcodes 42 and 43 pass true as the first flag, and 44 and 45 pass false. Bit 0 gives
         // the second flag, so 43 passes true, true.
         this.portRules.setPortProtocol(((Long)protocolPortId.value).longValue(), opcode < 44, (opcode & 1) > 0);
         this.flush();
         break;
      case 47:
         TaggedValue removedPortId = PackedBase64Codec.readLong(payload, 1);
         this.portRules.removePort(((Long)removedPortId.value).longValue());
         this.flush();
         break;
      default:
         handled = false;
      }

      return handled;
   }

   public void flush() {
      this.connection.detach();
   }
}
