/* Stands in for the Situate client library: hands events to the stand-in server. */
package com.dallara.situate.agent;

import com.dallara.situate.SitEvent;
import com.dallara.situate.standin.SituateDomain;

public final class SitEventHelper {

    private SitEventHelper() {
    }

    public static void broadcastEvent(SitEvent event) {
        SituateDomain.get().deliver(event);
    }
}
