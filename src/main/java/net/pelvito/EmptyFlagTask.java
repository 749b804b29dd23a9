package net.pelvito;

/**
 * Flag task that does nothing.
 */
class EmptyFlagTask extends FlagTask {

    /**
     * Every method does nothing, and handleError returns false for any exception.
     */
    EmptyFlagTask() {
        super();
    }

    /**
     * @see net.pelvito.FlagTask#execute()
     */
    @Override
    protected void execute() { /* nothing */ }
    
    @Override
    protected void invoke() { /* nothing */ }
    
	@Override
    protected boolean handleError(Exception te) { return false; }
}
