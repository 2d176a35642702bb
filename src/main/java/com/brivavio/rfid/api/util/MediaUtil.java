/*
 * Plays a short scan sound from the app's assets through one static SoundPool. playSound loads the
 * asset on first use and keeps the returned sound id in a static field, so later calls skip
 * loading, then plays it once at full volume. Failures are logged rather than thrown.
 */
package com.brivavio.rfid.api.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;

public class MediaUtil {
    private static final String LOG_TAG = "MediaUtil";

    private static final int MAX_STREAM = 3;
    private static final float VOLUME = 1.0f;
    private static final int PRIORITY = 0;
    private static final int LOOP = 0;
    private static final int RATE = 1;

    private static SoundPool mSoundPool = new SoundPool(MAX_STREAM, AudioManager.STREAM_MUSIC, 100);
    private static int mSourceId = 0;

    private static final String SOUND_FILE = "scan.ogg";

    public static void playSound(final Context context) {
        try {
            loadFile(context);
            mSoundPool.play(mSourceId, VOLUME, VOLUME, PRIORITY, LOOP, RATE);
        } catch (final Exception e) {
            Log.e(LOG_TAG, "Context is null , Please add class com.brivavio.rfid.api.util.RfidApplication to application in AndroidManifest.xml");
            LogUtil.printExceptionStackTrace(LOG_TAG, e);
        }
    }

    private static void loadFile(Context context) {
        // A sound id of 0 means nothing is loaded yet, so if loading failed, each later call tries
        // again.
        if (mSourceId != 0) return;
        AssetFileDescriptor afd = null;
        AssetManager mngr = context.getAssets();
        try {
            afd = mngr.openFd(SOUND_FILE);
            mSourceId = mSoundPool.load(afd, 1);
            afd.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Audio file not found!");
        }
    }
}
