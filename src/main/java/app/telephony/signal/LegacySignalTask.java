/*
 * Turns a legacy signal reading into a dBm value and a 0-4 bar level and reports both to
 * SignalMonitor.notifySignal.
 */
package app.telephony.signal;

class LegacySignalTask implements Runnable {
    private final int dbm;
    final LegacyPhoneListener owner;

    LegacySignalTask(LegacyPhoneListener owner, int dbm) {
        this.owner = owner;
        this.dbm = dbm;
    }

    @Override
    public void run() {
        int level;
        // 99 means no reading and gives level 0 with a null dBm; otherwise e.g. 10 gives level 3
        // and 10*2-113 = -93 dBm, while 0 to 2 give level 0.
        if(dbm > 2 && dbm != 99) {
            if(dbm >= 12) {
                level = 4;
            } else if(dbm >= 8) {
                level = 3;
            } else if(dbm >= 5) {
                level = 2;
            } else {
                level = 1;
            }
        } else {
            level = 0;
        }

        SignalMonitor.notifySignal(dbm == 99?null:Integer.valueOf(dbm * 2 - 113), level);
    }
}
