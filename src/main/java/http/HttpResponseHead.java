/*
 * Exposes the inherited status code and reason phrase, and renders them as a status line
 * "HTTP/major.minor code reason" followed by the header lines.
 */
package http;

public class HttpResponseHead extends HttpHeaderParser {

	public HttpResponseHead() 
	{
		super(ParserState.S_H);
	}

	public int getStatusCode()
	{
		return statusCode;
	}
	
	public String getReason()
	{
		return reasonPhrase;
	}

	@Override
	public String toString() 
	{
		StringBuilder out = new StringBuilder();
		out.append("HTTP/");
		out.append(getMajorVersion());
		out.append(".");
		out.append(getMinorVersion());
		out.append(" ");
		out.append(statusCode);
		out.append(" ");
		out.append(reasonPhrase);
		out.append("\r\n");
		out.append(getHeaders());
		return out.toString();
	}

	
}
