/*
 * Four outcomes: two kinds of success, a network error, a local error.
 */
package analytics;

enum SyncResult
{
    SUCCESS,
    SUCCESS_AND_DONE,
    NETWORK_ERROR,
    LOCAL_ERROR
}
