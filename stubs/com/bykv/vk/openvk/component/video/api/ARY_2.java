// Stands in for the ad SDK's context holder: VM() gives the application context.
package com.bykv.vk.openvk.component.video.api;

import android.content.Context;

public class ARY_2 {

    public static Context VM() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
