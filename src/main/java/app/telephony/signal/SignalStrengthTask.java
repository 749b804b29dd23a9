/*
 * Derives a dBm value and a bar level from a SignalStrength snapshot, from the GSM reading or the
 * CDMA and EVDO readings as isGsm() directs, lets getLevel() override the level where it works,
 * and reports both via SignalMonitor.notifySignal.
 */
package app.telephony.signal;

import android.telephony.SignalStrength;

import java.lang.reflect.Method;

class SignalStrengthTask implements Runnable {
    private final SignalStrength signalStrength;
    final SignalStrengthPhoneListener owner;

    SignalStrengthTask(SignalStrengthPhoneListener owner, SignalStrength signalStrength) {
        this.owner = owner;
        this.signalStrength = signalStrength;
    }

    @Override
    public void run() {
        int level = 0;
        Integer dbm = null;
        if(signalStrength.isGsm()) {
            int signalStrength = this.signalStrength.getGsmSignalStrength();
            // 99 and 106 are treated as no reading; otherwise e.g. 20 gives 20*2-113 = -73 dBm and
            // level 4.
            if(signalStrength != 99 && signalStrength != 106) {
                dbm = (signalStrength * 2) - 113;
            }

            // Without a GSM value, a getDbm method found by reflection is tried; if it is absent
            // or fails, dbm stays null and level stays 0.
            if(dbm == null) {
                try {
                    Method getDbmMethod = SignalStrength.class.getDeclaredMethod("getDbm");
                    dbm = (Integer)getDbmMethod.invoke(this.signalStrength);
                } catch (Throwable t) {
                }
            } else {
                level = signalStrength >= 12?4:(signalStrength >= 8?3:(signalStrength >= 5?2:(signalStrength >= 3?1:0)));
            }
        } else {
            int cdmaDbm = signalStrength.getCdmaDbm();
            int cdmaEcio = signalStrength.getCdmaEcio();
            int evdoDbm = signalStrength.getEvdoDbm();
            int evdoSnr = signalStrength.getEvdoSnr();
            // -120 and 99 mark unusable values; with both dBm readings usable the lower one is
            // reported, e.g. -80 and -95 give -95.
            if(evdoDbm != -120 && evdoDbm != 99) {
                dbm = cdmaDbm != -120 && cdmaDbm != 99?Math.min(cdmaDbm, evdoDbm):evdoDbm;
            } else if(cdmaDbm != -120 && cdmaDbm != 99) {
                dbm = cdmaDbm;
            }

            level = SignalMonitor.cdmaLevel(cdmaDbm, cdmaEcio);
            int evdoLevel = SignalMonitor.evdoLevel(evdoDbm, evdoSnr);
            // An EVDO level of 0 is ignored; otherwise it replaces a zero CDMA level or caps a
            // nonzero one, e.g. 3 and 2 give 2.
            if(evdoLevel != 0) {
                if(level == 0) {
                    level = evdoLevel;
                } else {
                    level = Math.min(level, evdoLevel);
                }
            }
        }

        // If getLevel() throws, for instance where the platform lacks it, the level computed above
        // stands.
        try {
            level = this.signalStrength.getLevel();
        } catch (Throwable t) {
        }

        SignalMonitor.notifySignal(dbm, level);
    }
}
