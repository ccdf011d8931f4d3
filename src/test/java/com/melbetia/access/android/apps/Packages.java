package com.melbetia.access.android.apps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.malware.ApplicationScannerService;
import com.melbetia.access.android.receiver.ApplicationScanner;

import org.robolectric.RuntimeEnvironment;

/** Package installs and removals as the system makes them. */
final class Packages {

    private Packages() {
    }

    /** Puts the package in the package manager only (installed before the app looks). */
    static void add(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Installs or removes the package and tells the app (PACKAGE_ADDED / PACKAGE_REMOVED), whose service runs. */
    static void change(String pkg, boolean install) {
        Application app = RuntimeEnvironment.getApplication();
        if (install) {
            add(pkg);
        } else {
            shadowOf(app.getPackageManager()).removePackage(pkg);
        }
        // Robolectric does not match the manifest filter's package scheme: the broadcast names the receiver.
        app.sendBroadcast(new Intent(install ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:" + pkg)).setClass(app, ApplicationScanner.class));
        TestHost.runStartedService(ApplicationScannerService.class, 20000);
    }

    /** The next uninstall the app asks the system for (ACTION_DELETE), passing over other screens it started. */
    static Intent nextUninstall() {
        Intent[] delete = new Intent[1];
        assertTrue(TestHost.waitFor(() -> {
            Intent next = TestHost.nextStarted();
            while (next != null && !Intent.ACTION_DELETE.equals(next.getAction())) {
                next = TestHost.nextStarted();
            }
            delete[0] = next;
            return next != null;
        }, 20000));
        return delete[0];
    }
}
