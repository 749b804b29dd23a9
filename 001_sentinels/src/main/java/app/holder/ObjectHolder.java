/*
 * Mutable box holding one Object reference, null until a caller assigns it.
 */
package app.holder;

/**
 * Objectを一つ保持するだけの入れ物
 * 
 */
public final class ObjectHolder {
	public Object value = null;
}
