package value;

import lifecycle.CompletableBase;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A byte array value
 */
public abstract class BytesValue
extends CompletableBase
implements Serializable {

	/**
	 * Constructor that initializes the bytes to null
	 *
	 */
	public BytesValue(){
		// A new value holds no bytes; toString() then prints "null".
		this.bytes = null;
	}

	/**
	 * @return the bytes
	 */
	public byte[] getBytes() {
		// Returns the stored array itself, so changing it changes equals() and hashCode().
		return this.bytes;
	}

	/**
	 * @param bytes the bytes to set
	 */
	public void setBytes(byte[] bytes) {
		// Keeps the given array as is; later changes by the caller show through.
		this.bytes = bytes;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		if (this.bytes!=null){
			StringBuilder sb = new StringBuilder();
			// "[ò] " marks a cancelled value; e.g. bytes {1, -2} cancelled print "[ò] [1, -2]".
			// Bytes are signed.
			sb.append(this.isCancelled()? "[ò] [":"[");
			boolean _isFirstValue=true;
			for (byte b: this.bytes){
				if (_isFirstValue)
					_isFirstValue=false;
				else
					sb.append(", ");
				sb.append(""+b);
			}
			sb.append(']');
			return sb.toString();
		}else{
			return this.isCancelled()? "[ò] null" : "null";
		}
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes by content, matching equals(); null bytes hash to 0.
		return Arrays.hashCode(this.bytes);
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean done = false;
		if(this == obj){
			done = true;
		}else{
			// Only the exact same class can be equal. Cancelled state is not compared.
			if(obj == null || this.getClass()!= obj.getClass()){
				// obj non valide
			}else{
				// comparaison des séquences d'octets
				BytesValue value = (BytesValue) obj;
				done = (Arrays.equals(this.bytes, value.bytes));
			}
		}
		return done;
	}

	/**
	 * bytes_value
	 */
	private byte[] bytes;
}
