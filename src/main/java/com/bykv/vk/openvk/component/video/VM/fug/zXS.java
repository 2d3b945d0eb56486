package com.bykv.vk.openvk.component.video.VM.fug;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bykv.vk.openvk.component.video.VM.VM.VM_2;
import com.bykv.vk.openvk.component.video.api.zXS_2;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Wraps one MediaPlayer for its whole life. Every player callback goes through the single ARY_4
 * object, which holds this wrapper only weakly.
 */
public class zXS extends com.bykv.vk.openvk.component.video.VM.fug.VM {

    private Surface VK;

    /**
     * Set once the player has been released and never cleared. After that, display calls return
     * early and a second release does nothing.
     */
    private volatile boolean wyH;
    /**
     * Lock guarding player creation, display attachment and release, so setDisplay never runs on a
     * player that is being released.
     */
    private final Object tYp = new Object();
    private final zXS.VM ARY_4;
    private final MediaPlayer zXS;
    private VM_2 fug;

    public zXS() {
        synchronized (tYp) {
            zXS = new MediaPlayer();
        }
        // Runs on the fresh player before the listeners are registered.
        VM(zXS);
        try {
            // A failure here is ignored, and the player keeps its default stream type.
            zXS.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Throwable ignored) {
        }
        // The listener object is created after the player exists and then attached by ewQ().
        ARY_4 = new zXS.VM(this);
        ewQ();
    }

    /**
     * Installs a SubtitleController with its own Handler on the player through reflection; skipped from API 28 on.
     */
    private void VM(MediaPlayer mediaPlayer) {
        // From API 28 on, the hidden subtitle classes are not touched at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }
        try {
            Class<?> timeProvider = Class.forName("android.media.MediaTimeProvider");
            Class<?> subtitleController = Class.forName("android.media.SubtitleController");
            Class<?> subtitleControllerAnchor = Class.forName("android.media.SubtitleController$Anchor");
            Class<?> subtitleControllerListener = Class.forName("android.media.SubtitleController$Listener");

            Constructor<?> constructor = subtitleController.getConstructor(Context.class, timeProvider, subtitleControllerListener);
            // The time provider and the controller listener are passed as null.
            Object controller = constructor.newInstance(com.bykv.vk.openvk.component.video.api.ARY_2.VM(), null, null);
            Field mHandlerField = subtitleController.getDeclaredField("mHandler");
            mHandlerField.setAccessible(true);
            try {
                // new Handler() binds to the calling thread's Looper. On a thread without one it
                // throws, and the outer catch skips the whole install.
                mHandlerField.set(controller, new Handler());
            } finally {
                // Restores accessibility even if the assignment throws.
                mHandlerField.setAccessible(false);
            }
            Method setSubtitleAnchor = mediaPlayer.getClass().getMethod("setSubtitleAnchor", subtitleController, subtitleControllerAnchor);
            // A null anchor is installed. If any reflective step fails, the player stays as it
            // was.
            setSubtitleAnchor.invoke(mediaPlayer, controller, null);
        } catch (Throwable e) {
        }
    }

    @Override public void VM(SurfaceHolder surfaceHolder) throws Throwable {
        synchronized (tYp) {
            try {
                // Returns silently after release or when there is no holder or surface. Errors
                // from setDisplay are swallowed despite the throws clause.
                if (wyH) {
                    return;
                }
                if (surfaceHolder == null) {
                    return;
                }
                if (surfaceHolder.getSurface() == null) {
                    return;
                }
                if (VM) {
                    zXS.setDisplay(surfaceHolder);
                }
            } catch (Throwable e) {

            }
        }
    }

    @Override public void VM(Surface surface) {
        // Releases the previously held surface before storing the new one. Passing null releases
        // the old surface and clears the field.
        dNs();
        VK = surface;
        zXS.setSurface(surface);
    }

    @Override
    public void VM(zXS_2 playbackRate) throws Throwable {
        // Starts from the current params so only the speed changes.
        PlaybackParams playbackParams = zXS.getPlaybackParams().setSpeed(playbackRate.VM());
        zXS.setPlaybackParams(playbackParams);
    }

