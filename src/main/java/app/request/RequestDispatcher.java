package app.request;

/**
 * Handler for dispatching requests and processing completed requests
 *
 */
public interface RequestDispatcher
{

  /**
   * Dispatches a request.
   *
   * @param request the request to dispatch
   * @param handler the handler for the response
   */
  public void dispatch(Request request, ResponseHandler handler);

  /**
   * Takes a flag and a RequestHandler instead of the per-request ResponseHandler.
   */
  public void dispatchWithFlag(final boolean flag, final RequestHandler handler);

}
