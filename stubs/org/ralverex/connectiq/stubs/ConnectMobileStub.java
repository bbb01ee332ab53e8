/*
 * Imitates Garmin Connect Mobile's Connect IQ service for Robolectric tests. install registers the
 * package and binds this object, so the SDK's service calls land here. sendMessage unpacks each
 * payload into inbox and answers with a broadcast whose status is 0, or 1 when the payload fails
 * to deserialize. getApplicationInfo answers in the same way with the version taken from
 * installedApps. Tests steer the watch by changing its status or installedApps, and check the
 * results through inbox and registeredApps.
 */
package org.ralverex.connectiq.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.garmin.android.apps.connectmobile.connectiq.IConnectIQService;
import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.IQMessage;
import com.garmin.monkeybrains.serialization.MonkeyType;
import com.garmin.monkeybrains.serialization.Serializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Garmin Connect Mobile with one connected watch, for Robolectric. install() makes the
 * host app's package installed and hands this service to the Connect IQ SDK's binds. The watch keeps
 * what the phone sends it in its inbox, holds the apps given to it in installedApps, and can send a
 * message from one of its apps to the phone (watchAppSends). Members the app does not use do nothing.
 */
public class ConnectMobileStub extends IConnectIQService.Stub {

    public static final String PACKAGE = "com.garmin.android.apps.connectmobile";
    private static final int NOT_INSTALLED = 65535;

    public final IQDevice watch = new IQDevice(3802L, "Stand-in watch");
    public final List<Object> inbox = new CopyOnWriteArrayList<>();
    public final Map<String, Integer> installedApps = new HashMap<>();
    public final List<String> registeredApps = new CopyOnWriteArrayList<>();
    private final Application mApplication;

    private ConnectMobileStub(Application application) {
        mApplication = application;
        watch.setStatus(IQDevice.IQDeviceStatus.CONNECTED);
    }

    public static ConnectMobileStub install(Application application) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 10617;
        shadowOf(application.getPackageManager()).installPackage(info);
        ConnectMobileStub stub = new ConnectMobileStub(application);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(PACKAGE, PACKAGE + ".connectiq.ConnectIQService"), stub);
        return stub;
    }

    /** A watch app sends a message to the phone. */
    public void watchAppSends(String appId, Object message) throws Exception {
        Intent intent = new Intent(ConnectIQ.INCOMING_MESSAGE);
        intent.putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, watch);
        intent.putExtra(ConnectIQ.EXTRA_REMOTE_APPLICATION, new IQApp(appId, IQApp.IQAppStatus.INSTALLED, appId, 1));
        intent.putExtra(ConnectIQ.EXTRA_PAYLOAD, Serializer.serialize(message));
        mApplication.sendBroadcast(intent);
    }

    @Override
    public List<IQDevice> getConnectedDevices() {
        return watch.getStatus() == IQDevice.IQDeviceStatus.CONNECTED ? Collections.singletonList(watch) : new ArrayList<>();
    }

    @Override
    public List<IQDevice> getKnownDevices() {
        return Collections.singletonList(watch);
    }

    @Override
    public int getStatus(IQDevice device) {
        return (device.equals(watch) ? watch.getStatus() : IQDevice.IQDeviceStatus.NOT_PAIRED).ordinal();
    }

    @Override
    public void getApplicationInfo(String notificationPackage, String notificationAction, IQDevice device, String appId) {
        Intent intent = new Intent(notificationAction).setPackage(notificationPackage);
        intent.putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, device);
        intent.putExtra(ConnectIQ.EXTRA_APPLICATION_ID, appId);
        intent.putExtra(ConnectIQ.EXTRA_APPLICATION_VERSION, installedApps.getOrDefault(appId, NOT_INSTALLED));
        mApplication.sendBroadcast(intent);
    }

    @Override
    public void sendMessage(IQMessage message, IQDevice device, IQApp app) {
        int status = 0;
        try {
            for (MonkeyType<?> item : Serializer.deserialize(message.messageData)) {
                inbox.add(item.toJava());
            }
        } catch (Exception e) {
            status = 1;
        }
        Intent intent = new Intent(message.notificationAction).setPackage(message.notificationPackage);
        intent.putExtra(ConnectIQ.EXTRA_STATUS, status);
        intent.putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, device);
        intent.putExtra(ConnectIQ.EXTRA_APPLICATION_ID, app.getApplicationId());
        mApplication.sendBroadcast(intent);
    }

    @Override
    public void sendTransientMessage(IQMessage message, IQDevice device, IQApp app) {
        sendMessage(message, device, app);
    }

    @Override
    public void registerApp(IQApp app, String notificationAction, String notificationPackage) {
        registeredApps.add(app.getApplicationId());
    }

    @Override
    public boolean openStore(String appId) {
        return false;
    }

    @Override
    public void openApplication(String notificationPackage, String notificationAction, IQDevice device, IQApp app) {
    }

    @Override
    public void sendImage(IQMessage message, IQDevice device, IQApp app) {
    }

    @Override
    public String getPartNumber(IQDevice device) {
        return null;
    }

    @Override
    public List<IQDevice> getLinkedCompanionDevices() {
        return new ArrayList<>();
    }

    @Override
    public void unregisterApp(IQApp app, String notificationPackage) {
    }

    @Override
    public void registerAppWithBindingService(String appId, String notificationPackage, String notificationAction) {
    }

    @Override
    public void unregisterAppWithBindingService(String appId, String notificationPackage) {
    }
}
