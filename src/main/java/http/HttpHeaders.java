/*
 * Stores header fields in a map keyed by the lower-cased name, so every lookup ignores case. Each
 * entry keeps the name in the case first given, and output uses that case. set replaces all values
 * of a name, or removes the name when the value is null. add appends a value. toString writes one
 * "Name: value" line per value, in the map's unspecified order.
 */
package http;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpHeaders {
	private final Map<String, HeaderEntry> headerMap = new HashMap<String, HeaderEntry>();

	public void setNoCacheHeaders()
	{
		// The date is computed once, so Expires and Date carry the same string.
		String date = HttpDate.httpDateNow();
		set("Pragma", "no-cache");
		set("Cache-Control", "no-cache, no-store");
		set("Expires",date);
		set("Date",date);
	}

	public void set(String name, String value) 
	{
		String lowName = name.toLowerCase();
		if (value == null)
		{
			headerMap.remove(lowName);
		}
		else
		{
			HeaderEntry e = headerMap.get(lowName);
			if (e == null)
			{
				// A new entry takes the caller's casing. A later set or add with a different
				// casing reuses this entry and keeps the first name.
				e = new HeaderEntry(name);
				headerMap.put(lowName, e);
			}
			else
			{
				// Clearing the old values is what makes set replace rather than append.
				e.values.clear();
			}
			e.values.add(value);
		}
	}

	public void add(String name, String value) 
	{
		if (value != null)
		{
			String lowName = name.toLowerCase();
			HeaderEntry e = headerMap.get(lowName);
			if (e == null)
			{
				e = new HeaderEntry(name);
				headerMap.put(lowName, e);
			}
			e.values.add(value);
		}
	}

	public boolean contains(String name) 
	{
		return headerMap.containsKey(name.toLowerCase());
	}

	public void remove(String name) 
	{
		headerMap.remove(name.toLowerCase());
	}

	public String getFirst(String name) 
	{
		HeaderEntry e = headerMap.get(name.toLowerCase());
		if (e != null)
		{
			return e.values.isEmpty() ? null : e.values.get(0);
		}
		return null;
	}

	public String getFirstLower(String name) 
	{
		String out = null;
		HeaderEntry e = headerMap.get(name.toLowerCase());
		if (e != null)
		{
			out = e.values.isEmpty() ? null : ( (e.values.get(0) == null) ? null : e.values.get(0).toLowerCase() );
		}
		return out;
	}

	public List<String> getValues(String name) 
	{
		HeaderEntry e = headerMap.get(name.toLowerCase());
		// The returned list is the entry's own list, so changes to it change the headers. The
		// result is null when the name is absent.
		return (e==null) ? null : e.values;
	}
	
	public Iterable<String> names() 
	{
        return new NameIterable(HttpHeaders.this,headerMap.values());
    }

	public Iterable<HeaderEntry> entries()
    {
		return headerMap.values();
	}

	public int getIntValue(String name, int defaultVal) 
	{
		HeaderEntry e = headerMap.get(name.toLowerCase());
		if (e != null && !e.values.isEmpty()) {
			String value = e.values.get(0);
			if (value != null) {
				char[] valueChars = value.toCharArray();
				int result = 0;
				for (char valueChar : valueChars) {
					// Any non-digit, including a sign or a space, gives defaultVal. The overflow
					// test stops before result*10+d passes Integer.MAX_VALUE. With
					// result=214748364, d=7 passes because (2147483647-7)/10=214748364, while d=8
					// fails. An empty value skips the loop and returns 0.
					if (valueChar < '0' || valueChar > '9' || result > (Integer.MAX_VALUE - (valueChar - '0')) / 10) {
						return defaultVal;
					}
					result = result * 10 + valueChar - '0';
				}
				return result;
			}
		}
		return defaultVal;
	}

	public String toString() 
	{
		StringBuilder out = new StringBuilder();
		for (HeaderEntry e : headerMap.values())
		{
			for (String val : e.values)
			{
				out.append(e.name);
				out.append(": ");
				out.append(val);
				out.append("\r\n");
			}
		}
		return out.toString();
	}

}
