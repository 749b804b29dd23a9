/*
 * Callback interface that takes a Payload.
 */
package net.renvatec;

public interface PayloadVisitor {

	void visit(Payload payload);
	
}
