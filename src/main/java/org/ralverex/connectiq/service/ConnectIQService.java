/*
 * Runs as a sticky Android service that owns the Connect IQ SDK connection and routes its events
 * to one ConnectAppHandler per configured app id. onStartCommand calls init once, which starts the
 * SDK and builds the handlers; when the SDK reports ready, every known device is registered so
 * status changes arrive here, and a connection registers the first handler's app for message
 * events. Incoming messages and app info callbacks are forwarded by application id to the handlers
 * in mApps. Bound clients reach the instance through LocalBinder to query or message an app, and
 * onDestroy tears the SDK down through done.
 */
package org.ralverex.connectiq.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;

import java.util.ArrayList;
import java.util.List;

public class ConnectIQService extends Service implements ConnectIQ.IQDeviceEventListener, ConnectIQ.IQApplicationEventListener, ConnectIQ.IQApplicationInfoListener {

    private final String TAG = "ConnectIQService";
    private final String RESTART_ACTION = "org.ralverex.connectiq.ReactivateService";
    /**
     * init builds one ConnectAppHandler per entry in this order, so the first entry is the app
     * that onDeviceStatusChanged registers for messages.
     */
    private final String[] APPID = new String[]{
            "YOUR_CONNECTIQ_APP_ID_1",
            "YOUR_CONNECTIQ_APP_ID_2"
    };

    private ConnectIQ mConnectIQ;
    private Context mContext;
    private boolean mSdkReady = false;
    private Listener mListener = null;
    /**
     * Filled by init and emptied by done; calling init a second time without done would append
     * duplicate handlers.
     */
    ArrayList<ConnectAppHandler> mApps = new ArrayList<>();
    public int counter = 0;
    IBinder mBinder;

    public ConnectIQService() {
        mBinder = new LocalBinder();
    }


