/*
 * Deferred work item for a raw data activity code: when run it decodes the code with
 * DataActivity.fromCode and passes the result to SignalMonitor.notifyDataActivity.
 */
package app.telephony.signal;

class DataActivityTask implements Runnable {
    private final int dataActivity;
    final PhoneListener owner;

    DataActivityTask(PhoneListener owner, int dataActivity) {
        this.owner = owner;
        this.dataActivity = dataActivity;
    }

    @Override
    public void run() {
        SignalMonitor.notifyDataActivity(DataActivity.fromCode(dataActivity));
    }
}
