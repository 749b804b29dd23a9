/*
 * Holds one header's name, in the case it was first given, and the list of its values in the order
 * they were added.
 */
package http;

import java.util.ArrayList;
import java.util.List;

public final class HeaderEntry 
{
	public final String name;
	public final List<String> values;
	
	public HeaderEntry(String name)
	{
		this.name = name;
		this.values = new ArrayList<String>();
	}
}
