/*
 * Application class that loads two native libraries when the class is initialised, keeps a static
 * instance, and reads this package's version code and name.
 */
package com.dalralor.slcq;

import android.app.Application;
import android.content.pm.PackageManager;

public class SlcqDroid extends Application {
    private static SlcqDroid instance;
    /**
     * Returns the instance stored in onCreate; if called before that, it constructs a plain new
     * SlcqDroid instead.
     */
    public static SlcqDroid getContext() {
        if (instance == null)
            instance = new SlcqDroid();
        return instance;
    }

    static{
    	// Runs once, when the class is first initialised, and loads cocosdenshion before slcq.
    	System.loadLibrary("cocosdenshion");
    	System.loadLibrary("slcq");
    }

    public int getVersionCode() {
        // Stays 0 if the package lookup throws NameNotFoundException.
        int versionCode = 0;
        try {
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(); 
        }
        return versionCode;
    }

    
    public String getVersionName() {
        String versionName = null;
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 取不到包信息时使用默认版本号
            versionName = "1.2.5.0";
            e.printStackTrace();
        }
        return versionName;
    }

    public void onCreate() {
        super.onCreate();
        // Stores the instance the platform created, so getContext returns it from then on.
        instance = this;
    }
}