    @Override public void VM(String url) throws Throwable {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
            zXS.setDataSource(uri.getPath());
        } else {
            zXS.setDataSource(url);
        }
    }

    @Override public void VM(FileDescriptor fileDescriptor) throws Throwable {
        zXS.setDataSource(fileDescriptor);
    }

    @Override public synchronized void VM(com.bykv.vk.openvk.component.video.api.ARY.ARY source) {
        // Kept in fug so dne() can close it on reset or release.
        fug =  VM_2.VM(com.bykv.vk.openvk.component.video.api.ARY_2.VM(), source);
        com.bykv.vk.openvk.component.video.VM.VM.zXS.ARY.VM(source);
        zXS.setDataSource(fug);
    }

    /**
     * Closes and forgets the current data source, ignoring close errors. A second call is a no-op.
     */
    private void dne(){
        if (fug != null) {
            try {
                fug.close();
            } catch (Throwable e) {

            }
        }
        fug = null;
    }

    @Override public void VK() throws Throwable {
        zXS.start();
    }

    @Override public void tYp() throws Throwable {
        zXS.stop();
    }

    @Override public void wyH() throws Throwable {
        zXS.pause();
    }

    @Override public void dHz() {
        if (zXS != null) {
            zXS.prepareAsync();
        }
    }

    @Override public void zXS(boolean on) throws Throwable {
        zXS.setScreenOnWhilePlaying(on);
    }

    /**
     * Any mode other than the four MediaPlayer constants falls back to the plain seekTo. The cast
     * truncates times above Integer.MAX_VALUE ms, e.g. 2147483648 becomes -2147483648.
     */
    @Override public void VM(long timeMS, int mode) throws Throwable {
        switch (mode) {
            case MediaPlayer.SEEK_NEXT_SYNC:
                zXS.seekTo((int) timeMS, MediaPlayer.SEEK_NEXT_SYNC);
                break;
            case MediaPlayer.SEEK_PREVIOUS_SYNC:
                zXS.seekTo((int) timeMS, MediaPlayer.SEEK_PREVIOUS_SYNC);
                break;
            case MediaPlayer.SEEK_CLOSEST_SYNC:
                zXS.seekTo((int) timeMS, MediaPlayer.SEEK_CLOSEST_SYNC);
                break;
            case MediaPlayer.SEEK_CLOSEST:
                zXS.seekTo((int) timeMS, MediaPlayer.SEEK_CLOSEST);
                break;
            default:
                zXS.seekTo((int) timeMS);
        }
    }

    @Override public long Jps() {
        try {
            // Reports 0 instead of throwing when the player cannot answer.
            return zXS.getCurrentPosition();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Override public long zKj() {
        try {
            return zXS.getDuration();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Override public void oXa() throws Throwable {
        // Release happens at most once, under the same lock as display attachment. The player is
        // released first, then the surface and the data source.
        synchronized (tYp) {
            if (!wyH) {
                zXS.release();
                wyH = true;
                dNs();
                dne();
                VM();
                ewQ();
            }
        }
    }

    @Override public void mRA() throws Throwable {
        // Cleanup continues even when reset throws.
        try {
            zXS.reset();
        } catch (Throwable ignored) {

        }
        dne();
        VM();
        ewQ();
    }

    @Override public void ARY(boolean isLooping) throws Throwable {
        zXS.setLooping(isLooping);
    }

    @Override public void fug(boolean mute) throws Throwable {
        MediaPlayer mp = zXS;
        if (mp == null) {
            return;
        }
        if (mute) {
            // Unmuting sets full volume 1.0 on both channels, not the level used before muting.
            mp.setVolume(0, 0);
        } else {
            mp.setVolume(1, 1);
        }
    }

    @Override public int MZu() {
        if (zXS != null) {
            return zXS.getVideoWidth();
        }
        return 0;
    }

    @Override public int Nc() {
        if (zXS != null) {
            return zXS.getVideoHeight();
        }
        return 0;
    }

    /**
     * All seven callback types go to the one ARY_4 object.
     */
    private void ewQ() {
        zXS.setOnPreparedListener(ARY_4);
        zXS.setOnBufferingUpdateListener(ARY_4);
        zXS.setOnCompletionListener(ARY_4);
        zXS.setOnSeekCompleteListener(ARY_4);
        zXS.setOnVideoSizeChangedListener(ARY_4);
        zXS.setOnErrorListener(ARY_4);
        zXS.setOnInfoListener(ARY_4);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the held surface if the owner never did.
        dNs();
    }

    private void dNs() {
        try {
            if (VK != null) {
                VK.release();
                VK = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The weak reference keeps the player's listener slots from holding the wrapper alive. Each
     * callback drops the event once the wrapper is gone and swallows any exception.
     */
    private static class VM implements
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener
    {

        private final WeakReference<zXS> VM;

        public VM(zXS owner) {
            this.VM = new WeakReference<zXS>(owner);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int arg) {
            try {
                zXS mpe = VM.get();
                return mpe != null && mpe.zXS(what, arg);
            } catch (Throwable e) {
                return false;
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
                Object[] args = new Object[]{("onError: "), what, extra};
                zXS mpe = VM.get();
                // Returning false, whether the owner is gone or the call failed, reports the error
                // as unhandled, and MediaPlayer then calls onCompletion.
                return mpe != null && mpe.VM(what, extra);
            } catch (Throwable e) {
                return false;
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            try {
                zXS mpe = VM.get();
                if (mpe != null) {
                    mpe.VM(width, height, 1, 1);
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            try {
                zXS mpe = VM.get();
                if (mpe != null) {
                    mpe.fug();
                }
            } catch (Throwable e) {

            }

        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            try {
                zXS mpe = VM.get();
                if (mpe != null) {
                    mpe.VM(percent);
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                zXS mpe = VM.get();
                if (mpe != null) {
                    mpe.ARY();
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                zXS mpe = VM.get();
                if (mpe != null) {
                    mpe.zXS();
                }
            } catch (Throwable e) {

            }
        }
    }
}
