/*
 * Warning screen shown before the reset form. onCreate creates a ResetWarningController and posts
 * message 100 to ResetPasswordWarningHandler. setupViews builds the warning layout, wires reset
 * and cancel to the controller, removes the info button and copies the launch source and email
 * from the launching intent. goToResetPassword hands that launch source on to ScrReSetPassword and
 * forwards its result to whoever started this screen.
 */
package com.melbetia.access.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.ResetWarningController;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.ServerStatus;

public class ScrReSetPasswordWarning extends MarbleBaseActivity {

    private ArialButton resetButton = null;
    private ArialButton cancelButton = null;
    private ArialButton infoButton = null;
    ResetWarningController controller = null;
    private Message message = null;

    /**
     * Instance field here, unlike the static one on ScrReSetPassword; it stays "" until setupViews
     * reads the intent, and becomes null if the extra is absent.
     */
    public String launchSource = "";
    public String email = "";
    private int state = 0;

    public Handler handler = new ResetPasswordWarningHandler(this);

    public void sendStartRequest() {
        this.message = Message.obtain(handler, 0);
        this.message.what = 100;
        this.message.sendToTarget();
    }

    public void setupViews() {
        setContentView(R.layout.reset_password_warning);
        UiUtils.setScreenBackground(this, R.id.headerLayout);
        state = 0;

        resetButton = (ArialButton) findViewById(R.id.reset);
        resetButton.setOnClickListener(controller);

        cancelButton = (ArialButton) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(controller);
        // Same locked-server rule as the reset form: cancel is disabled and greyed.
        if (ServerStatus.getInstance().isLocked()) {
            cancelButton.setEnabled(false);
            cancelButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
            cancelButton.setBackgroundResource(R.drawable.bt_default_disabled);
        }

        infoButton = (ArialButton) findViewById(R.id.activation_info_button);
        // GONE removes the info button from the layout entirely rather than leaving an empty
        // space.
        infoButton.setVisibility(View.GONE);

        // Read here rather than in onCreate, so goToResetPassword depends on setupViews having run
        // first.
        Intent in = getIntent();
        launchSource = (String) in.getSerializableExtra("ACTIVITY_LAUNCHED_FROM");
        email = (String) in.getSerializableExtra("EMAIL");


    }

    public void goToResetPassword() {
        Intent in = new Intent(ScrReSetPasswordWarning.this, ScrReSetPassword.class);
        // FORWARD_RESULT lets ScrReSetPassword's setResult value reach this screen's own caller,
        // which fits with this screen finishing right after starting it.
        in.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        in.putExtra("ACTIVITY_LAUNCHED_FROM", launchSource);
        startActivity(in);
        finish();
    }

    public void showProcessing() {
        setContentView(R.layout.verify_completed);
        UiUtils.setScreenBackground(this, R.id.headerLayout);
        UiUtils.setText(this, R.id.tvTitle, "Initiating Reset Password Process");
        UiUtils.setText(this, R.id.tvMessage, "Processing your Request..");

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Created before the start request is queued, so it exists when setupViews wires the
        // buttons to it.
        controller = new ResetWarningController(this);
        sendStartRequest();

        if (Main.setupFlowActive == true) {
            Main.setCurrentActivity(this);
        }

    }

    // cleans up the controller
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            // unsubscribe runs before the reference is dropped, and the null check makes a
            // repeated call harmless.
            controller.unsubscribe();
            controller = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // RESULT_CANCELED is set before default back handling so the caller sees a
                // cancellation.
                if (state == 0) {
                    setResult(RESULT_CANCELED);
                    result = super.onKeyDown(keyCode, event);
                } else {
                    // do not allow the back button to work
                    result = true;
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


        @Override
        public void onUserInteraction() {
            super.onUserInteraction();

            // Every touch or key press is reported to Main.rescheduleAutolock and logged under
            // "autolock".
            Main.rescheduleAutolock(this);
            AppLogger.logInfo("autolock", "User interaction to " + this.toString());
        }
}
