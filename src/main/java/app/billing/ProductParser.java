package app.billing;

import app.request.Request;
import app.request.RequestDispatcher;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import resource.CacheEntry;
import resource.CompletionHandler;
import resource.ResourceCache;

/**
 * Parser that extracts a key from a product's title or description and creates a resource from it
 *
 */
public abstract class ProductParser extends ResourceCache
{

  private static final Pattern HASH_PATTERN        = Pattern.compile("#((?:[0-9a-zA-Z$\\/]\\.?)+)#");
  private static final Pattern PRODUCT_URL_PATTERN = Pattern.compile("products\\/((?:[0-9a-zA-Z\\-\\_]\\.?)+).html");

  @Override
  protected void load(final Request request, final CompletionHandler completionHandler)
  {
    parseProductDetails((Product) request, completionHandler);
  }

  /**
   * Construct parser instance with a request dispatcher
   *
   * @param dispatcher the request dispatcher
   */
  protected ProductParser(final RequestDispatcher dispatcher)
  {
    super(dispatcher);
  }

  /**
   * Finds a key in the title or description and builds a resource from it. The handler is
   * cancelled when no key is found or no resource is made.
   */
  protected final void parseProductDetails(final Product value, final CompletionHandler completionHandler)
  {
    // The sources are checked in order: hash key in title, hash key in description, product URL in
    // title, then product URL in description.
    String key;
    String alphabet = null;

    key = null;

    if (key == null && value.title != null)
    {
      final Matcher hashMatcher = HASH_PATTERN.matcher(value.title);

      if (hashMatcher.find())
      {
        key = hashMatcher.group(1);
        alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz$/";
      }
    }

    if (key == null && value.description != null)
    {
      final Matcher hashMatcher = HASH_PATTERN.matcher(value.description);

      if (hashMatcher.find())
      {
        key = hashMatcher.group(1);
        alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz$/";
      }
    }

    // a product URL in the title takes precedence over a hash key
    if (value.title != null)
    {
      final Matcher productUrlMatcher = PRODUCT_URL_PATTERN.matcher(value.title);

      if (productUrlMatcher.find())
      {
        // Overrides any hash key already found. The description URL is used only when nothing else
        // matched.
        key = productUrlMatcher.group(1);
        alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
      }
    }

    if (key == null && value.description != null)
    {
      final Matcher productUrlMatcher = PRODUCT_URL_PATTERN.matcher(value.description);

      if (productUrlMatcher.find())
      {
        key = productUrlMatcher.group(1);
        alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
      }
    }

    if (key == null)
    {
      completionHandler.cancel();
    }
    else
    {
      // Dots may separate key characters but are not part of the key. For example, "a.B" becomes
      // "aB".
      final String keyValue = key.replace(".", "");

      if (keyValue.length() == 0)
      {
        completionHandler.cancel();
        return;
      }

      // map each key character to its index in the matching alphabet
      final int[] keyCodes = new int[keyValue.length()];

      for (int i = 0; i < keyValue.length(); i++)
      {
        // Every matched character is in its alphabet, so the index is never -1. In the hash
        // alphabet, "aB" gives 36 and 11.
        keyCodes[i] = alphabet.indexOf(keyValue.charAt(i));
      }

      final CacheEntry resource = createResult(value, keyValue, keyCodes);

      if (resource == null)
        completionHandler.cancel();
      else
        completionHandler.complete(resource, value.owned, value.owned ? (Receipt) value.receipt : null);
    }
  }

  /**
   * Called to create the resource from the key value
   *
   * @param value
   * @param keyValue
   * @param keyCodes
   */
  protected abstract CacheEntry createResult(final Product value, final String keyValue, final int[] keyCodes);

}
