/*
 * A DONATE_RESULT message whose single byte encodes the outcome: 0 when there is no BillingError,
 * otherwise 1 plus the error's ordinal. Example: the first BillingError constant is written as 1.
 */
package messages;

import app.billing.BillingError;
import app.wire.TaggedField;
import codec.wire.VarInts;

public class ResultMessage extends TaggedField {
    private final BillingError result;

    public ResultMessage(BillingError result) {
        super(MessageType.DONATE_RESULT);

        this.result = result;
    }

    public ResultMessage() {
        super(MessageType.DONATE_RESULT);

        this.result = null;
    }

    public void writeTo(byte[] target, int offset) {
        VarInts.writeVarInt7(result == null ? 0 : 1 + result.ordinal(), target, offset);
    }

    public int size() {
        return 1;
    }
}
