package value;

import lifecycle.SnapshotBase;

import java.io.Serializable;

/**
 * A value wrapper
 */
public abstract class ComparableValue
extends SnapshotBase
implements Serializable, Comparable {

	/**
	 * Comparable.compareTo
	 */
	@Override
	public int compareTo(Object o) {
		// A non-ComparableValue argument throws ClassCastException; null is treated like a null
		// value.
		return this.compareValue((ComparableValue) o);
	}

	/**
	 * Constructeur
	 */
	public ComparableValue(){
		this.value =null;
	}

	/**
	 * Constructeur
	 * @param value
	 */
	public ComparableValue(Comparable value){
		this.value = value;
	}

	/**
	 * @return la valeur "wrappée"
	 */
	public Comparable getValue(){
		return this.value;
	}

	/**
	 * @return true si la valeur est "null"
	 */
	public boolean isNull(){
		return this.value == null;
	}

	/**
	 * Modifie la valeur "wrappée"
	 * @param value
	 */
	public void setValue(Comparable value){
		// Reference check: an equal but distinct object still triggers flush(), which runs before
		// the value changes.
		if (this.value!=value){
			this.flush();
			this.value = value;
		}
	}

	/**
	 * Pour compatibilité objet
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode(){
		// Null hashes to 0, matching equals(), where two null values are equal.
		return this.value==null?0:this.value.hashCode();
	}

	/**
	 * Pour compatibilité objet
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean done = true;
		if(this == obj)
			done = true;
		else{
			// Only the exact same class can be equal; cancelled state is not compared.
			if(obj == null || this.getClass() != obj.getClass())
				done = false;
			else{
				ComparableValue value = (ComparableValue) obj;

				// comparaison
				if (this.value==null){
					// la valeur initiale est "null"
					done = value.value==null;
				}else{
					done = this.value.equals(value.value);
				};
			}
		}
		return done;
	}

	/**
	 * Fonction de comparaison des valeurs "wrappées"
	 * @param value
	 * @return un entier représentant la position de value par rapport à la valeur "wrappée"
	 */
	public int compareValue(ComparableValue value)
	{
		// Null sorts first: null vs 3 gives -1, 3 vs null gives 1, and null vs null gives 0. Two
		// non-null values use their own compareTo, which may throw if their types differ.
		if (this.value==null)
			// "null" est avant toute valeur non nulle
			return (value==null||value.value==null)?0:-1;
		else
			// une valeur non nulle est après "null"
			return value==null||value.value==null?1:this.value.compareTo(value.value);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// "[ò] " marks a cancelled value, e.g. "[ò] 42".
		sb.append(this.isCancelled()? "[ò] ":"");
		sb.append(this.value==null?"null":this.value.toString());
		return sb.toString();
	}

	private Comparable value;
}
