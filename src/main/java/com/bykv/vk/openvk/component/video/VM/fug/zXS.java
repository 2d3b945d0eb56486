/*
 * Wraps one android.media.MediaPlayer behind the inherited abstract methods, passing most calls
 * straight to the player and catching many failures so they never reach the caller. The
 * constructor builds the player, tries a reflective subtitle-controller setup on older Android
 * versions, and registers one PlayerListener for all seven player callbacks. That listener turns
 * each player event into a call on this wrapper's inherited methods through a weak reference. The
 * wrapper owns the output Surface and any custom data source it opened, and closes them on reset,
 * on release and, for the surface, on finalization. A private lock guards creation, display
 * binding and release, and the volatile released flag makes release run once.
 */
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
 * Wraps one MediaPlayer for its whole life. Every player callback goes through the single callbacks
 * object, which holds this wrapper only weakly.
 */
public class zXS extends com.bykv.vk.openvk.component.video.VM.fug.VM {

    /**
     * Owned by this wrapper: it is released when replaced, on release and when the wrapper is
     * finalized.
     */
    private Surface surface;

    /**
     * Set once by oXa() under lock; volatile so reads outside the lock also see the latest value.
     * Display binding checks it so a released player is not touched.
     */
    private volatile boolean released;
    private final Object lock = new Object();
    private final PlayerListener callbacks;
    private final MediaPlayer mediaPlayer;
    /**
     * Custom data source opened by the source overload of VM; null when none is open or after
     * closeDataSource().
     */
    private VM_2 dataSource;

