package com.zenvomex.magic.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by NotificationService for ACTION_SHOW_NOTIFICATION: shows the pushed message.
 */
public final class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new Notifier(context).notify(intent.getStringExtra(Constants.NOTIFICATION_MESSAGE));
    }
}
