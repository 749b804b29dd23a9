/*
 * A callback that receives one string; it can be the target of a lambda.
 */
package net;

public interface StringConsumer
{
	void accept(String value);
}
