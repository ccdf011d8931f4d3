/*
 * Background startup step that starts the enabled features once per process, records whether the
 * device is rooted, runs the initializer and then makes sure the device and browser CSRs exist.
 * When PolicyStore says no CSR exists, it asks Activator for the requests, moves the generated CSR
 * file contents into PolicyStore and posts the outcome to chain 2. The APK deletion at the end
 * runs on every path.
 */
package com.melbetia.access.android;

import com.melbetia.access.android.controller.activation.Activator;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.FileUtils;
import com.melbetia.access.android.utils.RootDetector;

class CsrCreatorThread extends Thread {

    /**
     * Returns true only if both CSR files were read, saved and wiped. Any exception makes it
     * false, but a device CSR saved before a later failure stays saved. The `&` still calls each
     * wipe whatever status already holds.
     */
    private boolean checkCsrFiles()
    {
        boolean status = false;
        try {
            status = true;
            PolicyStore.saveCsrDevice(FileUtils.readText(PolicyStore.csrDevicePath));
            status = status & FileUtils.wipeFile(PolicyStore.csrDevicePath);
            PolicyStore.saveCsrBrowser(FileUtils.readText(PolicyStore.csrBrowserPath));
            status = status & FileUtils.wipeFile(PolicyStore.csrBrowserPath);
        }catch (Exception e){
            status = false;
            e.printStackTrace();
        }

        return status;
    }
    @Override
    public void run() {
        if(Main.featuresStarted == false)
        {
            FeatureRegistry.getInstance().startEnabledFeatures();
            Main.featuresStarted = true;
        }
        PolicyStore.setDeviceRooted(RootDetector.isDeviceRooted());

        Main.initializer.initialize();

        // A CSR marked created without a generated certificate counts as missing, so the block
        // below generates it again.
        if(PolicyStore.isCsrCreated() && PolicyStore.isCertGenerated() == false)
        {
            PolicyStore.setCsrCreated(false);
        }
        if(PolicyStore.isCsrCreated() == false)
        {
            Operation operation = new Operation();
            // The chain receives result code 26 with progress 1 on success or 4 on failure; the
            // "Created" log line below is written either way.
            operation.setResultCode(26);
            AppLogger.logInfo("Parallel","DB says that CSR is not Created ...Creating CSRs...");
            boolean success = Activator.getInstance().isRequestGenerated();

            //If CSR is created get the file data and wipe the file
            if(success) {
                success &= checkCsrFiles();

                //If CSR was created and read from file all set that in DB
                if(success)
                    PolicyStore.setCsrCreated(true);
            }
            if(success)
                operation.setProgress(1);
            else
                operation.setProgress(4);

            AppLogger.logInfo("Parallel","CSRs Created ...Firing event...");
            Main.postToChain(operation.getResultCode(), operation, 2);
        }
        VpnHelper.deleteApk();
    }
}
