/*
 * Runs after the app package is replaced: clears the stored registration flag, then repeats push
 * setup in order (icon, device id, registration).
 */
package com.zenvomex.magic.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenvomex.magic.R;

/**
 * 应用安装之后唤醒某个广播接收程序
 */
public class InstallReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
      
      if(intent.getAction().equals(Constants.ACTION_INSTALL)) {
          SharedPreferences sharedPrefs = context.getSharedPreferences(
                   Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
          final SharedPreferences.Editor editor = sharedPrefs.edit();
          // Clearing the flag makes register() send a fresh server request instead of going
          // straight to host lookup.
          editor.putBoolean(Constants.XMPP_IS_REGISTER, false);
          editor.commit();
          
          ServiceManager sManager = new ServiceManager(context);
          sManager.setNotificationIcon(R.drawable.ic_launcher);
          sManager.setDeviceId();
          sManager.register();
      }
  }
}
