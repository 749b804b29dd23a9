package net.pelvito;

/**
 * Task of kind 3 whose invocation does nothing.
 */
public abstract class FixedTask extends SelectorTask2 {

	/**
	 * Create a task. 
	 */
	public FixedTask() {
		super(3);
	}
	
	@Override
	protected boolean handleError(Exception te) { return false; }

	protected abstract void execute();

	/**
	 * Final, so subclasses put their work in execute instead.
	 */
	@Override
	protected final void invoke() {}
}
