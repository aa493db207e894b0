/*
 * Binds to the remote text-to-speech service in the same way as the recognition manager. It starts
 * and binds the service, checks the service's Version against this SDK's, registers a watcher,
 * then reports onBind, or reports onUnbind and unbinds on any failure. Speech runs one utterance
 * at a time. speak sets isSpeaking and lowers mSpeakFinishLock, and the ITtsListener stub raises
 * the flag again on finish or error and wakes all waiters. waitForSpeakFinish blocks on that same
 * monitor, while stopSpeak sends a stop and waits at most 100 ms for the finishing callback.
 */
package com.drarolin.robot.sdk.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.drarolin.robot.sdk.base.bind.ServiceBinder;
import com.drarolin.robot.sdk.base.log.Logger;
import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.base.version.VersionMismatchException;
import com.drarolin.robot.sdk.voice.tts.ITtsListener;
import com.drarolin.robot.sdk.voice.tts.TtsListener;

import java.util.concurrent.atomic.AtomicBoolean;

class SpeakerManager implements ServiceBinder {
    private static final String TAG = SpeakerManager.class.getSimpleName();
    private static final String SPEAKER_SERVICE_PACKAGE_NAME = "com.drarolin.robot.coreservice.voiceservice";
    private static final String SPEAKER_SERVICE_CLASS_NAME = "com.drarolin.robot.coreservice.voiceservice.TextToSpeechService";

    /**
     * Set by bindService and called by the connection callbacks without a null check.
     */
    private BindStateListener mListener;
    private boolean isBind = false;

    private Context mContext;

    /**
     * Listener of the latest speak. The stub calls it without a null check, so callbacks are
     * expected only after speak has stored it.
     */
    private TtsListener mTtsListener;

    private boolean isSpeaking;
    /**
     * true means no speech is pending. It starts true, so waitForSpeakFinish returns at once
     * before any speak. speak sets it false, and the finish and error callbacks set it true and
     * wake every waiter.
     */
    private final AtomicBoolean mSpeakFinishLock = new AtomicBoolean(true);

    /**
     * Remote proxy. It is null before connection, after a failed check, after unbind or after a
     * disconnect, and every service call here then throws VoiceException.
     */
    ISpeaker mISpeaker;

    @Override
    public synchronized boolean bindService(Context context, BindStateListener listener) {
        if (isBind) {
            return true;
        }

        if (context == null) {
            throw new IllegalArgumentException("The context can not be null!");
        }

        if (listener == null) {
            throw new IllegalArgumentException("The listener can not be null!");
        }

        mContext = context.getApplicationContext();
        mListener = listener;

        Intent voiceServiceIntent = new Intent();
        voiceServiceIntent.setClassName(SPEAKER_SERVICE_PACKAGE_NAME, SPEAKER_SERVICE_CLASS_NAME);
        mContext.startService(voiceServiceIntent);

        Logger.d(TAG, "try to connect to the speaker service");

        isBind = mContext.bindService(voiceServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        return isBind;
    }

    @Override
    public synchronized void unbindService() {
        Logger.d(TAG, "unbindService");

        if (!isBind) {
            return;
        }

        if (mContext != null) {
            if (mISpeaker != null) {
                try {
                    mISpeaker.unregisterWatcher(mContext.getPackageName());
                } catch (RemoteException e) {
                    Logger.e(TAG, "RemoteException: ", e);
                }
            }
            mContext.unbindService(mServiceConnection);
        }
        isBind = false;
        mISpeaker = null;
    }

    public boolean isBind() {
        return isBind;
    }

    public BindStateListener getBindStateListener() {
        return mListener;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(TAG, "The service connected");
            mISpeaker = ISpeaker.Stub.asInterface(service);

            try {
                Version interfaceVersion = mISpeaker.getVersion();
                getVersion().check("VersionInfo", interfaceVersion);
            } catch (RemoteException e) {
                String remoteExceptionInfo = "Cannot get Speaker Service version, err = " + e.getMessage();
                mListener.onUnbind(remoteExceptionInfo);

                mISpeaker = null;
                unbindService();
                Logger.e(TAG, remoteExceptionInfo, e);
                return;
            } catch (VersionMismatchException e) {
                String versionMismatchInfo = "Version mismatch: " + e.getMessage();
                mListener.onUnbind(versionMismatchInfo);

                mISpeaker = null;
                unbindService();
                Logger.e(TAG, "Version mismatch", e);
                return;
            }

            if (mISpeaker != null) {
                try {
                    mISpeaker.registerWatcher(new Binder(), mContext.getPackageName());
                } catch (RemoteException e) {
                    Logger.e(TAG, "onServiceConnected: ", e);
                    mListener.onUnbind(e.getMessage());
                    mISpeaker = null;
                    unbindService();
                    return;
                }
                mListener.onBind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "The service disconnected");
            isBind = false;
            mISpeaker = null;
            mListener.onUnbind("The service disconnected.");
        }
    };

