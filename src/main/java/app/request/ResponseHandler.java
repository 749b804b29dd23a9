package app.request;

/**
 * Interface for handling responses from request handlers
 *
 */
public interface ResponseHandler
{

  /**
   * Callback for successfull request handling
   *
   * @param response contains the response data in context-specific form
   */
  public void onSuccess(Object response);

  /**
   * Callback for failed request handling
   *
   * @param error the error may be in form depending on the context
   */
  public void onFailure(Object error);

}
