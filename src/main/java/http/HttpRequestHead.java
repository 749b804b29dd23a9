/*
 * Exposes the inherited method and uri fields, and renders a request line ("METHOD uri
 * HTTP/major.minor") followed by the header lines.
 */
package http;

public class HttpRequestHead extends HttpHeaderParser {

	public HttpRequestHead() 
	{
		super(ParserState.METHOD);
	}

	public HttpRequestHead(boolean haveMethod) 
	{
		// Passing true starts the parser in ParserState.HEADER instead of ParserState.METHOD.
		super(haveMethod?ParserState.HEADER:ParserState.METHOD);
	}

	public String getMethod()
	{
		return method;
	}
	
	public String getUri()
	{
		return uri;
	}
	
	@Override
	public String toString() 
	{
		StringBuilder out = new StringBuilder();
		out.append(method);
		out.append(" ");
		out.append(uri);
		out.append(" ");
		out.append("HTTP/");
		out.append(getMajorVersion());
		out.append(".");
		out.append(getMinorVersion());
		out.append("\r\n");
		// The header block already ends each line with CRLF.
		out.append(getHeaders());
		return out.toString();
	}

	
}