    /**
     * Maps the service code 0 to 0 and any other code to 1.
     */
    int getLanguage() throws RemoteException, VoiceException {
        if (mISpeaker == null) {
            throw new VoiceException("The tts service disconnected!");
        }

        int serviceLanguage = mISpeaker.getLanguage();

        if (serviceLanguage == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Make robot language express what it has recognized. if call this method
     * when it's playing, will throw a {@link VoiceException}
     *
     * @param text       what robot will say
     * @param ttsListener a {@link TtsListener} for {@link #speak(String, TtsListener)}
     * @throws RemoteException
     * @throws VoiceException
     */
    public synchronized void speak(String text, TtsListener ttsListener) throws VoiceException, RemoteException {

        if (mISpeaker == null) {
            throw new VoiceException("The speaker service is disconnected!");
        }

        if (ttsListener == null) {
            throw new IllegalArgumentException("The TtsListener cannot be null!");
        }

        // Only one utterance at a time. The flag is cleared by the finish or error callback, by
        // stopSpeak, or when the remote speak fails.
        if (isSpeaking) {
            throw new VoiceException("The speaker is speaking!");
        } else {
            isSpeaking = true;
            mTtsListener = ttsListener;
            // The flag is set while holding the same monitor that waitForSpeakFinish waits on, so
            // a waiter's check and wait stay in step with this change.
            synchronized (mSpeakFinishLock) {
                mSpeakFinishLock.set(false);
            }
            try {
                mISpeaker.speak(text, mITtsListener);
            } catch (RemoteException e) {
                isSpeaking = false;
                synchronized (mSpeakFinishLock) {
                    mSpeakFinishLock.set(true);
                    mSpeakFinishLock.notifyAll();
                }
                throw e;
            }
        }
    }

    /**
     * Sends the stop, then waits at most 100 ms for onSpeechFinished or onSpeechError to raise the
     * flag. An interrupt ends that wait and sets the interrupt status again. isSpeaking is cleared
     * either way, so speak is allowed afterwards even when no callback arrived in time, though the
     * flag then stays false until a callback or the next failed speak.
     */
    public void stopSpeak() throws RemoteException, VoiceException {
        if (mISpeaker == null) {
            throw new VoiceException("The speaker service disconnected!");
        }

        mISpeaker.stopSpeak();
        synchronized (mSpeakFinishLock) {
            if (!mSpeakFinishLock.get()) {
                try {
                    mSpeakFinishLock.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
        isSpeaking = false;
    }

    /**
     * should be called on a work thread.
     * <p/>
     * the state of playing will be notify by callback in earlier called {@link #speak(String, TtsListener)}
     *
     * @param timeout max waiting time, millisecond
     * @return true if timeout
     * @throws RemoteException
     */
    public boolean waitForSpeakFinish(long timeout) throws RemoteException {
        // Returns true when the speech is still pending: the timeout ran out, or the thread was
        // interrupted, and its interrupt status is kept. For example, a timeout of 500 with the
        // finish arriving at 620 ms returns true at 500 ms. A timeout of 0 waits until notified.
        synchronized (mSpeakFinishLock) {
            // start is taken only once, so a wakeup that leaves the flag false loops again with
            // only the time left. With a timeout of 500 and a wakeup at 200 ms, the next wait is
            // 300 ms.
            long start = System.currentTimeMillis();
            while (!mSpeakFinishLock.get()) {
                long left = timeout - (System.currentTimeMillis() - start);
                // A negative timeout behaves like 0: left is ignored, and wait(0) blocks until
                // notified.
                if (timeout > 0 && left <= 0) {
                    break;
                }
                try {
                    mSpeakFinishLock.wait(timeout > 0 ? left : 0);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return !mSpeakFinishLock.get();
        }
    }

    /**
     * Callbacks arrive on binder threads. On finish or error, isSpeaking is cleared before the app
     * listener runs, and the flag is raised after it, so a waiter in waitForSpeakFinish wakes only
     * after the app listener has returned.
     */
    private ITtsListener.Stub mITtsListener = new ITtsListener.Stub() {
        @Override
        public void onSpeechStarted(String text) throws RemoteException {
            mTtsListener.onSpeechStarted(text);
        }

        @Override
        public void onSpeechFinished(String text) throws RemoteException {
            isSpeaking = false;
            mTtsListener.onSpeechFinished(text);
            synchronized (mSpeakFinishLock) {
                mSpeakFinishLock.set(true);
                mSpeakFinishLock.notifyAll();
            }
        }

        @Override
        public void onSpeechError(String text, String error) throws RemoteException {
            isSpeaking = false;
            mTtsListener.onSpeechError(text, error);
            synchronized (mSpeakFinishLock) {
                mSpeakFinishLock.set(true);
                mSpeakFinishLock.notifyAll();
            }
        }
    };

    /**
     * Builds this SDK's version from VersionInfo for the check made in onServiceConnected.
     */
    public Version getVersion() {
        return new Version(VersionInfo.version_channel, VersionInfo.version_name, VersionInfo.version_code, VersionInfo.version_min);
    }
}
