// Stands in for Kronos's clock (NTP time): no NTP server is reachable here, so a sync takes this machine's clock.
package com.lyft.kronos;

import androidx.annotation.Nullable;

public class KronosClock {

    private volatile boolean synced;

    /** Syncs now; true once the clock has a time. */
    public boolean sync() {
        synced = true;
        return true;
    }

    /** The synced time in ms, or null before the first sync. */
    @Nullable
    public Long getCurrentNtpTimeMs() {
        return synced ? System.currentTimeMillis() : null;
    }

    /** The synced time, or the device's before a sync. */
    public long getCurrentTimeMs() {
        return System.currentTimeMillis();
    }
}
