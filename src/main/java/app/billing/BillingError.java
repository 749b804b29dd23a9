package app.billing;

/**
 * Order of constants matters if ordinals are stored or sent; add new ones at the end.
 */
public enum BillingError
{

  /**
   * In-App Billing not available on the device.
   */
  SERVICE_NOT_AVAILABLE,
  /**
   * Internal server error.
   */
  SERVER_ERROR,
  /**
   * An error has occurred while interacting with the billing API.
   */
  API_ERROR,
  /**
   * User decided to cancel the purchase.
   */
  USER_CANCELLED,
  /**
   * User is not allowed to proceed with the purchase.
   */
  NOT_ALLOWED,

  TIMEOUT,

  PRODUCT_NOT_CONSUMABLE,

  TEST_PURCHASE,

  FRAUDULENT,

  REFUNDED;

}
