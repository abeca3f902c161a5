/*
 * Plays ringtone sounds through one MediaPlayer bound to the audio stream chosen in the
 * constructor, and drives the device vibrator for incoming calls. startRinging uses the ringer
 * mode to decide whether to turn on the speakerphone, vibrate and play a looping raw resource.
 * stop ends both sound and vibration but keeps the player for reuse. The player methods are
 * synchronized on the instance and return without doing anything after destroy.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;

import com.evvenex.apps.android.procallmobileng.R;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundHelper {
    private static final Logger LOG  = LoggerFactory.getLogger(SoundHelper.class);

    @Nullable private MediaPlayer player;
    @Nonnull private Context context;

    /**
     * The stream type is applied once here and holds for every later play.
     */
    public SoundHelper(@Nonnull Context context, int stream) {
        this.context = context;
        player = new MediaPlayer();
        player.setAudioStreamType(stream);
    }

    public void setSpeakerPhoneOn(boolean state) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(state);
        }
        else {
            LOG.error("SoundHelper.setSpeakerPhoneOn: audioManager is null.");
        }
    }

    /**
     * Silent mode does nothing. Normal mode turns the speakerphone on, vibrates if the system
     * vibrate-when-ringing setting is on, and loops the internal ringtone. Vibrate mode only
     * vibrates. Nothing happens when the AudioManager is unavailable.
     */
    public void startRinging() {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int ringerMode = audioManager.getRingerMode();

            // SILENT = 0, VIBRATE = 1, NORMAL = 2
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    // mute
                    break;
                case AudioManager.RINGER_MODE_NORMAL: {
                    audioManager.setSpeakerphoneOn(true);
                    if(isVibrationOnForIncomingCalls()) {
                        startVibration();
                    }
                    play(R.raw.avchatinternal, true);
                }
                break;
                case AudioManager.RINGER_MODE_VIBRATE: {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    startVibration();
                }
                break;
                default:
                    LOG.warn("Unknown notification setting: " + ringerMode);
            }
        }
    }

    /**
     * Reads the system setting; when it is missing, the error is logged and the value stays 0, so
     * vibration is reported as off.
     */
    public boolean isVibrationOnForIncomingCalls() {
        final ContentResolver contentResolver = context.getContentResolver();
        int vibrateWhenRinging = 0;
        try {
            vibrateWhenRinging = Settings.System.getInt(contentResolver, Settings.System.VIBRATE_WHEN_RINGING);
        } catch (Settings.SettingNotFoundException e) {
            LOG.error("Could not get value of Settings.System.VIBRATE_WHEN_RINGING.", e);
        }
        return (vibrateWhenRinging != 0);
    }

    /**
     * The pattern starts at once, vibrates 400 ms, pauses 400 ms and vibrates 400 ms; repeat index
     * 0 restarts it from the beginning, so it runs until stopVibration cancels it.
     */
    private void startVibration() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            final long[] vibrationPattern = { 0, 400, 400, 400 };
            final int startAtIndexFromArray = 0;
            vibrator.vibrate(vibrationPattern, startAtIndexFromArray);
        }
    }

    private void stopVibration() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    /**
     * Stops and resets the player, loads the raw resource, applies looping, prepares it
     * synchronously and starts it. An IOException is printed and swallowed, and the player then
     * does not play; the descriptor is closed in every case.
     */
    public synchronized void play(int id, boolean loop) {
        if (player == null) {
            return;
        }
        AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(id);
        try {
            // A playing player must be stopped, and any player must be reset to idle before a new
            // data source can be set.
            if (player.isPlaying()) {
                player.setLooping(false);
                player.stop();
            }
            player.reset();
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            player.setLooping(loop);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the player for good; afterwards play and stop do nothing and isPlaying returns
     * false.
     */
    public synchronized void destroy() {
        if (player == null) {
            return;
        }
        player.stop();
        player.release();
        player = null;
    }

    /**
     * Unlike destroy, returns the player to idle so play can reuse it, and it also cancels the
     * vibration.
     */
    public synchronized void stop() {
        if (player == null) {
            return;
        }
        player.stop();
        player.reset();
        stopVibration();
    }

    public synchronized boolean isPlaying() {
        if (player == null) {
            return false;
        }
        return player.isPlaying();
    }
}
