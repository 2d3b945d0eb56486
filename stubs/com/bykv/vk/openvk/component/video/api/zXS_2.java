// Stands in for the ad SDK's playback rate: VM() gives the speed.
package com.bykv.vk.openvk.component.video.api;

public class zXS_2 {

    private final float speed;

    public zXS_2(float speed) {
        this.speed = speed;
    }

    public float VM() {
        return speed;
    }
}
