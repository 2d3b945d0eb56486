// Stands in for the ad SDK's abstract video player: zXS reports each MediaPlayer event here, and it goes on to one listener.
package com.bykv.vk.openvk.component.video.VM.fug;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.bykv.vk.openvk.component.video.api.zXS_2;

import java.io.FileDescriptor;

public abstract class VM {

    /** The player's events, as MediaPlayer reports them. */
    public interface Listener {
        void onPrepared(VM player);
        void onCompletion(VM player);
        void onBufferingUpdate(VM player, int percent);
        void onSeekComplete(VM player);
        void onVideoSizeChanged(VM player, int width, int height, int sarNum, int sarDen);
        boolean onError(VM player, int what, int extra);
        boolean onInfo(VM player, int what, int extra);
    }

    /** Whether a surface holder given to the player becomes its display. */
    protected boolean VM = true;
    private volatile Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Drops the listener: after a reset or release the player reports nothing until one is set again. */
    protected void VM() {
        listener = null;
    }

    protected void zXS() {
        Listener l = listener;
        if (l != null) l.onPrepared(this);
    }

    protected void ARY() {
        Listener l = listener;
        if (l != null) l.onCompletion(this);
    }

    protected void VM(int percent) {
        Listener l = listener;
        if (l != null) l.onBufferingUpdate(this, percent);
    }

    protected void fug() {
        Listener l = listener;
        if (l != null) l.onSeekComplete(this);
    }

    protected void VM(int width, int height, int sarNum, int sarDen) {
        Listener l = listener;
        if (l != null) l.onVideoSizeChanged(this, width, height, sarNum, sarDen);
    }

    protected boolean VM(int what, int extra) {
        Listener l = listener;
        return l != null && l.onError(this, what, extra);
    }

    protected boolean zXS(int what, int extra) {
        Listener l = listener;
        return l != null && l.onInfo(this, what, extra);
    }

    public abstract void VM(SurfaceHolder surfaceHolder) throws Throwable;
    public abstract void VM(Surface surface);
    public abstract void VM(zXS_2 playbackRate) throws Throwable;
    public abstract void VM(String url) throws Throwable;
    public abstract void VM(FileDescriptor fileDescriptor) throws Throwable;
    public abstract void VM(com.bykv.vk.openvk.component.video.api.ARY.ARY source);
    /** Start, stop, pause, prepare. */
    public abstract void VK() throws Throwable;
    public abstract void tYp() throws Throwable;
    public abstract void wyH() throws Throwable;
    public abstract void dHz();
    /** Keep the screen on while playing. */
    public abstract void zXS(boolean on) throws Throwable;
    /** Seek to a time in ms, with a MediaPlayer seek mode. */
    public abstract void VM(long timeMS, int mode) throws Throwable;
    /** Position and duration in ms. */
    public abstract long Jps();
    public abstract long zKj();
    /** Release, reset. */
    public abstract void oXa() throws Throwable;
    public abstract void mRA() throws Throwable;
    /** Looping, mute. */
    public abstract void ARY(boolean isLooping) throws Throwable;
    public abstract void fug(boolean mute) throws Throwable;
    /** Video width and height. */
    public abstract int MZu();
    public abstract int Nc();
}
