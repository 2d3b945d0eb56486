// Stands in for the ad SDK's media data source: a MediaDataSource over a video source's file in the app's cache folder.
package com.bykv.vk.openvk.component.video.VM.VM;

import android.content.Context;
import android.media.MediaDataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class VM_2 extends MediaDataSource {

    private final File file;
    private RandomAccessFile in;

    private VM_2(File file) {
        this.file = file;
    }

    public static VM_2 VM(Context context, com.bykv.vk.openvk.component.video.api.ARY.ARY source) {
        return new VM_2(source.file(context));
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (in == null) in = new RandomAccessFile(file, "r");
        in.seek(position);
        return in.read(buffer, offset, size);
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public synchronized void close() throws IOException {
        if (in != null) in.close();
        in = null;
    }
}