    public ConnectIQService(Context applicationContext) {
        mBinder = new LocalBinder();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Guarding on mConnectIQ keeps repeated start commands from starting the SDK again and
        // adding duplicate handlers; START_STICKY lets the system recreate the service after it is
        // killed, passing a null intent.
        if (mConnectIQ == null)
            init(getApplicationContext(), null);
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        done();
        super.onDestroy();
        Log.i("EXIT", "ondestroy!");

        // The broadcast goes out only after done has shut the SDK down, so listeners for
        // RESTART_ACTION see an already stopped service.
        Intent broadcastIntent = new Intent(RESTART_ACTION);
        sendBroadcast(broadcastIntent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder created in the constructor.
        return mBinder;
    }

    @Override
    public void onMessageReceived(IQDevice iqDevice, IQApp iqApp, List<Object> list, ConnectIQ.IQMessageStatus iqMessageStatus) {
        Log.e(TAG, "onMessageReceived:" + list.toString());
        String id = iqApp.getApplicationId();
        for (ConnectAppHandler appHandler : mApps) {
            // The message reaches each handler whose equals accepts the sending app's id; with no
            // match it is only logged.
            if (appHandler.equals(id)) {
                appHandler.onMessageReceived(iqDevice, iqApp, list, iqMessageStatus);
            }
        }

    }

    @Override
    public void onApplicationInfoReceived(IQApp iqApp) {
        String id = iqApp.getApplicationId();
        for (ConnectAppHandler appHandler : mApps) {
            if (appHandler.equals(id)) {
                appHandler.onApplicationInfoReceived(iqApp);
            }
        }

    }

    @Override
    public void onApplicationNotInstalled(String s) {
        for (ConnectAppHandler appHandler : mApps) {
            if (appHandler.equals(s)) {
                appHandler.onApplicationNotInstalled(s);
            }
        }

    }

    @Override
    public void onDeviceStatusChanged(IQDevice iqDevice, IQDevice.IQDeviceStatus iqDeviceStatus) {
        Log.e(TAG, "Device state changed: " + iqDevice.getFriendlyName() + " -> " + iqDeviceStatus.toString());
        // Other statuses are only logged, and with an empty mApps nothing is registered.
        if (iqDeviceStatus == IQDevice.IQDeviceStatus.CONNECTED) {
            // only the first handler gets registered for app events
            for (ConnectAppHandler appHandler : mApps) {
                try {
                    mConnectIQ.registerForAppEvents(iqDevice, appHandler.app, this);
                } catch (InvalidStateException e) {
                    // Failures are shown as toasts on mContext, and the loop still stops at the
                    // break below.
                    Toast.makeText(mContext, "ConnectIQ is not in a valid state", Toast.LENGTH_SHORT).show();
                } catch (ServiceUnavailableException e) {
                    Toast.makeText(mContext, "ConnectIQ service is unavailable", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    interface Listener {
        void onCommand(String data);
    }

    void init(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
        // Initialize is asynchronous and answers through the listener below, so devices are only
        // registered once onSdkReady runs.
        mConnectIQ = ConnectIQ.getInstance(mContext, ConnectIQ.IQConnectType.WIRELESS);
        mConnectIQ.initialize(mContext, true, new ConnectIQ.ConnectIQListener() {
            @Override
            public void onInitializeError(ConnectIQ.IQSdkErrorStatus iqSdkErrorStatus) {
                mSdkReady = false;
                Log.e("TAG", "Sdk error " + iqSdkErrorStatus.name());
            }

            @Override
            public void onSdkReady() {
                registerDevices();
                mSdkReady = true;
            }

            @Override
            public void onSdkShutDown() {
                mSdkReady = false;
            }
        });
        // Handlers are built right away, without waiting for onSdkReady.
        for (String id : APPID) {
            mApps.add(new ConnectAppHandler(mContext, mConnectIQ, id));
        }
        Log.i(TAG, "initialized");
    }

    void done() {
        try {
            // Handlers are dropped first, so later callbacks find none to forward to; an
            // InvalidStateException skips the remaining steps and is only printed.
            mApps.clear();
            mConnectIQ.unregisterAllForEvents();
            mConnectIQ.shutdown(mContext);
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
    }

    private void registerDevices() {
        try {
            // Known devices are the paired ones whether connected or not, so each gets device
            // events and onDeviceStatusChanged can react when it connects later; a null list
            // registers nothing.
            List<IQDevice> devices = mConnectIQ.getKnownDevices();
            if (devices != null) {
                for (IQDevice device : devices) {
                    mConnectIQ.registerForDeviceEvents(device, this);
                    Log.i(TAG, "Device registered: " + device.getFriendlyName());
                }
            }
        } catch (InvalidStateException e) {
            e.printStackTrace();
        } catch (ServiceUnavailableException e) {
            e.printStackTrace();
        }
    }

    public void checkApp(String id) {
        // Counters are reset on every handler, not only on the one for id.
        for (ConnectAppHandler appHandler : mApps) {
            appHandler.resetInstallationCounter();
        }
        try {
            List<IQDevice> devices = mConnectIQ.getConnectedDevices();
            if (devices != null) {
                for (IQDevice device : devices) {
                    // Answers arrive asynchronously through onApplicationInfoReceived or
                    // onApplicationNotInstalled; for example, two connected devices mean two
                    // queries for the same id.
                    mConnectIQ.getApplicationInfo(id, device, this);
                }
            }
        } catch (InvalidStateException e) {
            e.printStackTrace();
        } catch (ServiceUnavailableException e) {
            e.printStackTrace();
        }
    }

    public void sendToApp(String id, String message) {
        for (ConnectAppHandler appHandler : mApps) {
            Log.e(TAG, "send to " + appHandler.id + " id=" + id);
            // Plain string comparison on the handler's id field; every matching handler gets the
            // message, and an unknown id sends nothing.
            if (appHandler.id.equals(id)) {
                appHandler.send(message, 1);
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself, so a client bound in the same process calls checkApp
         * and sendToApp on it directly.
         */
        public ConnectIQService getServerInstance() {
            return ConnectIQService.this;
        }
    }
}
