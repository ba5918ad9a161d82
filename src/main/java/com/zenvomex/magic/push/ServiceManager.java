/*
 * Drives push setup in stages. It registers the device with the server on a background thread,
 * then resolves the XMPP host name from the raw push properties on another thread. Next it stores
 * host, port and callback activity in the shared preferences, and finally starts
 * NotificationService. The background threads post their results to a Handler, so each step after
 * a network call runs on the thread that built this object. Callers must run setDeviceId before
 * register, because register sends whatever DEVICE_ID is stored, or an empty string if none is.
 */
package com.zenvomex.magic.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import com.zenvomex.magic.common.DeviceUuidFactory;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.http.ParseException;
import org.json.JSONException;

/**
 * Flow: register() posts REGISTER_RESULT_CODE_OK on success, which marks the device as registered
 * and resolves the XMPP host. The GET_DOMAIN_IP_RETURN message then stores host and port and
 * starts NotificationService.
 */
public final class ServiceManager {

    /**
     * Handler message codes: 0 follows a successful registration, and 1 carries the resolved host
     * address, or null, in obj.
     */
    private static final int REGISTER_RESULT_CODE_OK = 0;
    private static final int GET_DOMAIN_IP_RETURN = 1;

    private Context context;

    private Properties props;

    private String callbackActivityPackageName;
    private String callbackActivityClassName;
    
    private SharedPreferences sharedPrefs;
    
    RegisterPush mPush;
    
    /**
     * Built with no Looper argument, so it binds to the constructing thread's Looper and handles
     * messages there. A ServiceManager must therefore be created on a thread that has a Looper.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == REGISTER_RESULT_CODE_OK) {

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean(Constants.XMPP_IS_REGISTER, true); 
                editor.commit();
                // Host lookup starts only after the flag is committed, so a later register() call
                // skips the server request.
                getIpofDomain();
            } else if(msg.what == GET_DOMAIN_IP_RETURN) {
                
                String ip = (String) msg.obj;
                startService(ip);
                
            }
            super.handleMessage(msg);
        }

    };

    public ServiceManager(Context context) {

        this.context = context;

        // Callback names are only set for an Activity context. From InstallReceiver they stay null
        // and the stored ones are kept.
        if (context instanceof Activity) {
            Activity callbackActivity = (Activity) context;
            callbackActivityPackageName = callbackActivity.getPackageName();
            callbackActivityClassName = callbackActivity.getClass().getName();
        }

        props = loadProperties();
        sharedPrefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        
    }

    public void setDeviceId() {
        String oldDeviceId = sharedPrefs.getString(Constants.DEVICE_ID, "");
        // A new id is generated only when none is stored, so repeated calls keep the first id.
        if(oldDeviceId.equals("")) {
            String deviceId = getUUid();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(Constants.DEVICE_ID, deviceId);
            editor.commit();
        }
    }
    
    private void getIpofDomain() {
        
        String xmppDomain = props.getProperty("xmppHost", "127.0.0.1");
        getServerIp(xmppDomain);
       
    }

    private void startService(String xmppHost) {
        
        // The port defaults to 5222. A non-numeric xmppPort makes Integer.parseInt throw before
        // anything is committed.
        String xmppPort = props.getProperty("xmppPort", "5222");
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // A null host means the lookup failed, so DOMAIN_IP is stored instead.
        if(xmppHost != null) {
            editor.putString(Constants.XMPP_HOST, xmppHost);
        } else {
            editor.putString(Constants.XMPP_HOST, Constants.DOMAIN_IP);
        }
        
        editor.putInt(Constants.XMPP_PORT, Integer.parseInt(xmppPort));
        if(callbackActivityClassName != null) {
            editor.putString(Constants.CALLBACK_ACTIVITY_PACKAGE_NAME, callbackActivityPackageName);
            editor.putString(Constants.CALLBACK_ACTIVITY_CLASS_NAME, callbackActivityClassName); 
        }
        editor.commit(); 
        // Handed to a new thread only after the commit, so the stored values are in place before
        // the service is asked to start.
        Thread tr = new Thread(new Runnable(){
            @Override
            public void run() {
                Intent intent = NotificationService.getIntent();
                context.startService(intent);
            }
        });
        tr.start();

    }

    /**
     * Stops the service, only if the service is running.
     * If the service is not running calling this method will have no effect.
     */
    public void stopService() {
        Intent intent = NotificationService.getIntent();
        context.stopService(intent);
    }

    /**
     * Load configuration from the raw "push" properties resource if it's
     * available.
     *
     * @return the loaded properties, empty if the resource is missing.
     */
    private Properties loadProperties() {
        Properties props = new Properties();
        try {
            // getIdentifier returns 0 when no raw push resource exists. openRawResource then
            // throws, and the catch returns the empty Properties, so every lookup falls back to
            // its default.
            int id = context.getResources().getIdentifier("push", "raw", context.getPackageName());
            InputStream in = context.getResources().openRawResource(id);
            props.load(in);
            in.close();
        } catch (Exception e) {
           //ignore
        }
        return props;
    }

    public void setNotificationIcon(int icon) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(Constants.NOTIFICATION_ICON, icon);
        editor.commit();
    }

    public void register() {
    
        // When already registered, no request is made: the host is resolved again and the
        // service started, as after a first registration.
        if(!isRegister()) {
            // Each unregistered call makes a new RegisterPush, and with it a new HTTP client.
            mPush = new RegisterPush();
            new Thread() {

                @Override
                public void run() {
                    try {
                        boolean result = mPush.register(getVer(), 
                                sharedPrefs.getString(Constants.DEVICE_ID, ""));
                        // A false result or a thrown exception posts nothing, so setup stops here
                        // until register() is called again.
                        if(result) {
                            handler.sendMessage(handler.obtainMessage(REGISTER_RESULT_CODE_OK));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            
        }.start();
    } else {
        getIpofDomain();
    }
  }
    private boolean isRegister() {
        
        return sharedPrefs.getBoolean(Constants.XMPP_IS_REGISTER, false);
        
    }
    
    /**
     * 获得相应域名的IP地址
     */
    private void getServerIp(final String domain) {
        new Thread() {

            @Override
            public void run() {
                String ip = null;
                try {
                    // Uses the first address returned for the name. getAllByName may block on the
                    // network, which is why it runs on its own thread.
                    ip = InetAddress.getAllByName(domain)[0].getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                // Sent even when the lookup failed, with obj left null, so the service still
                // starts using the fallback host.
                Message msg = handler.obtainMessage(GET_DOMAIN_IP_RETURN);
                msg.obj = ip;
                handler.sendMessage(msg);
            }
            
        }.start();
        

    }
    
    public String getUUid() {

        return new DeviceUuidFactory(context).getDeviceUuid().toString();
    }

    /**
     * Returns null when the package info is not found. String.format then sends ver=null.
     */
    private String getVer() {
        PackageManager manager;
        PackageInfo info = null;
        String ver = null;
        manager = context.getPackageManager();
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            ver = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;

    }
}
