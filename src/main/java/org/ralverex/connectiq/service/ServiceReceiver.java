/*
 * Logs a fixed message whenever it receives a broadcast and does nothing else; the intent is
 * ignored.
 */
package org.ralverex.connectiq.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Broadcast", "Service Stops! Oooooooooooooppppssssss!!!!");
    }
}
