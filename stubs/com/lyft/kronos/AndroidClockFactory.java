// Stands in for Kronos's clock factory (NTP time): makes a clock that syncs to this machine's clock.
package com.lyft.kronos;

import android.content.Context;

public final class AndroidClockFactory {

    private AndroidClockFactory() {
    }

    public static KronosClock createKronosClock(Context context) {
        return new KronosClock();
    }
}
