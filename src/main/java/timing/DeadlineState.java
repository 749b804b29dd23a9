/*
 * The three outcomes that Deadline.checkState can report for a deadline.
 */
package timing;

public enum DeadlineState {

    PENDING, EXPIRED, CANCELLED 
    
}
