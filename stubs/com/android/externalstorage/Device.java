/*
 * Stand-in for what the device supplies around the app under Robolectric: a primary external
 * storage volume (public folders such as Documents inside it) whose all-files access rests on the
 * app's permission, as a device leaves it until the user grants it in the settings screen, and the
 * external-storage documents provider installed. Named as the application of every run in
 * robolectric.properties; the app itself declares no Application.
 */
package com.android.externalstorage;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;
import android.os.Process;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

public class Device extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowEnvironment.addExternalDir("primary");
        primary(Environment.getExternalStorageDirectory());
        shadowOf(getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), getPackageName(), AppOpsManager.MODE_DEFAULT);
        ExternalStorageProvider.register();
    }

    /** Makes `folder` the primary storage volume, its public folders inside it. */
    public static void primary(File folder) {
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.toPath());
    }
}
