/*
 * A unit of work started by calling run with no arguments.
 */
package timing2;

public interface Task {
	void run();
}
