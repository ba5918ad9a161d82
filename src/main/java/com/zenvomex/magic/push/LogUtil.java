package com.zenvomex.magic.push;

public class LogUtil {

    /**
     * Fixed prefix plus the simple class name, e.g. "Zenvomex_magic_push_ServiceManager".
     */
    public static String makeLogTag(Class cls) {
        return "Zenvomex_magic_push_" + cls.getSimpleName();
    }
}
