/*
 * Shared names for the push feature: SharedPreferences keys, intent extras and broadcast actions.
 * The keys live in the preferences file named by SHARED_PREFERENCE_NAME, which both
 * InstallReceiver and ServiceManager open.
 */
package com.zenvomex.magic.push;

public class Constants {

    // ONLY FOR DEBUGGING MODE!
    public static final boolean DEBUG = false;

    // DOMAIN IP
    public static final String DOMAIN_IP = "203.0.113.40";

    // SETTINGS
    public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";
    public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
    public static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";
    public static final String SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";
    
    public static final String CALLBACK_ACTIVITY_PACKAGE_NAME = "CALLBACK_ACTIVITY_PACKAGE_NAME";
    public static final String CALLBACK_ACTIVITY_CLASS_NAME = "CALLBACK_ACTIVITY_CLASS_NAME";

    /**
     * ServiceManager.startService stores XMPP_HOST as a string and XMPP_PORT as an int, so readers
     * must use the matching getter for each.
     */
    public static final String XMPP_USERNAME = "XMPP_USERNAME";
    public static final String XMPP_PASSWORD = "XMPP_PASSWORD";
    public static final String XMPP_HOST = "XMPP_HOST";
    public static final String XMPP_PORT = "XMPP_PORT";

    public static final String API_KEY = "API_KEY";
    public static final String VERSION = "VERSION";
    
    /**
     * ServiceManager.setDeviceId writes DEVICE_ID once, and it is sent as the deviceToken when
     * registering.
     */
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";

    public static final String SHARED_PREFERENCE_NAME = "zenvomex_magic_push_info";
    public static final String PUSH_IS_READ = "push_is_read";
    /**
     * Boolean registration flag. It is set true after the server accepts a registration and reset
     * to false by InstallReceiver when the package is replaced.
     */
    public static final String XMPP_IS_REGISTER = "zenvomex_magic_register";
    public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
    public static final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    /**
     * NOTIFICATION_MESSAGE and NOTIFICATION_URI are the extras that NotificationPacketListener
     * puts on the SHOW_NOTIFICATION broadcast.
     */
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String NOTIFICATION_URI = "NOTIFICATION_URI";

    // ACTIONS
    public static final String ACTION_SHOW_NOTIFICATION = "com.zenvomex.magic.push.SHOW_NOTIFICATION";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.zenvomex.magic.push.NOTIFICATION_CLICKED";
    public static final String ACTION_NOTIFICATION_CLEARED = "com.zenvomex.magic.push.NOTIFICATION_CLEARED";
    public static final String ACTION_PUSH = "com.zenvomex.magic.push.PUSHACTION";
    /**
     * Platform broadcast action names. InstallReceiver compares each received action against
     * ACTION_INSTALL.
     */
    public static final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_INSTALL = "android.intent.action.PACKAGE_REPLACED";

    // PARAMS
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final int NOTIFICATION_ID_CODE = 1;
}
