/*
 * Holds the device's push token and drives registration through GcmRegistrar. init uses a stored
 * id if one exists; otherwise it registers itself as GcmRegistrar's listener and starts
 * registration, whose result arrives in onRegistrationSucceeded or onRegistrationFailed. On
 * success it moves the saved channels from the old token to the new one on the backend, then
 * stores the token and tells the caller's listener. After dispose, both callbacks do nothing.
 */
package com.beltabex.push;

import com.beltabex.SdkMain;
import com.beltabex.common.AsyncTaskListener;
import com.beltabex.common.ClientConfig;
import com.beltabex.common.CurrentContextStorage;
import com.beltabex.common.Log;

import java.util.Set;

public class RegistrationManager implements RegistrationListener {

    public void init(String senderId, AsyncTaskListener listener) {
        mRegId = GcmRegistrar.getRegistrationId(CurrentContextStorage.getAppContext());
        // An empty id means the device is not registered yet; the listener is kept only in that
        // case, since otherwise success is reported right away.
        if (mRegId.equals("")) {
            Log.d("Registering device for push notification");
            mListener = listener;
            GcmRegistrar.setRegistrationListener(this);
            GcmRegistrar.register(CurrentContextStorage.getAppContext(), senderId);
        }
        else {
            Log.d("Device already registered. RegId = " + mRegId);

            if (listener != null) {
                listener.onTaskSucceeded();
            }
        }
    }


    public String getToken() {
        return mRegId;
    }

    public void dispose() {
        // The flag is set before onDestroy so any callback that arrives later is ignored.
        mDisposed = true;
        GcmRegistrar.onDestroy(CurrentContextStorage.getAppContext());
    }

    @Override
    public void onRegistrationSucceeded(String newToken, String oldToken) throws Exception {
        if (!mDisposed) {
            try {
                // send token to backend
                if (oldToken == null ||  oldToken.equals("")) {
                    TokenSender.sendJsonToBackend(ClientConfig.getChannelSubscribeUrl(), newToken, null);
                }
                else {
                    PushAgentImpl pushAgent = (PushAgentImpl) SdkMain.getPushAgent();
                    final Set<String> channels = pushAgent.getChannels();

                    if (channels == null) {
                        TokenSender.sendJsonToBackend(ClientConfig.getChannelUnsubscribeUrl(), oldToken, null);
                        TokenSender.sendJsonToBackend(ClientConfig.getChannelSubscribeUrl(), newToken, null);
                    }
                    else {
                        TokenSender.sendJsonToBackend(ClientConfig.getChannelUnsubscribeUrl(), oldToken, channels.toArray(new String[0]));
                        TokenSender.sendJsonToBackend(ClientConfig.getChannelSubscribeUrl(), newToken, channels.toArray(new String[0]));
                    }
                }
            }
            catch (Exception ex) {
                Log.e("Can't register device on server", ex);
                // Rethrowing skips the lines below, so mRegId keeps its old value and the listener
                // is not notified.
                throw ex;
            }

            mRegId = newToken;

            if (mListener != null) {
                mListener.onTaskSucceeded();
            }
        }
    }

    @Override
    public void onRegistrationFailed(String message) {
        if (!mDisposed && mListener != null) {
            mListener.onTaskFailed(message);
        }
    }

    private String mRegId;
    private boolean mDisposed;
    private AsyncTaskListener mListener;
}
