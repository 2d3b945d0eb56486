// Stands in for the ad SDK's video source: a video file kept in the app's cache folder.
package com.bykv.vk.openvk.component.video.api.ARY;

import android.content.Context;

import java.io.File;

public class ARY {

    public final String fileName;

    public ARY(String fileName) {
        this.fileName = fileName;
    }

    public File file(Context context) {
        return new File(context.getCacheDir(), fileName);
    }
}
