/*
 * bindService starts attaching a manager to its service; the listener later hears onBind, or
 * onUnbind with a reason such as a version mismatch.
 */
package com.drarolin.robot.sdk.base.bind;

import android.content.Context;

/**
 * Binds a manager to its robot service and reports the state of that binding.
 */
public interface ServiceBinder {
    boolean bindService(Context context, BindStateListener listener);

    void unbindService();

    interface BindStateListener {
        void onBind();

        void onUnbind(String reason);
    }
}
