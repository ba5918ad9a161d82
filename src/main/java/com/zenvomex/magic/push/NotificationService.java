/*
 * Keeps the push pipeline alive while the service runs: onCreate registers the message receiver
 * and then starts the connection, and onDestroy unregisters the receiver and then disconnects.
 */
package com.zenvomex.magic.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

/**
 * Background service started by ServiceManager: owns the XmppManager that keeps the push
 * connection, and the receiver that turns ACTION_SHOW_NOTIFICATION broadcasts from
 * NotificationPacketListener into status-bar notifications.
 */
public class NotificationService extends Service {

    private XmppManager xmppManager;

    private BroadcastReceiver notificationReceiver = new NotificationReceiver();

    public static Intent getIntent() {
        // Names the component explicitly, with the package fixed in code, so the intent reaches
        // only this service.
        return new Intent().setClassName("com.zenvomex.magic", NotificationService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered before connect(), so broadcasts sent as soon as the login
        // succeeds already have a listener.
        IntentFilter filter = new IntentFilter(Constants.ACTION_SHOW_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, filter);
        }
        xmppManager = new XmppManager(this);
        xmppManager.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(notificationReceiver);
        xmppManager.disconnect();
        super.onDestroy();
    }
}
