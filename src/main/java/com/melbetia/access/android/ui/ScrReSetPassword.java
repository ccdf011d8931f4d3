/*
 * Screen where the user enters a reset code and a new password twice to complete a password reset.
 * onCreate creates a ResetPasswordController and posts message 100 to ResetPasswordHandler instead
 * of setting a layout itself. setupViews builds the form and wires every button and text field to
 * that controller, which can read the fields through the getters and toggle the reset button
 * through setResetEnabled. state moves from 0 (form) to 1 once showResetCompleted runs, and from
 * then on the back key is swallowed. launchSource, read from the launching intent, decides where
 * finishAfterReset forwards and whether password help gets the temp password extra.
 */
package com.melbetia.access.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.ResetPasswordController;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.ServerStatus;

/**
 * ScrReSetPassword
 *
 * Reset screen that accepts a reset code and a new password.
 *
 */
public class ScrReSetPassword extends MarbleBaseActivity {

    private ArialButton resetButton = null;
    private ArialButton activationInfoButton = null;
    private ArialButton cancelButton = null;
    private ArialButton sendCodeButton = null;
    ArialEditText resetCodeEditText = null;
    ArialEditText newPasswordEditText = null;
    ArialEditText confirmPasswordEditText = null;
    ResetPasswordController controller = null;
    private Message message = null;

    /**
     * 0 while the entry form is shown and 1 after showResetCompleted; onKeyDown checks it to
     * decide whether back may leave the screen, and showProcessing leaves it unchanged.
     */
    private int state = 0;
    private CodeInputWatcher codeInputWatcher;
    /**
     * Static, so the value from the most recent onCreate is shared by every instance;
     * openPasswordHelp compares it case-sensitively while finishAfterReset compares it
     * case-insensitively.
     */
    public static String launchSource = "";

    /**
     * Built with the activity at construction, so it already exists when onCreate posts to it.
     */
    public Handler handler = new ResetPasswordHandler(this);

    public String getResetCode() {
        return resetCodeEditText.getText().toString();
    }

    /**
     * Keeps enabled flag, text color and background in step; setupViews only disables the button
     * and greys its text, so a call here is what also swaps the background.
     */
    public void setResetEnabled(boolean isEnabled) {
        resetButton.setEnabled(isEnabled);
        if (isEnabled) {
            resetButton.setTextColor(getResources().getColor(R.color.button_text_color));
            resetButton.setBackgroundResource(R.drawable.button_default_style);
        } else {

            resetButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
            resetButton.setBackgroundResource(R.drawable.bt_default_disabled);
        }
    }

    public String getNewPassword() {
        return newPasswordEditText.getText().toString();
    }

    public String getConfirmPassword() {
        return confirmPasswordEditText.getText().toString();
    }

    public void sendResetRequest() {
        // Message.obtain sets what to 0, which is replaced by 100 before sendToTarget queues the
        // message on the handler rather than running anything in this call.
        this.message = Message.obtain(handler, 0);
        this.message.what = 100;
        this.message.sendToTarget();
    }

