/*
 * Binds to a remote recognition service by class name and checks the service's reported Version
 * against this SDK's own. It then registers a watcher binder under the app's package name and
 * reports onBind to the caller's BindStateListener; every failure on that path reports onUnbind
 * instead and unbinds. Once bound, each call forwards to the IRecognizer proxy in mIRecognizer and
 * throws VoiceException while that proxy is null. Wakeup, recognition and raw-audio events come
 * back through three fixed binder stubs, which relay them to whichever app listeners were last
 * stored by startRecognition or startBeamFormingListen.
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
import com.drarolin.robot.sdk.voice.audiodata.IRawDataListener;
import com.drarolin.robot.sdk.voice.audiodata.RawDataListener;
import com.drarolin.robot.sdk.voice.grammar.GrammarConstraint;
import com.drarolin.robot.sdk.voice.grammar.Slot;
import com.drarolin.robot.sdk.voice.recognition.IRecognitionListener;
import com.drarolin.robot.sdk.voice.recognition.IWakeupListener;
import com.drarolin.robot.sdk.voice.recognition.RecognitionListener;
import com.drarolin.robot.sdk.voice.recognition.RecognitionResult;
import com.drarolin.robot.sdk.voice.recognition.WakeupListener;
import com.drarolin.robot.sdk.voice.recognition.WakeupResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contain IRecognizer service binder, which make you access voice
 * services readily.
 */
class RecognizerManager implements ServiceBinder {
    private static final String TAG = RecognizerManager.class.getSimpleName();
    private static final String RECOGNIZER_SERVICE_PACKAGE_NAME = "com.drarolin.robot.coreservice.voiceservice";
    private static final String RECOGNIZER_SERVICE_CLASS_NAME = "com.drarolin.robot.coreservice.voiceservice.RecognitionService";

    /**
     * Set by bindService and told of every bind outcome. The connection callbacks call it without
     * a null check, so bindService must have stored it before any connection event arrives.
     */
    private BindStateListener mListener;
    /**
     * True once Context.bindService accepted the request, not once the service connected.
     * unbindService and onServiceDisconnected clear it.
     */
    private boolean isBind = false;

    private Context mContext;

    /**
     * Remote proxy. A null value makes every service call below throw VoiceException. It is
     * package-private and can also be replaced through setIRecognizer.
     */
    IRecognizer mIRecognizer;
    private WakeupListener mWakeupListener;
    /**
     * Each lock pairs with one listener field, so clearing that field and delivering a callback
     * through it never overlap.
     */
    private final Object mLockWakeupListener = new Object();
    private RecognitionListener mRecognitionListener;
    private final Object mLockRecognitionListener = new Object();
    private RawDataListener mRawDataListener;

    final int BIT_RATE = 16;
    final int SAMPLE_RATE = 16000;

    RecognizerManager() {
    }

    /**
     * Runs once the connection arrives, in a fixed order: version check first, then
     * registerWatcher, then onBind. A RemoteException or VersionMismatchException from the check,
     * or a RemoteException from registerWatcher, reports onUnbind with the reason, drops the proxy
     * and unbinds. A mismatched service therefore never gets a watcher.
     */
    protected void afterOnServiceConnected() {

        try {
            Version interfaceVersion = mIRecognizer.getVersion();

            getVersion().check("VersionInfo", interfaceVersion);
        } catch (RemoteException e) {
            String remoteExceptionInfo = "Cannot get Recognition Service version, err = " + e.getMessage();
            mListener.onUnbind(remoteExceptionInfo);

            // The proxy is cleared before unbindService, so unbindService skips unregisterWatcher
            // for a watcher that was never registered.
            mIRecognizer = null;
            unbindService();
            Logger.e(TAG, remoteExceptionInfo, e);
            return;
        } catch (VersionMismatchException e) {
            String versionMismatchInfo = "Version mismatch: " + e.getMessage();
            mListener.onUnbind(versionMismatchInfo);

            mIRecognizer = null;
            unbindService();
            Logger.e(TAG, "Version mismatch", e);
            return;
        }

        if (mIRecognizer != null) {
            try {
                // Passes a new Binder together with the package name. Later, unregisterWatcher
                // passes only the package name.
                mIRecognizer.registerWatcher(new Binder(), mContext.getPackageName());
            } catch (RemoteException e) {
                Logger.e(TAG, "onServiceConnected: ", e);
                mListener.onUnbind(e.getMessage());
                mIRecognizer = null;
                unbindService();
                return;
            }
            mListener.onBind();
        }
    }

