package com.zenvomex.magic.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

/**
 * Keeps the push connection of NotificationService to the XMPP server at XMPP_HOST:XMPP_PORT
 * (stored by ServiceManager). On first use the device's account is created in band, named by
 * DEVICE_ID (the token sent to pushRegister) with a random password, and both are kept in the push
 * preferences. Then it logs in and hands Message packets to NotificationPacketListener. Network
 * work runs in order on one worker thread.
 */
public class XmppManager {

    private static final String LOGTAG = LogUtil.makeLogTag(XmppManager.class);

    private static final String XMPP_RESOURCE_NAME = "ZenvomexMagicPush";

    private Context context;

    private SharedPreferences sharedPrefs;

    private XMPPConnection connection;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public XmppManager(NotificationService notificationService) {
        context = notificationService;
        sharedPrefs = notificationService.getSharedPreferences(
                Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ConnectionConfiguration config = new ConnectionConfiguration(
                        sharedPrefs.getString(Constants.XMPP_HOST, ""),
                        sharedPrefs.getInt(Constants.XMPP_PORT, 5222));
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
                config.setSASLAuthenticationEnabled(true);
                connection = new XMPPConnection(config);
                try {
                    connection.connect();
                    String username = sharedPrefs.getString(Constants.XMPP_USERNAME, "");
                    String password = sharedPrefs.getString(Constants.XMPP_PASSWORD, "");
                    if (username.equals("")) {
                        username = sharedPrefs.getString(Constants.DEVICE_ID, "");
                        password = UUID.randomUUID().toString();
                        connection.getAccountManager().createAccount(username, password);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString(Constants.XMPP_USERNAME, username);
                        editor.putString(Constants.XMPP_PASSWORD, password);
                        editor.commit();
                    }
                    // Added before login so that messages kept while offline are not missed.
                    connection.addPacketListener(new NotificationPacketListener(XmppManager.this),
                            new PacketTypeFilter(Message.class));
                    connection.login(username, password, XMPP_RESOURCE_NAME);
                } catch (XMPPException e) {
                    Log.e(LOGTAG, "XMPP connection failed", e);
                }
            }
        });
    }

    public void disconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
        executor.shutdown();
    }
}
