/*
 * Drives a two-stage sign-up screen: an email stage that sends operation 43 through SignUpThread,
 * and a temporary-password stage that sends 45 through PasswordCheckThread. Replies arrive on
 * chain 3 through handle(). A successful 43 sets mode 1, so the Next button depends on the
 * password field instead of the email field, and a successful 45 stores the returned password
 * policy and starts password setup. The email and password fields are refreshed on each text
 * change and read by the worker threads.
 */
package com.melbetia.access.android.controller;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.melbetia.access.android.R;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.OnIndexChangedListener;
import com.melbetia.access.android.ui.SignUpEnterpriseFragment;
import com.melbetia.access.android.utils.HashUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpController implements TextWatcher, View.OnClickListener,
        EventHandler, OnIndexChangedListener {

    private SignUpEnterpriseFragment fragment = null;
    private Activity activity = null;
    private HandlerChain notifier;
    /**
     * Sent together with the email in operation 43.
     */
    String defaultCode = "1";
    private int errorState;
    private String key;
    String email = null;
    String password = null;
    /**
     * 1 after a successful operation 43, 2 after a failed one and 0 before any reply; only 1
     * changes updateButtonState.
     */
    private int mode;

    public SignUpController(SignUpEnterpriseFragment frag) {
        fragment = frag;
        registerListeners();
    }

    private void requestPasswordCheck() {
        new PasswordCheckThread(this).start();
    }

    private void requestCreateAccount() {
        new SignUpThread(this).start();
    }

    public int getMode() {
        return mode;
    }

    @Override
    public int handle(int type, Object data) {
        switch (type) {
            case 43:
                Operation result = (Operation) data;
                if (result.getProgress() == 1) {
                    mode = 1;
                    fragment.sendVerifyMessage();
                    return 2;
                } else {
                    // A failed email check leaves password mode, refreshes the screen and shows
                    // the error dialog.
                    errorState = 1001;
                    mode = 2;
                    fragment.sendRefreshMessage();
                    fragment.showMessage(email);
                    DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
                            result.getProgress(), result, this);
                    return 2;
                }
            case 44:
                result=(Operation) data;
                return 2;
            case 45:
                result = (Operation)data;
                if (result.getProgress() == 1) {
                    String xml = (String)result.getResult();
                    PolicyStore.setTempPwdPolicy(xml);

                    fragment.startSetPassword();
                    return 2;
                } else {
                    errorState = 1001;
                    // A failed password check returns to the verify message rather than the email
                    // stage, and leaves mode unchanged.
                    fragment.sendVerifyMessage();
                    DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
                            result.getProgress(), result, this);
                    return 2;
                }

        }
        return 3;
    }

    @Override
    public void onIndexChanged(int which) {

    }

    public void setKey(String pass) {
        key = pass;
    }

    @Override
    public void afterTextChanged(Editable arg0) {
        updateButtonState();

    }

    public void unregisterListeners() {
        ChainRegistry.getChain(3).removeHandler(this);

    }
    /**
     * matches() needs the whole string to fit, so the password must be one or more letters, digits
     * or spaces: "ab 12" passes, while "ab!" and an empty string fail.
     */
    public boolean isInvalidPassword(String inputPassword){
        Pattern p = Pattern.compile("^[A-Za-z0-9 ]+");
        Matcher m = p.matcher(inputPassword);

        return !m.matches();
    }
    

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Refreshes the email and password fields that the worker threads send, then enables Next when
     * the current stage's field is non-empty: the password in mode 1, the email otherwise.
     */
    public void updateButtonState() {
        email = fragment.getEmail();
        password = fragment.getTempPassword();
        if(getMode()==1){
            if (password.equals("")) {
                fragment.setNextEnabled(false);
            } else {
                fragment.setNextEnabled(true);
            }
        }else{
            if (email.equals("")) {
                fragment.setNextEnabled(false);

            } else {
                fragment.setNextEnabled(true);
            }
        }
        
    }

    /**
     * Adds this handler to chain 3 only, the chain unregisterListeners removes it from.
     */
    public void registerListeners() {
        notifier = ChainRegistry.getChain(3);
        notifier.addHandler(this, 1000);

    }

    @Override
    public void onClick(View v) {
        fragment.hideKeyboard(v);

        switch (v.getId()) {
            case R.id.create_ac_enterprise_clickButton:
                // email holds the value from the last text change, since only updateButtonState
                // refreshes it.
                if (!HashUtils.isValidEmail(email)) {
                    errorState = 1001;
                    fragment.showMessage(email);
                    String error = fragment.getString(R.string.dlg_ok);
                    String errorTitle = fragment.getString(R.string.email_error_title);
                    String errorMessage = fragment
                            .getString(R.string.dlg_msg_email_invalid);
                    DialogManager.getInstance().showTitledMessageDialog(
                            fragment.getActivity(), errorMessage, errorTitle, error, this);
                    return;
                }
                fragment.showVerifyingEmail();
                requestCreateAccount();
                break;
            case R.id.loginButton:
                // An invalid password clears the field and shows a dialog; a valid one sends
                // operation 45 before the verifying view is shown.
                password = fragment.getTempPassword();
                if(isInvalidPassword(password)){
                    fragment.setPasswordText("");
                    String error = fragment.getString(R.string.dlg_ok);
                    String errorTitle = fragment.getString(R.string.pwd_error_title);
                    String errorMessage = fragment
                            .getString(R.string.dlg_msg_pwd_invalid);
                    DialogManager.getInstance().showTitledMessageDialog(
                            fragment.getActivity(), errorMessage, errorTitle, error, this);
                    return;
                }else{
                    requestPasswordCheck();
                    fragment.showVerifyingTempPassword();
                }
                break;
            default:
                ;
        }
    }
}
