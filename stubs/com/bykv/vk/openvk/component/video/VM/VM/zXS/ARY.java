// Stands in for the ad SDK's video cache bookkeeping: a source about to play counts as just used.
package com.bykv.vk.openvk.component.video.VM.VM.zXS;

import com.bykv.vk.openvk.component.video.api.ARY_2;

public class ARY {

    public static void VM(com.bykv.vk.openvk.component.video.api.ARY.ARY source) {
        source.file(ARY_2.VM()).setLastModified(System.currentTimeMillis());
    }
}
