/*
 * Splits a query string on '&' into key=value pairs and returns a raw Map from each key to a List
 * of its values. Keys go through the given CaseMode, with a null mode treated as NONE and the case
 * change done before the trim. Values are stored as they appear, without percent decoding. A null
 * query gives an empty map. For example, a=1&a=2&b&c=x=y gives {a=[1, 2], b=[], c=[x=y]}.
 */
package query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryParser {


	public static Map parse(String query, CaseMode caseMode)
	{
		Map m = new HashMap();

		if (query == null) return m;

		if (caseMode == null) caseMode = CaseMode.NONE;

		int len = query.length();
		String cur = "";
		boolean keyMode = true;
		int si = 0;
		int i;
		for (i = 0; i < len; i++)
		{
			switch(query.charAt(i))
			{
				case '&':
				{
					if (keyMode)
					{
						if (i > si)
						{
							cur = query.substring(si, i);
							switch (caseMode)
							{
								case TRIM:
								{
									cur = cur.trim();
								}
								break;

								case TO_UPPER_CASE:
								{
									cur = cur.toUpperCase();
								}
								break;

								case TO_LOWER_CASE:
								{
									cur = cur.toLowerCase();
								}
								break;

								case TRIM_TO_UPPER_CASE:
								{
									cur = cur.toUpperCase().trim();
								}
								break;

								case TRIM_TO_LOWER_CASE:
								{
									cur = cur.toLowerCase().trim();
								}
								break;
							}
						}
						// A key with no '=' maps to an empty list. An empty segment such as the
						// one in "&&" leaves cur as "", so it maps the empty key.
						if (!m.containsKey(cur))
						{
							m.put(cur, new ArrayList());
						}
					}
					else
					{
						// A repeated key appends its values in order.
						List l = (List) m.get(cur);
						if (l == null)
						{
							l = new ArrayList();
							m.put(cur, l);
						}
						l.add(query.substring(si, i));
						keyMode = true;
					}
					si = i + 1;
					cur = "";
				}
				break;

				case '=':
				{
					// Only the first '=' of a pair switches to value mode; later ones stay in the
					// value, so c=x=y stores x=y.
					if (keyMode)
					{
						if (i > si)
						{
							cur = query.substring(si, i);
							switch (caseMode)
							{
								case TRIM:
								{
									cur = cur.trim();
								}
								break;

								case TO_UPPER_CASE:
								{
									cur = cur.toUpperCase();
								}
								break;

								case TO_LOWER_CASE:
								{
									cur = cur.toLowerCase();
								}
								break;

								case TRIM_TO_UPPER_CASE:
								{
									cur = cur.toUpperCase().trim();
								}
								break;

								case TRIM_TO_LOWER_CASE:
								{
									cur = cur.toLowerCase().trim();
								}
								break;
							}
						}
						keyMode = false;
						si = i + 1;
					}
				}
				break;
			}
		}

		// The last pair has no closing '&', so it is finished here. A trailing "a=" leaves a with
		// an empty list, while "a=&" in the middle adds an empty string.
		if (keyMode)
		{
			if (si < query.length())
			{
				cur = query.substring(si);
				switch (caseMode)
				{
					case TRIM:
					{
						cur = cur.trim();
					}
					break;

					case TO_UPPER_CASE:
					{
						cur = cur.toUpperCase();
					}
					break;

					case TO_LOWER_CASE:
					{
						cur = cur.toLowerCase();
					}
					break;

					case TRIM_TO_UPPER_CASE:
					{
						cur = cur.toUpperCase().trim();
					}
					break;

					case TRIM_TO_LOWER_CASE:
					{
						cur = cur.toLowerCase().trim();
					}
				}
			}
			if (!m.containsKey(cur))
			{
				m.put(cur, new ArrayList());
			}
		}
		else
		{
			List l = (List) m.get(cur);
			if (l == null)
			{
				l = new ArrayList();
				m.put(cur, l);
			}
			if (si < query.length())
			{
				l.add(query.substring(si));
			}
		}

		return m;
	}


	
}