    public zXS() {
        // Created while holding lock, the same monitor that release and display binding take.
        synchronized (lock) {
            mediaPlayer = new MediaPlayer();
        }
        installSubtitleController(mediaPlayer);
        // A failure to set the stream type is ignored, so construction still succeeds.
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Throwable ignored) {
        }
        // The listener object is created after the player exists and then attached by attachCallbacks().
        callbacks = new PlayerListener(this);
        // Must come after the assignment above, or every callback would be registered as null.
        attachCallbacks();
    }

    /**
     * Installs a SubtitleController with its own Handler on the player through reflection; skipped from API 28 on.
     */
    private void installSubtitleController(MediaPlayer mediaPlayer) {
        // From API 28 (Android P) the method returns at once and leaves the player's subtitle
        // setup as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }
        // Every failure below, from a missing class to a reflective access error, is swallowed and
        // leaves the player without this controller.
        try {
            Class<?> timeProvider = Class.forName("android.media.MediaTimeProvider");
            Class<?> subtitleController = Class.forName("android.media.SubtitleController");
            Class<?> subtitleControllerAnchor = Class.forName("android.media.SubtitleController$Anchor");
            Class<?> subtitleControllerListener = Class.forName("android.media.SubtitleController$Listener");

            Constructor<?> constructor = subtitleController.getConstructor(Context.class, timeProvider, subtitleControllerListener);
            // The controller gets the Context from ARY_2.VM(), and null for both the time provider
            // and the listener.
            Object controller = constructor.newInstance(com.bykv.vk.openvk.component.video.api.ARY_2.VM(), null, null);
            Field mHandlerField = subtitleController.getDeclaredField("mHandler");
            mHandlerField.setAccessible(true);
            try {
                // new Handler() binds to the calling thread's Looper; on a thread without one it
                // throws, and the catch below then skips the rest of the setup.
                mHandlerField.set(controller, new Handler());
            } finally {
                // Restores the field's accessibility even when the set fails.
                mHandlerField.setAccessible(false);
            }
            Method setSubtitleAnchor = mediaPlayer.getClass().getMethod("setSubtitleAnchor", subtitleController, subtitleControllerAnchor);
            // A null anchor is passed, so only the controller is attached.
            setSubtitleAnchor.invoke(mediaPlayer, controller, null);
        } catch (Throwable e) {
        }
    }

    @Override public void VM(SurfaceHolder surfaceHolder) throws Throwable {
        synchronized (lock) {
            try {
                // Returns silently when released, when the holder is null or when the holder has
                // no Surface yet; no exception leaves this method.
                if (released) {
                    return;
                }
                if (surfaceHolder == null) {
                    return;
                }
                if (surfaceHolder.getSurface() == null) {
                    return;
                }
                // setDisplay runs only while the inherited flag VM is true.
                if (VM) {
                    mediaPlayer.setDisplay(surfaceHolder);
                }
            } catch (Throwable e) {

            }
        }
    }

    @Override public void VM(Surface surface) {
        // The previous surface is released first, so each surface handed in becomes this wrapper's
        // to release. Passing null releases the old one and detaches the output.
        releaseSurface();
        this.surface = surface;
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void VM(zXS_2 playbackRate) throws Throwable {
        // Copies the current parameters and changes only the speed, so the other settings stay as
        // they were; PlaybackParams needs API 23 or later.
        PlaybackParams playbackParams = mediaPlayer.getPlaybackParams().setSpeed(playbackRate.VM());
        mediaPlayer.setPlaybackParams(playbackParams);
    }

    @Override public void VM(String url) throws Throwable {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
            mediaPlayer.setDataSource(uri.getPath());
        } else {
            mediaPlayer.setDataSource(url);
        }
    }

    @Override public void VM(FileDescriptor fileDescriptor) throws Throwable {
        mediaPlayer.setDataSource(fileDescriptor);
    }

    @Override public synchronized void VM(com.bykv.vk.openvk.component.video.api.ARY.ARY source) {
        // Kept so closeDataSource() can close it on reset or release.
        dataSource =  VM_2.VM(com.bykv.vk.openvk.component.video.api.ARY_2.VM(), source);
        com.bykv.vk.openvk.component.video.VM.VM.zXS.ARY.VM(source);
        mediaPlayer.setDataSource(dataSource);
    }

    /**
     * Close errors are ignored and the field is cleared either way, so a second call does nothing.
     */
    private void closeDataSource(){
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (Throwable e) {

            }
        }
        dataSource = null;
    }

    @Override public void VK() throws Throwable {
        mediaPlayer.start();
    }

    @Override public void tYp() throws Throwable {
        mediaPlayer.stop();
    }

    @Override public void wyH() throws Throwable {
        mediaPlayer.pause();
    }

    /**
     * Preparation is asynchronous: the result arrives later through PlayerListener.onPrepared,
     * which calls the inherited zXS().
     */
    @Override public void dHz() {
        if (mediaPlayer != null) {
            mediaPlayer.prepareAsync();
        }
    }

    @Override public void zXS(boolean on) throws Throwable {
        mediaPlayer.setScreenOnWhilePlaying(on);
    }

    /**
     * The four sync modes are passed on with the matching constant, and any other mode falls back
     * to the one-argument seekTo. The (int) cast keeps only the low 32 bits, so 2147483648 ms
     * wraps to -2147483648.
     */
    @Override public void VM(long timeMS, int mode) throws Throwable {
        switch (mode) {
            case MediaPlayer.SEEK_NEXT_SYNC:
                mediaPlayer.seekTo((int) timeMS, MediaPlayer.SEEK_NEXT_SYNC);
                break;
            case MediaPlayer.SEEK_PREVIOUS_SYNC:
                mediaPlayer.seekTo((int) timeMS, MediaPlayer.SEEK_PREVIOUS_SYNC);
                break;
            case MediaPlayer.SEEK_CLOSEST_SYNC:
                mediaPlayer.seekTo((int) timeMS, MediaPlayer.SEEK_CLOSEST_SYNC);
                break;
            case MediaPlayer.SEEK_CLOSEST:
                mediaPlayer.seekTo((int) timeMS, MediaPlayer.SEEK_CLOSEST);
                break;
            default:
                mediaPlayer.seekTo((int) timeMS);
        }
    }

    /**
     * Returns 0 instead of throwing when the player is in a state that rejects the query, such as
     * after release.
     */
    @Override public long Jps() {
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Override public long zKj() {
        try {
            return mediaPlayer.getDuration();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Runs once, because later calls find released set and do nothing. Under lock, the player is
     * released first, then the surface and the data source are freed, then the inherited VM() runs
     * and the listeners are registered again.
     */
    @Override public void oXa() throws Throwable {
        synchronized (lock) {
            if (!released) {
                mediaPlayer.release();
                released = true;
                releaseSurface();
                closeDataSource();
                VM();
                attachCallbacks();
            }
        }
    }

    /**
     * Errors from reset are ignored so the cleanup below still runs: the data source is closed,
     * the inherited VM() runs and the listeners are registered again. Unlike oXa(), this takes no
     * lock and does not check released.
     */
    @Override public void mRA() throws Throwable {
        try {
            mediaPlayer.reset();
        } catch (Throwable ignored) {

        }
        closeDataSource();
        VM();
        attachCallbacks();
    }

    @Override public void ARY(boolean isLooping) throws Throwable {
        mediaPlayer.setLooping(isLooping);
    }

    /**
     * Muting sets both channels to 0, and unmuting sets both to 1.0, which is full scale and not
     * any earlier volume.
     */
    @Override public void fug(boolean mute) throws Throwable {
        MediaPlayer mp = mediaPlayer;
        if (mp == null) {
            return;
        }
        if (mute) {
            mp.setVolume(0, 0);
        } else {
            mp.setVolume(1, 1);
        }
    }

    @Override public int MZu() {
        if (mediaPlayer != null) {
            return mediaPlayer.getVideoWidth();
        }
        return 0;
    }

    @Override public int Nc() {
        if (mediaPlayer != null) {
            return mediaPlayer.getVideoHeight();
        }
        return 0;
    }

    /**
     * All seven callback types go to the one callbacks object.
     */
    private void attachCallbacks() {
        mediaPlayer.setOnPreparedListener(callbacks);
        mediaPlayer.setOnBufferingUpdateListener(callbacks);
        mediaPlayer.setOnCompletionListener(callbacks);
        mediaPlayer.setOnSeekCompleteListener(callbacks);
        mediaPlayer.setOnVideoSizeChangedListener(callbacks);
        mediaPlayer.setOnErrorListener(callbacks);
        mediaPlayer.setOnInfoListener(callbacks);
    }

    /**
     * Only the surface is released here; the player itself is released only by oXa().
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        releaseSurface();
    }

    private void releaseSurface() {
        try {
            if (surface != null) {
                surface.release();
                surface = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Holds the wrapper through a WeakReference, so the player's listener registrations do not
     * keep the wrapper reachable. Each callback fetches the wrapper, does nothing once it has been
     * collected, and swallows any Throwable so no exception returns into MediaPlayer.
     */
    private static class PlayerListener implements
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener
    {

        private final WeakReference<zXS> owner;

        public PlayerListener(zXS owner) {
            this.owner = new WeakReference<zXS>(owner);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int arg) {
            try {
                zXS player = owner.get();
                // Returns false when the wrapper is gone or the call throws, which marks the info
                // event as unhandled.
                return player != null && player.zXS(what, arg);
            } catch (Throwable e) {
                return false;
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
                zXS player = owner.get();
                // A false result tells MediaPlayer the error was not handled, and MediaPlayer then
                // goes on to call onCompletion.
                return player != null && player.VM(what, extra);
            } catch (Throwable e) {
                return false;
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            try {
                zXS player = owner.get();
                if (player != null) {
                    // Width and height are passed on with a fixed 1, 1 as the last two arguments.
                    player.VM(width, height, 1, 1);
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            try {
                zXS player = owner.get();
                if (player != null) {
                    player.fug();
                }
            } catch (Throwable e) {

            }

        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            try {
                zXS player = owner.get();
                if (player != null) {
                    player.VM(percent);
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                zXS player = owner.get();
                if (player != null) {
                    player.ARY();
                }
            } catch (Throwable e) {

            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                zXS player = owner.get();
                if (player != null) {
                    player.zXS();
                }
            } catch (Throwable e) {

            }
        }
    }
}
