/*
 * Screen where the user chooses a password and confirms it. onCreate creates a
 * SetPasswordController, stores the email from the "emailId" extra, gives the controller the
 * username "enterprise" and posts message 100 to SetPasswordHandler; setupViews then builds the
 * form and wires the buttons and fields to the controller. Later requests go to the same handler
 * with codes 101 to 103, and the screen can swap to a progress layout, a shield logo layout or a
 * rooted-device denial layout. state becomes 1 on the progress and shield layouts, which blocks
 * back; in state 0, back returns to ScrUserFlowSignInSignUp with the email.
 */
package com.melbetia.access.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.SetPasswordController;

public class ScrSetPassword extends MarbleBaseActivity {

    private ArialButton setPasswordButton = null;
    private ArialButton passwordHelpButton = null;
    ArialEditText passwordEditText = null;
    ArialEditText confirmPasswordEditText = null;
    private String email = null;
    private ArialEditText extraEditText = null;
    private ProgressBar progressBar = null;
    SetPasswordController controller = null;
    private ArialButton extraButton = null;
    private Message message = null;
    private ArialButton rootErrorButton = null;
    private ArialButton spareButton = null;

    private int state = 0;
    private CodeInputWatcher codeInputWatcher;


    public Handler handler = new SetPasswordHandler(this);

    
    /**
     * Sets state 1 first so back is blocked, shows the completion layout with the shield logo
     * visible, and ends the setup flow by clearing Main.setupFlowActive.
     */
    final void showShieldLogo() {
        state = 1;
        setContentView(R.layout.verify_completed);
        ImageView shieldLogoView = (ImageView) findViewById(R.id.shieldLogo);
        shieldLogoView.setVisibility(View.VISIBLE);
        Main.setupFlowActive = false;
        UiUtils.setScreenBackground(this, R.id.headerLayout);
    }

    public String getPasswordText() {
        return passwordEditText.getText().toString();
    }
    

    /**
     * Swaps to the denial layout with title and message resource IDs chosen by the caller; its
     * single button reports to the controller, and state is left as it was.
     */
    public void showRootedDenial(int titleId, int msgId) {

        setContentView(R.layout.rooted_phone_deny);
        UiUtils.setScreenBackground(this, R.id.headerLayout);

        rootErrorButton = (ArialButton) findViewById(R.id.rootErrorButton);
        rootErrorButton.setOnClickListener(controller);
        UiUtils.setTextResource(this, R.id.rooted_error_title, titleId);
        UiUtils.setTextResource(this, R.id.rootedMessage, msgId);
    }

    /**
     * Keeps enabled flag, text color and background in step.
     */
    public void setSetEnabled(boolean isEnabled) {
        setPasswordButton.setEnabled(isEnabled);
        if (isEnabled) {
            setPasswordButton.setTextColor(getResources().getColor(R.color.button_text_color));
            setPasswordButton.setBackgroundResource(R.drawable.button_default_style);
        } else {
            setPasswordButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
            setPasswordButton.setBackgroundResource(R.drawable.bt_default_disabled);
        }

    }

    public String getConfirmText() {
        return confirmPasswordEditText.getText().toString();
    }

    public String getEmail() {
        return email;
    }

    /**
     * True only when both fields are non-empty; matching is not checked here. Example: "abc" and
     * "abd" gives true.
     */
    public boolean areFieldsFilled() {
        String temp = passwordEditText.getText().toString();
        String mpinString = confirmPasswordEditText.getText().toString();

        if (!temp.equals("")
                && !mpinString.equals("")) {
            return true;
        }

        return false;
    }

    public void sendSetRequest() {
        // Message.obtain sets what to 0, replaced by 100 before the message is queued on the
        // handler.
        this.message = Message.obtain(handler, 0);
        this.message.what = 100;
        this.message.sendToTarget();
    }


    public void setupViews() {
        setContentView(R.layout.set_password);
        UiUtils.setScreenBackground(this, R.id.headerLayout);
        state = 0;

        setPasswordButton = (ArialButton) findViewById(R.id.setPasswordButton);
        setPasswordButton.setOnClickListener(controller);
        // Starts disabled; controller.updateSaveButtonState runs at the end, once both fields are
        // wired.
        setPasswordButton.setEnabled(false);
        setPasswordButton.setTextColor(getResources().getColor(R.color.button_disabled_text_color));
        
        passwordHelpButton = (ArialButton) findViewById(R.id.passwordhelpButton);
        passwordHelpButton.setOnClickListener(controller);

        passwordEditText = (ArialEditText) findViewById(R.id.setPasswordEdittext);
        passwordEditText.addTextChangedListener(controller);
        passwordEditText.setHint(R.string.password);
        passwordEditText.requestFocus();

        confirmPasswordEditText = (ArialEditText) findViewById(R.id.confirmpassword);
        confirmPasswordEditText.addTextChangedListener(controller);
        confirmPasswordEditText.setHint(R.string.confirmpasswordText);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // INVISIBLE hides the bar but keeps its space in the layout.
        progressBar.setVisibility(View.INVISIBLE);

        TextView[] textViews = {passwordEditText, confirmPasswordEditText};
        codeInputWatcher = new CodeInputWatcher(setPasswordButton, textViews);

        controller.updateSaveButtonState();
    }

    
    /**
     * Starts the device admin screen, then hands RESULT_OK to this screen's caller and closes it.
     */
    public void goToDeviceAdmin() {
        Intent in = new Intent(ScrSetPassword.this, ScrDeviceAdminActivity.class);
        startActivity(in);
        setResult(RESULT_OK);
        finish();
    }

    public void showPasswordSet() {
        // From here back presses are swallowed.
        state = 1;

        setContentView(R.layout.verify_completed);
        UiUtils.setScreenBackground(this, R.id.headerLayout);
        UiUtils.setTextResource(this, R.id.tvTitle, R.string.title_setting_password);
        UiUtils.setTextResource(this, R.id.tvMessage, R.string.msg_setting_password);

    }

    public void openPasswordHelp() {
        Intent intent = new Intent(ScrSetPassword.this, ScrPasswordHelp.class);
        // Unlike the reset form, this screen always sets the tempPwd extra.
        intent.putExtra("tempPwd", 1);
        startActivity(intent);
    }

    public void sendConfirmRequest() {
        this.message = Message.obtain(handler, 0);
        this.message.what = 101;
        this.message.sendToTarget();
    }

    public void sendRetryRequest() {

        this.message = Message.obtain(handler, 0);
        this.message.what = 102;
        this.message.sendToTarget();

    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs setupViews to have run so passwordEditText is set.
        inputManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    public void sendCancelRequest() {
        this.message = Message.obtain(handler, 0);
        this.message.what = 103;
        this.message.sendToTarget();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        controller = new SetPasswordController(this);
        Intent in = getIntent();
        // getSerializableExtra gives null when the extra is missing; the value is handed back on
        // the back key path.
        email = (String) in.getSerializableExtra("emailId");

        // Fixed username handed to the controller before any request is queued.
        controller.setUsername("enterprise");

        sendSetRequest();
    }

    // cleans up the controller
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are unregistered before the reference is dropped.
        controller.unregisterListeners();
        controller = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In state 0 back reopens the sign-in/sign-up screen with setPwd 1 and the stored
                // email; CLEAR_TOP closes activities above an existing instance of it in the task
                // and delivers the intent there. This screen then finishes and default back
                // handling still runs.
                if (state == 0) {
                    Intent intent = new Intent(ScrSetPassword.this, ScrUserFlowSignInSignUp.class);
                    intent.putExtra("setPwd", 1);
                    intent.putExtra("emailId", email);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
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

}
