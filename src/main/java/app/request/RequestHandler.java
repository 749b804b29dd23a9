package app.request;

/**
 * Handler for requests and results
 *
 */
public interface RequestHandler
{

  /**
   * Handle a request.
   *
   * @param request the request to handle
   */
  public void handleRequest(Request request);

  /**
   * The response form depends on context, as with ResponseHandler.
   */
  public void handleResponse(Object response);

  public void onComplete();

}