    public void setupViews() {
        setContentView(R.layout.reset_password);
        UiUtils.setScreenBackground(this, R.id.headerLayout);
        state = 0;

        resetButton = (ArialButton) findViewById(R.id.reset);
        resetButton.setOnClickListener(controller);
        // Starts disabled; controller.updateButtonState runs at the end of this method, after all
        // fields exist.
        resetButton.setEnabled(false);
        resetButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));

        cancelButton = (ArialButton) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(controller);
        // While the server status reports locked, cancel is disabled and greyed, so it receives no
        // clicks.
        if (ServerStatus.getInstance().isLocked()) {
            cancelButton.setEnabled(false);
            cancelButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
            cancelButton.setBackgroundResource(R.drawable.bt_default_disabled);
        }

        sendCodeButton = (ArialButton) findViewById(R.id.sendCode);
        sendCodeButton.setOnClickListener(controller);


        activationInfoButton = (ArialButton) findViewById(R.id.activation_info_button);
        activationInfoButton.setOnClickListener(controller);

        newPasswordEditText = (ArialEditText) findViewById(R.id.newPasswordEditText);
        newPasswordEditText.addTextChangedListener(controller);
        newPasswordEditText.setHint(R.string.newPassword);

        confirmPasswordEditText = (ArialEditText) findViewById(R.id.confirmPasswordEditText);
        confirmPasswordEditText.addTextChangedListener(controller);
        confirmPasswordEditText.setHint(R.string.confirmpasswordText);

        resetCodeEditText = (ArialEditText) findViewById(R.id.resetCodeEditText);
        resetCodeEditText.addTextChangedListener(controller);
        resetCodeEditText.setHint(R.string.reset_code_text);
        // Focus starts in the reset code field, the first of the three inputs.
        resetCodeEditText.requestFocus();

        TextView[] textViews = {resetCodeEditText, newPasswordEditText, confirmPasswordEditText};
        codeInputWatcher = new CodeInputWatcher(resetButton, textViews);

        // Called last so the controller works against fully wired views.
        controller.updateButtonState();
    }

    /**
     * Only drops the reference and logs; unlike onDestroy it neither detaches nor unregisters the
     * controller, and onResume creates a fresh one if the field is left null.
     */
    public void releaseController() {
        if (controller != null) {
            controller = null;
            AppLogger.logInfo("autolock", "RESET pwd controller closed");
        }
    }

    //
    // Passes the temp password flag when launched from the new flow
    //
    public void openPasswordHelp() {
        Intent intent = new Intent(ScrReSetPassword.this, ScrPasswordHelp.class);
        // The tempPwd extra of 1 is added only when launchSource is exactly "newFlow".
        if (launchSource.equals("newFlow")) {
            intent.putExtra("tempPwd", 1);
        }
        startActivity(intent);
    }

    public void showResetCompleted() {
        setContentView(R.layout.verify_completed);
        UiUtils.setScreenBackground(this, R.id.headerLayout);
        UiUtils.setTextResource(this, R.id.tvTitle, R.string.resetPasswordTitle);
        UiUtils.setTextResource(this, R.id.tvMessage, R.string.resetPasswordProgress);

        // From here onKeyDown swallows back presses.
        state = 1;
    }

    /**
     * True only when all three fields are non-empty, and whitespace counts as content. Example:
     * code "1234", new "abc", confirm "" gives false.
     */
    public boolean areFieldsFilled() {
        String temp = newPasswordEditText.getText().toString();
        String mpinString = confirmPasswordEditText.getText().toString();
        String code = resetCodeEditText.getText().toString();

        if (!temp.equals("")
                && !mpinString.equals("")
                && !code.equals("")) {
            return true;
        }

        return false;
    }

    public void sendConfirmRequest() {
        this.message = Message.obtain(handler, 0);
        this.message.what = 101;
        this.message.sendToTarget();
    }

    //forward to next screen
    public void finishAfterReset() {

        // Example: launchSource "LOGIN" starts the device admin screen and leaves
        // Main.setupFlowActive alone; "changePassword" also clears that flag; any other value just
        // finishes with RESULT_OK. REORDER_TO_FRONT brings an existing device admin activity in
        // the task forward instead of stacking a new one.
        if (launchSource.equalsIgnoreCase("login") || launchSource.equalsIgnoreCase("changePassword")) {
            if (launchSource.equalsIgnoreCase("changePassword")) {
                Main.setupFlowActive = false;
            }
            Intent in = new Intent(this, ScrDeviceAdminActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(in);
        }
        setResult(RESULT_OK);
        finish();
    }

    public void showProcessing() {

        // Reuses the completion layout with fixed English strings and does not change state, so
        // back still works while this is shown.
        setContentView(R.layout.verify_completed);
        UiUtils.setScreenBackground(this, R.id.headerLayout);
        UiUtils.setText(this, R.id.tvTitle, "Initiating Reset Password Process");
        UiUtils.setText(this, R.id.tvMessage, "Processing your Request..");

    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view token of this window works; this one needs setupViews to have run so the field
        // is set.
        inputManager.hideSoftInputFromWindow(newPasswordEditText.getWindowToken(), 0);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any content view is set, which here only happens later through the
        // handler path.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent in = getIntent();
        // Read on every creation into the shared static field; getSerializableExtra gives null
        // when the extra is absent.
        launchSource = (String) in.getSerializableExtra("ACTIVITY_LAUNCHED_FROM");

        controller = new ResetPasswordController(this);
        // No layout is set here; what appears first depends on how the handler treats message 100.
        sendResetRequest();

        // Main.setCurrentActivity learns of this screen only while the setup flow is active.
        if (Main.setupFlowActive == true) {
            Main.setCurrentActivity(this);
        }

       // Cleared on every creation of this screen, whatever the launch source.
       Main.useCompanyId = false;

    }


    // cleans up the controller
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard covers a field already cleared by releaseController; detaching and removal
        // from chain 8 happen before the reference is dropped.
        if (controller != null) {
            controller.detachFromChannel();
            com.melbetia.access.android.notification.ChainRegistry.getChain(8).removeHandler(controller);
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

    protected void onPause() {
        super.onPause();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Only refills the field; views wired in setupViews keep their listener references to the
        // earlier controller.
        if (controller == null) {
            controller = new ResetPasswordController(this);
            AppLogger.logInfo("autolock", "RESET pwd ONRESUME new controller");
        }
    }



    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Every touch or key press is reported to Main.rescheduleAutolock and logged under "autolock".
        Main.rescheduleAutolock(this);
        AppLogger.logInfo("autolock", "User interaction to " + this.toString());
    }
}
