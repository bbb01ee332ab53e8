/*
 * Represents one Connect IQ watch app by its id, carrying messages between it and the phone. As
 * the app's event listener, it joins each incoming message into text, passes the text to a
 * ConnectIQService listener if one is set, and sends a timestamp reply to the device it came from.
 * As the info listener, it counts devices that do and do not have the app;
 * resetInstallationCounter zeroes the counts before a new round of queries. send() pushes text to
 * every connected device, each on its own thread, with a bounded number of resends.
 */
package org.ralverex.connectiq.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;

import java.util.List;

public class ConnectAppHandler implements ConnectIQ.IQApplicationEventListener, ConnectIQ.IQApplicationInfoListener {
    public String id;
    public IQApp app;
    private final String TAG="ConnectIQService";
    private Context mContext;
    private ConnectIQService.Listener mListener = null;
    private ConnectIQ mConnectIQ;
    public int devicesWithApp = 0;
    public int devicesWithoutApp = 0;

    public ConnectAppHandler(Context ctx, ConnectIQ connectIQ, String appID){
        mContext = ctx;
        mConnectIQ = connectIQ;
        // The id is kept upper-cased; equals() compares without regard to case anyway.
        id = appID.toUpperCase();
        app = new IQApp(id);
    }

    @SuppressLint("DefaultLocale")
    public boolean equals(String s){
        return id.compareToIgnoreCase(s)==0;
    }

    @Override
    public void onMessageReceived(IQDevice device, IQApp app, List<Object> messageData, ConnectIQ.IQMessageStatus status) {
        Log.e(TAG, "app=" + app.getApplicationId() + " dev=" + device.getDeviceIdentifier() + "," + device.getFriendlyName() + " obj=" + app.getStatus().name());
        Log.i(TAG, "got message  obj="+this.toString());
        StringBuilder ret = new StringBuilder();
        // Replaces the stored app with the instance from the event, which send() then uses as its
        // target.
        this.app = app;
        // Each object becomes one line ending in CRLF; an empty message becomes a fixed notice
        // instead.
        if(messageData.size() > 0) {
            for (Object o : messageData) {
                ret.append(o.toString()).append("\r\n");
            }
        }
        else {
            ret.append("Received an empty message from the application");
        }
        // callback
        if (mListener != null){
            mListener.onCommand(ret.toString());
        }
        // debug
        long ts = System.currentTimeMillis()/1000;
        Log.i(TAG, "Message="+ret.toString()+" app="+app.getApplicationId());
        // The reply is "-" followed by Unix seconds; at 1000 seconds it is "-1000".
        String message = "-"+ts;

        // send
        try {
            Log.e(TAG, "send to device: ");
            // The reply goes only to the sending device, and a failed status is logged without a
            // retry.
            mConnectIQ.sendMessage(device, app, message, new ConnectIQ.IQSendMessageListener() {
                @Override
                public void onMessageStatus(IQDevice device, IQApp app, ConnectIQ.IQMessageStatus status) {
                    if (status != ConnectIQ.IQMessageStatus.SUCCESS) {
                        Log.e(TAG, "ConnectIQ error: "+status.name()+", "+status.ordinal());
                    } else {
                        Log.e(TAG, "ConnectIQ send: "+status.name());
                    }
                }
            });
        } catch (InvalidStateException e) {
            Log.e(TAG, "ConnectIQ is not in a valid state");

        } catch (ServiceUnavailableException e) {
            Log.e(TAG, "ConnectIQ is not in a valid state");
        }


    }

    /**
     * fTryCount is the number of resends left. A non-SUCCESS status calls send() again with one
     * less, which resends to every connected device, not just the one that failed. Starting at 2,
     * a lasting failure gives up to three rounds, after which failures are only logged.
     */
    public void send(String text, int fTryCount) {
        // send
        try {
            List<IQDevice> devices = mConnectIQ.getConnectedDevices();
            Log.e(TAG, "send to devices: "+(devices!=null?devices.size():0));
            if (devices!=null) {
                // Each device gets a new thread, so send() returns before any message is sent, and
                // the status callbacks arrive later.
                for (IQDevice device : devices) {
                    (new Thread() {
                        public void run() {
                            try {
                                Log.e(TAG, "send to device: ");
                                mConnectIQ.sendMessage(device, app, text, new ConnectIQ.IQSendMessageListener() {
                                    @Override
                                    public void onMessageStatus(IQDevice device, IQApp app, ConnectIQ.IQMessageStatus status) {
                                        if (status == ConnectIQ.IQMessageStatus.SUCCESS) {
                                            Log.e(TAG, "ConnectIQ send: " + status.name());
                                        } else {
                                            if (fTryCount>0)
                                                send(text,fTryCount-1);
                                            Log.e(TAG, "ConnectIQ error: "+status.name()+", "+status.ordinal());
                                        }
                                    }
                                });
                            } catch (InvalidStateException e) {
                                // toasts must be shown from the main thread
                                new Handler(Looper.getMainLooper()).post(() ->
                                        Toast.makeText(mContext, "ConnectIQ is not in a valid state", Toast.LENGTH_SHORT).show());
                                Log.w(TAG, "ConnectIQ is not in a valid state");

                            } catch (ServiceUnavailableException e) {
                                new Handler(Looper.getMainLooper()).post(() ->
                                        Toast.makeText(mContext, "ConnectIQ service is unavailable.   Is Garmin Connect Mobile installed and running?", Toast.LENGTH_LONG).show());
                                Log.w(TAG, "ConnectIQ is not in a valid state");
                            }
                        }
                    }).start();

                    // Logged as soon as the thread starts, before the send has a result.
                    Log.i(TAG, "Device contacted: " + device.getFriendlyName());
                }
            }
        } catch (InvalidStateException e) {
            // If the device list cannot be read, nothing is sent and no retry is made.
            e.printStackTrace();
        } catch (ServiceUnavailableException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onApplicationInfoReceived(IQApp iqApp) {
        // Each callback adds one, so the counts are only meaningful after resetInstallationCounter
        // and a fresh round of queries.
        devicesWithApp++;
    }

    @Override
    public void onApplicationNotInstalled(String appID) {
        devicesWithoutApp++;
    }


    public void resetInstallationCounter(){
        devicesWithApp = 0;
        devicesWithoutApp = 0;
    }

}
