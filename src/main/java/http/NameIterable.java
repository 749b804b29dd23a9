/*
 * Turns header entries into their stored names, giving the original casing rather than the
 * lower-cased map keys.
 */
package http;

class NameIterable extends TransformingIterable<HeaderEntry, String> {
	final HttpHeaders headers;

	NameIterable(HttpHeaders headers, Iterable<HeaderEntry> t) 
	{
		super(t);
		this.headers = headers;
	}

	@Override
	public String transform(HeaderEntry p) 
	{
		return p.name;
	}
}
