package net.pelvito;

/**
 * Timed task that does nothing.
 */
class EmptyTimedTask extends TimedTask {

    /**
     * execute, invoke and handleError do nothing beyond returning false.
     */
    EmptyTimedTask() {
        super();
    }

    /**
     * @see net.pelvito.TimedTask#execute()
     */
    @Override
    protected void execute() { /* nothing */ }

    @Override
    protected boolean handleError(Exception te) { return false; }
}
