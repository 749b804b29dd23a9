package net.pelvito;

/**
 * Task that is marked done by {@link #finish()}.
 */
public abstract class FlagTask extends SelectorTask2 {
	FlagTask next;
	volatile boolean done, dirty;

	/**
	 * Create a task. 
	 */
	protected FlagTask() { super(1); }

	protected abstract void execute(); 

	/**
	 * Complete work. 
	 */
	protected final void finish() {
		done = true;
		final SelectorThread loop = this.loop;
		// The wakeup happens only when a loop is set and dirty equals its phase.
		if((loop!=null) && (dirty==loop.phase)) { loop.selector.wakeup(); }
	}
}
