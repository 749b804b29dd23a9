/*
 * Forwards install attribution to analytics. Every referrer string is logged first. If the first
 * "utm_content" value starts with "T", the rest of that value is parsed as a link code and logged
 * as a second event.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.content.Context;

import java.util.List;

import analytics.AnalyticsTracker;
import messages.InstallReferrerMessage;
import messages.LinkTagMessage;
import net.renvatec.CodeParser;
import query.CaseMode;
import query.QueryParser;
import system.ReferrerBroadcastReceiver;

/**
 * Broadcast Receiver for forwarding attribution.
 */

public class ReferrerReceiver extends ReferrerBroadcastReceiver {
    @Override
    protected void onReferrer(final Context context, final String referrer) {
        AnalyticsTracker analytics =
                new AnalyticsTracker(
                        context,
                        "com.secure-tether.updates.wifi"
                );
        analytics.visit(new InstallReferrerMessage(referrer));
        List param =
                (List) QueryParser.parse(referrer, CaseMode.TRIM_TO_LOWER_CASE)
                           .get("utm_content");
        // Only the first value of the parameter is used; a missing or empty list logs only the
        // referrer event.
        if (param != null && param.size() >= 1) {
            String tag = ((String) param.get(0)).trim();
            if (tag.startsWith("T")) {
                // For "T42", the text "42" is passed to CodeParser; a null result means no link
                // tag event is sent.
                Integer linkTag = CodeParser.parse(tag.substring(1));
                if (linkTag != null) {
                    analytics.visit(new LinkTagMessage(linkTag.intValue()));
                }
            }
        }
    }
}
