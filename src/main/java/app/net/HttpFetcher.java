/*
 * Sends an http2 Request over HttpURLConnection and wraps the status code, message, body stream
 * and headers in a Response. The private constructor leaves INSTANCE as the only instance. Any
 * exception is passed to ErrorReporter and turns into a null return, so callers must check for
 * null.
 */
package app.net;

import exceptions.ErrorReporter;
import http2.PostRequest;
import http2.Request;
import http2.Response;
import http2.Sender;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpFetcher implements Sender
{
    public static final Sender INSTANCE = new HttpFetcher();

    private HttpFetcher()
    {
    }

    @Override
    public Response send(final Request request)
    {
        try
        {
            final HttpURLConnection conn =
                    (HttpURLConnection)new URL(request.getUrl()).openConnection();
            conn.setRequestMethod(request.getMethod().getName());

            for(final Map.Entry prop : request.getHeaders())
            {
                conn.addRequestProperty((String)prop.getKey(), (String)prop.getValue());
            }


            // Only PostRequest bodies are written, and the output stream is closed in finally
            // before the response code is read.
            if(request instanceof PostRequest)
            {
                conn.setDoOutput(true);
                OutputStream out = null;
                try
                {
                    out = conn.getOutputStream();
                    out.write(((PostRequest)request).getBody());
                }
                finally
                {
                    if(out!=null)
                    { out.close(); }
                }
            }
            // Codes of 400 and above read from the error stream, all others from the input stream;
            // that stream is left open for whoever consumes the Response.
            final int code = conn.getResponseCode();
            final Response resp = new Response(
                    code,
                    conn.getResponseMessage(),
                    code >= 400 ? conn.getErrorStream() : conn.getInputStream()
            );
            for(final Map.Entry<String, List<String>> header :
                    conn.getHeaderFields().entrySet())
            {
                // Only the first value of each header is kept, and empty or null value lists are
                // skipped.
                if(header.getValue()!=null && !header.getValue().isEmpty())
                    resp.setHeader(header.getKey(), header.getValue().get(0));
            }

            return resp;
        }
        catch(Exception e)
        {
            ErrorReporter.report(e);
            return null;
        }
    }
}
