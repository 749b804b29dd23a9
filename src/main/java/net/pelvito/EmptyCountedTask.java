package net.pelvito;

/**
 * Counted task that does nothing.
 */
class EmptyCountedTask extends CountedTask {

    /**
     * Initial state 0, the same as the no-argument CountedTask constructor.
     */
    EmptyCountedTask() {
        super(0);
    }

    /**
     * @see net.pelvito.CountedTask#execute()
     */
    @Override
    protected void execute() { /* nothing */ }
    
    @Override
    protected void invoke() {}
    
    @Override
    protected boolean handleError(Exception te) { return false; }
}
