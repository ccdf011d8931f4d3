package com.melbetia.access.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.SplashController;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;

/**
 * Handles the screen transition after the initialization
 *
 */
public class ScrSplash extends MarbleBaseActivity {
    private Message message = null;
    SplashController controller = null;

    public Handler handler = new SplashHandler(this);

    /**
     * Finishing keeps the splash out of the back stack.
     */
    private void openSecurityList() {
        startActivity(new Intent(Main.context, SecurityListActivity.class));
        finish();
    }

    /**
     * Queued as what 100. The handler processes it after the current call returns.
     */
    public void sendProceedRequest() {
        this.message = Message.obtain(handler, 0);
        this.message.what = 100;
        this.message.sendToTarget();
    }

    /**
     * Queued as what 101.
     */
    public void sendMigrationRequest() {
        this.message = Message.obtain(handler, 0);
        this.message.what = 101;
        this.message.sendToTarget();
    }

    public void showAirplaneModeDialog() {
        String message = getString(R.string.dlg_airplanemode_msg);
        String title = getString(R.string.dlg_airplanemode_title);
        String cancelText = getString(R.string.ok);
        String gotoText = getString(R.string.dlg_goto_settings);
        // The controller handles both buttons.
        DialogManager.getInstance().showTwoButtonMessageDialog(this, message, title, cancelText, gotoText, controller);
 
    }
    
    public void showMigrationFailedDialog() {
        String message = getString(R.string.dlg_migration_failed_msg);
        String title = getString(R.string.dlg_migration_failed_title);
        DialogManager.getInstance().showMessageDialog(this, message, title, controller);
 
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // finish() does not return early, so a duplicate launcher start returns explicitly.
        if (!isTaskRoot()) {
            // Another instance of the root activity was launched into an existing task,
            //  so just finish it
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
                    && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Created before the content is set. It stays null if a duplicate launcher start returned early.
        controller = new SplashController(this);
        setContentView(R.layout.splash);
        UiUtils.setScreenBackground(this, R.id.headerLayout);

        final Intent createdIntent = getIntent();

        // Does the incoming Intent has "notification" extra value?
        // In this case, open the security list screen
        if (createdIntent != null && createdIntent.getExtras() != null
                && createdIntent.getExtras().getBoolean("notification") == true) {
            openSecurityList();
        } else {
            String migrationVal = PolicyStore.getMigrationVal();
            // Only the exact value "Version2" triggers a proceed request. For null or any other
            // value, nothing is sent from here.
            if (migrationVal != null && migrationVal.equals("Version2")) {
                controller.proceedAfterSplash();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            controller.unregisterListeners();
        }
        controller = null;
    }
}