    @Override
    public synchronized boolean bindService(Context context, BindStateListener listener) {
        Logger.d(TAG, "RecognizerManager bindService");

        if (isBind) {
            return true;
        }

        if (context == null) {
            throw new IllegalArgumentException("The context cannot be null!");
        }

        if (listener == null) {
            throw new IllegalArgumentException("The BindStateListener cannot be null!");
        }

        // The application context keeps the binding from being tied to the lifetime of the
        // caller's Activity or other component.
        mContext = context.getApplicationContext();

        mListener = listener;

        Intent voiceServiceIntent = new Intent();
        voiceServiceIntent.setClassName(RECOGNIZER_SERVICE_PACKAGE_NAME, RECOGNIZER_SERVICE_CLASS_NAME);
        mContext.startService(voiceServiceIntent);

        Logger.d(TAG, "try to connect to the recognition service");

        isBind = mContext.bindService(voiceServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        return isBind;
    }

    @Override
    public synchronized void unbindService() {
        Logger.d(TAG, "unbindService");
        Logger.d(TAG, "isBind: " + isBind);

        if (!isBind) {
            return;
        }

        if (mContext != null) {
            if (mIRecognizer != null) {
                try {
                    mIRecognizer.unregisterWatcher(mContext.getPackageName());
                } catch (RemoteException e) {
                    Logger.e(TAG, "RemoteException: ", e);
                }
            }
            mContext.unbindService(mServiceConnection);
        }
        isBind = false;
        mIRecognizer = null;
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
            Logger.d(TAG, "service connected");

            mIRecognizer = IRecognizer.Stub.asInterface(service);
            afterOnServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            Logger.d(TAG, "service disconnected");
            isBind = false;
            mListener.onUnbind("The recognition service disconnected!");
            mIRecognizer = null;
        }
    };

