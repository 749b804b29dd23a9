package net.pelvito;

/**
 * Task of kind 2 carrying a state value.
 */
public abstract class CountedTask extends SelectorTask2 {
	CountedTask next;
	volatile int state = 0;

	Long timeout = null;

	/**
	 * Create a task with the given initial state.
	 */
	protected CountedTask(int state) {
		// Kind 2. Flag tasks use 1, selector 0, fixed 3 and timed 4.
		super(2);
		this.state = state;
		this.timeout = null;
	}

	/**
	 * Create a task. 
	 */
	protected CountedTask() { this(0); }
	
	protected abstract void execute();
}
