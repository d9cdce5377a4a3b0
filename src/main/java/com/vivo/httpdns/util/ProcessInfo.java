/*
 * Resolves and caches facts about the running app process for one Context: package name, pid and
 * process name, from which it derives a process suffix that gives each process its own database
 * file. The process name is sought through three strategies in order, Application.getProcessName,
 * the hidden ActivityThread.currentProcessName via reflection, then the ActivityManager list of
 * running processes. Only a non-empty result is kept, so a failed lookup is retried on the next
 * call.
 */
package com.vivo.httpdns.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.httpdns.log.Logger;

import java.lang.reflect.Method;
import java.util.List;

public final class ProcessInfo {
    private static final String TAG = "ProcessInfo";
    private final Context context;
    private String packageName = "";
    private String processName = "";
    private int cachedPid = 0;
    private final Object lock = new Object();

    public ProcessInfo(Context aContext) {
        context = aContext;
    }

    /**
     * Loads the class without initialising it and invokes the static method with a null receiver;
     * any Throwable, including a missing method, yields "".
     */
    private static String getProcessNameByActivityThread() {
        try {
            @SuppressLint("PrivateApi")
            final Class<?> activityThread = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader());
            final Method methodCurrentProcessName = activityThread.getDeclaredMethod("currentProcessName");
            methodCurrentProcessName.setAccessible(true);
            final Object name = methodCurrentProcessName.invoke(null);
            if (name instanceof String) {
                final String processName = (String) name;
                if (!TextUtils.isEmpty(processName)) {
                    return processName;
                }
            }
        } catch (Throwable e) {
            if (Logger.enabled) {
                Logger.error(TAG, "getProcessNameByActivityThread", e);
            }
        }
        return "";
    }

    private static String getProcessNameByApplication() {
        // Application.getProcessName exists only from API 28, so earlier releases go straight to
        // "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                String processName = Application.getProcessName();
                if (!TextUtils.isEmpty(processName)) {
                    return processName;
                }
            } catch (Throwable e) {
                if (Logger.enabled) {
                    Logger.error(TAG, "getProcessNameByApplication", e);
                }
            }
        }
        return "";
    }

    /**
     * The main process gives ""; "com.a.b:push" gives "push"; a name with no colon after position
     * 0 is returned whole. An unresolved process name is "", which also yields "".
     */
    public String getProcessSuffix() {
        final String appPackageName = getPackageName();
        final String processName = getProcessName();
        if (appPackageName.equals(processName)) {
            return "";
        }

        final int index = processName.indexOf(":");
        return (index > 0) ? processName.substring(index + 1) : processName;
    }

    public String getPackageName() {
        if (TextUtils.isEmpty(packageName)) {
            String newPackageName = context.getPackageName();
            if (!TextUtils.isEmpty(newPackageName)) {
                packageName = newPackageName;
            }
        }
        return packageName;
    }

    /**
     * Caches the first positive pid, since a process keeps its pid for its whole life.
     */
    public int getPid() {
        if (cachedPid <= 0) {
            cachedPid = android.os.Process.myPid();
        }
        return cachedPid;
    }

    /**
     * The lock keeps the three lookups from running concurrently; the name is stored only when one
     * of them returns something non-empty.
     */
    public String getProcessName() {
        if (TextUtils.isEmpty(processName)) {
            synchronized (lock) {
                String newProcessName = getProcessNameByApplication();
                if (TextUtils.isEmpty(newProcessName)) {
                    newProcessName = getProcessNameByActivityThread();
                }
                if (TextUtils.isEmpty(newProcessName)) {
                    newProcessName = getProcessNameByActivityManager(context);
                }
                if (!TextUtils.isEmpty(newProcessName)) {
                    processName = newProcessName;
                }
            }
        }
        return processName;
    }

    /**
     * Compares the resolved names, so an unresolved process name ("") makes this false.
     */
    public boolean isMainProcess() {
        return getPackageName().equals(getProcessName());
    }

    /**
     * With base "dns", the main process gets "dns.db" and a process named "<package>:push" gets
     * "dns-push.db".
     */
    public String getDatabaseFileName(String baseName) {
        String processSuffix = getProcessSuffix();
        if (TextUtils.isEmpty(processSuffix)) {
            return baseName + ".db";
        } else {
            return baseName + "-" + processSuffix + ".db";
        }
    }

    /**
     * Scans running processes for the current pid; a match with an empty name stops the scan and
     * the method returns "".
     */
    private static String getProcessNameByActivityManager(Context context) {
        if (context == null) {
            return "";
        }
        try {
            int myPid = android.os.Process.myPid();
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                final List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
                if (runningProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
                        if (info.pid == myPid) {
                            final String processName = info.processName;
                            if (!TextUtils.isEmpty(processName)) {
                                return processName;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            if (Logger.enabled) {
                Logger.error(TAG, "getProcessNameByActivityManager", e);
            }
        }
        return "";
    }
}