    /**
     * Reduces the service's language code to two values: 0 stays 0, and any other code, for
     * example 2, becomes 1. addGrammarConstraint uses 0 to pick CheckUtil.isEnSlot and 1 to pick
     * isCnSlot.
     */
    int getLanguage() throws RemoteException, VoiceException {
        if (mIRecognizer == null) {
            throw new VoiceException("The voice service disconnected!");
        }

        int serviceLanguage = mIRecognizer.getLanguage();
        if (serviceLanguage == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    void beamForming(boolean isOpen) throws VoiceException, RemoteException {
        if (mIRecognizer == null) {
            throw new VoiceException("The voice service disconnected!");
        }

        mIRecognizer.beamForming(isOpen);
    }

    /**
     * Builds a constraint from JSON such as
     * {"name":"g","slotList":[{"name":"s","isOptional":false,"word":["a","b"]}]}, which gives one
     * required slot s with words a and b. Every key is required, and a missing key or a wrong type
     * raises JSONException, which is wrapped in VoiceException. No service call is made, so this
     * works while unbound.
     */
    GrammarConstraint createGrammarConstraint(String json) throws VoiceException {
        try {
            JSONObject grammarJson = new JSONObject(json);
            List<Slot> slotList = new ArrayList<>();
            String name = grammarJson.getString("name");
            JSONArray array = grammarJson.getJSONArray("slotList");
            int amount = array.length();
            for (int i = 0; i < amount; i++) {
                JSONObject slotObj = array.getJSONObject(i);
                Slot slot = new Slot(slotObj.getString("name"));
                slot.setOptional(slotObj.getBoolean("isOptional"));
                JSONArray wordsArray = slotObj.getJSONArray("word");
                int wordsAmount = wordsArray.length();
                String[] wordsArr = new String[wordsAmount];
                for (int j = 0; j < wordsAmount; j++) {
                    wordsArr[j] = wordsArray.getString(j);
                }
                slot.addWordsArray(wordsArr);
                slotList.add(slot);
            }
            return new GrammarConstraint(name, slotList);
        } catch (JSONException e) {
            throw new VoiceException("Json illegal, exception: ", e);
        }
    }

    /**
     * Checks every slot against the service's current language before sending anything, which
     * costs a second remote call through getLanguage. An empty slot list throws
     * IllegalArgumentException, and the first slot that fails throws IllegalStateException, so the
     * constraint is sent only when all slots pass.
     */
    void addGrammarConstraint(GrammarConstraint grammarConstraint)
            throws VoiceException, RemoteException {
        if (mIRecognizer == null) {
            throw new VoiceException("The voice service disconnected!");
        }

        int language = getLanguage();
        Logger.d(TAG, "RecognitionLanguage: " + language);
        List<Slot> slotList = grammarConstraint.getSlotList();
        int size = slotList.size();
        if (size == 0) {
            throw new IllegalArgumentException("Your grammar constraint has no slot!");
        }

        for (Slot slot : slotList) {
            boolean isLegal;
            if (language == 0) {
                isLegal = CheckUtil.isEnSlot(slot);
            } else {
                isLegal = CheckUtil.isCnSlot(slot);
            }

            Logger.d(TAG, slot.getName() + "is a legal slot?:" + isLegal);

            if (!isLegal) {
                throw new IllegalStateException("\"" + slot.getName() + "\" is an illegal slot");
            }
        }

        mIRecognizer.addGrammarConstraint(grammarConstraint);

    }

    void removeGrammarConstraint(GrammarConstraint grammarConstraint)
            throws VoiceException, RemoteException {
        if (mIRecognizer == null) {
            throw new VoiceException("The voice service disconnected!");
        }
        
        mIRecognizer.removeGrammarConstraint(grammarConstraint);
    }

    /**
     * Stores both app listeners and then starts recognition with the fixed stubs, which forward to
     * the stored listeners. A second call replaces the earlier listeners.
     */
    synchronized void startRecognition(WakeupListener wakeupListener, RecognitionListener recognitionListener)
            throws VoiceException, RemoteException {
        if (mIRecognizer == null) {
            throw new VoiceException("The voice service disconnected!");
        }

        if (wakeupListener == null) {
            throw new IllegalArgumentException("The WakeupListener cannot be null!");
        }

        if (recognitionListener == null) {
            throw new IllegalArgumentException("The RecognitionListener cannot be null!");
        }
        mWakeupListener = wakeupListener;
        mRecognitionListener = recognitionListener;

        mIRecognizer.startRecognition(mIWakeupListener, mIRecognitionListener);

    }

    void stopRecognition() throws VoiceException, RemoteException {
        if (mIRecognizer == null) {
            throw new VoiceException("The voice service disconnected!");
        }
        // Clearing the listeners first means any callback arriving after the stop is silently
        // dropped. The locks wait for a callback that is running.
        synchronized (mLockWakeupListener) {
            mWakeupListener = null;
        }
        synchronized (mLockRecognitionListener) {
            mRecognitionListener = null;
        }
        mIRecognizer.stopRecognition();
    }

    /**
     * Stores the raw-data listener, replacing any earlier one, then asks the service to stream
     * audio to the fixed mIRawDataListener stub.
     */
    void startBeamFormingListen(RawDataListener rawListener) throws VoiceException,
            RemoteException {
        if (mIRecognizer == null) {
            throw new VoiceException("The voice service disconnected!");
        }

        mRawDataListener = rawListener;

        mIRecognizer.startBeamFormingListen(mIRawDataListener);

    }

    /**
     * Stops the remote stream but leaves mRawDataListener set.
     */
    void stopBeamFormingListen() throws RemoteException, VoiceException {
        if (mIRecognizer == null) {
            throw new VoiceException("The voice service disconnected!");
        }

        mIRecognizer.stopBeamFormingListen();

    }

    /**
     * Sends the service-side disconnect only. isBind, the proxy and the local binding are left
     * unchanged, and unbindService is a separate step.
     */
    void disconnectService() throws RemoteException, VoiceException {
        if (mIRecognizer == null) {
            throw new VoiceException("The voice service disconnected!");
        }

        mIRecognizer.disconnectService();

    }

    /**
     * Callbacks run on binder threads. Each one calls the app listener while holding
     * mLockWakeupListener, so a slow listener also delays a concurrent stopRecognition.
     */
    private IWakeupListener.Stub mIWakeupListener = new IWakeupListener.Stub() {
        @Override
        public void onStandby() throws RemoteException {
            synchronized (mLockWakeupListener) {
                if (mWakeupListener != null) {
                    mWakeupListener.onStandby();
                }
            }
        }

        @Override
        public void onWakeupResult(WakeupResult wakeupResult) throws RemoteException {
            synchronized (mLockWakeupListener) {
                if (mWakeupListener != null) {
                    mWakeupListener.onWakeupResult(wakeupResult);
                }
            }
        }

        @Override
        public void onWakeupError(String error) throws RemoteException {
            synchronized (mLockWakeupListener) {
                if (mWakeupListener != null) {
                    mWakeupListener.onWakeupError(error);
                }
            }
        }
    };

    private IRecognitionListener.Stub mIRecognitionListener = new IRecognitionListener.Stub() {
        @Override
        public void onRecognitionStart() throws RemoteException {
            synchronized (mLockRecognitionListener) {
                if (mRecognitionListener != null) {
                    mRecognitionListener.onRecognitionStart();
                }
            }
        }

        // Returns false to the service when no listener is set. Otherwise it returns what the app
        // listener returns, and onRecognitionError below follows the same rule.
        @Override
        public boolean onRecognitionResult(RecognitionResult recognitionResult)
                throws RemoteException {
            boolean result;
            synchronized (mLockRecognitionListener) {
                result = mRecognitionListener != null
                        && mRecognitionListener.onRecognitionResult(recognitionResult);
            }
            return result;
        }

        @Override
        public boolean onRecognitionError(String error) throws RemoteException {
            boolean result;
            synchronized (mLockRecognitionListener) {
                result = mRecognitionListener != null
                        && mRecognitionListener.onRecognitionError(error);
            }
            return result;
        }
    };

    /**
     * Passes each audio buffer and its valid length straight to the listener stored by
     * startBeamFormingListen, without a lock.
     */
    private IRawDataListener.Stub mIRawDataListener = new IRawDataListener.Stub() {
        @Override
        public void onRawData(byte[] rawData, int length) throws RemoteException {
            mRawDataListener.onRawData(rawData, length);
        }
    };

    /**
     * Builds this SDK's version from VersionInfo. afterOnServiceConnected checks it against the
     * version the service reports.
     */
    public Version getVersion() {
        return new Version(VersionInfo.version_channel, VersionInfo.version_name, VersionInfo.version_code, VersionInfo.version_min);
    }

    /**
     * Replaces the proxy directly, with no bind, version check or watcher. isBind is untouched, so
     * unbindService still acts only when a real bind happened.
     */
    protected void setIRecognizer(IRecognizer iRecognizer) {
        mIRecognizer = iRecognizer;
    }
}
