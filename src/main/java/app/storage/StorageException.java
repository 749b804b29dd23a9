/*
 * Unchecked error thrown when loading cannot read the stored data.
 */
package app.storage;

public class StorageException extends RuntimeException {
}
