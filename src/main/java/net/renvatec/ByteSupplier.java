/*
 * Source of bytes handed out one per call to next.
 */
package net.renvatec;

public interface ByteSupplier {

	byte next();
	
}
