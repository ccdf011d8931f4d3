/*
 * Shows modal alert dialogs from one shared instance. Each show method stores the activity, texts
 * and callback in fields, then hands a task to the main thread. That task builds a non-cancelable
 * AlertDialog from those fields and stores it in dialog for isShowing and dismissDialog. The tasks
 * read the fields when they run, not when they are posted, so a show call made before an earlier
 * task runs changes what that earlier dialog displays. Every button click goes to the stored
 * callback with the button's index, and the search key is swallowed while a dialog is up.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.melbetia.access.android.R;
import com.melbetia.access.android.network.Operation;

public class DialogManager {

    static private DialogManager instance = null;

    /**
     * Last dialog built by a task; isShowing and dismissDialog act on this one only.
     */
    AlertDialog dialog = null;

    String message = null;
    String title = null;
    /**
     * Button texts start empty and keep the last value set; the one-button task reads only
     * positiveButtonText.
     */
    String positiveButtonText = "";
    String negativeButtonText = "";
    String neutralButtonText = "";

    Activity activity = null;
    private Operation errorInfo = null;
    OnIndexChangedListener callback = null;

    DialogInterface.OnClickListener clickListener = new ButtonClickListener();
    DialogInterface.OnKeyListener keyListener = new SearchKeyListener();

    private class SearchKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                    return true;
                default:
                    return false;
            }
        }
    }

    private class ButtonClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the button constant: BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2 and
            // BUTTON_NEUTRAL is -3. This lets the callback tell the buttons apart.
            callback.onIndexChanged(which);
        }
    }

    public static DialogManager getInstance() {
        // Locking on the class keeps two threads from each creating an instance on first use.
        synchronized (DialogManager.class) {
            if (instance == null) {
                instance = new DialogManager();
            }
            return instance;
        }
    }

    private void showOneButtonDialog() {
        activity.runOnUiThread(new OneButtonDialogTask(this));
    }

    private void showTwoButtonDialog() {
        // Posting through a main-looper Handler always queues the task, even on the main thread.
        // runOnUiThread in the other two paths runs it at once when already there.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new TwoButtonDialogTask(this));
    }

    private void showThreeButtonDialog() {
        activity.runOnUiThread(new ThreeButtonDialogTask(this));
    }

    /**
     * Needs activity and errorInfo set first, as both error show methods do. An empty operation
     * message becomes the internal-error text, which codes 2, 3, 5, 8 and 9 then show. Code 4 uses
     * fixed invalid-response text instead, and code 3 keeps the caller's title. Codes not listed
     * leave title, message and button text as they were.
     */
    public void setErrorMessages(int errorCode) {
        if (errorInfo.getMessage().equals("")) {
            errorInfo.setMessage(activity.getString(R.string.dlg_internal_error));
        }
        switch (errorCode) {
            case 2:
                title = activity.getString(R.string.networkErrorTitle);
                message = errorInfo.getMessage();
                positiveButtonText = activity.getString(R.string.dlg_ok);
                break;
            case 3:
                message = errorInfo.getMessage();
                positiveButtonText = activity.getString(R.string.dlg_ok);
                break;
            case 4:
                title = activity.getString(R.string.msg_communication_response_invalid_title);
                message = activity.getString(R.string.msg_communication_response_invalid);
                positiveButtonText = activity.getString(R.string.dlg_ok);
                break;
            case 5:
                title = activity.getString(R.string.msg_communication_response_invalid_title);
                message = errorInfo.getMessage();
                positiveButtonText = activity.getString(R.string.dlg_ok);
                break;
            case 8:
                positiveButtonText = activity.getString(R.string.dlg_ok);
                message = errorInfo.getMessage();
                title = activity.getString(R.string.certificate_val_error_title);
                break;
            case 9:
                positiveButtonText = activity.getString(R.string.dlg_ok);
                message = errorInfo.getMessage();
                title = activity.getString(R.string.signature_error_title);
                break;
        }
    }

    /**
     * Builds and shows its dialog on the calling thread and touches none of the shared fields. OK
     * opens the store through PlayStoreOpenListener, and Cancel only closes the dialog.
     */
    public void showNoAnyConnectDialog(Activity ctx) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage(ctx.getString(R.string.no_anyconnect_text));
        builder
                .setPositiveButton(android.R.string.ok, new PlayStoreOpenListener(this, ctx))
                .setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new NoOpClickListener(this)).setCancelable(false);
        builder.create().show();
    }

    public void showErrorDialog(Activity pActivity, int errorCode, Operation operation, OnIndexChangedListener pCallback) {
        activity = pActivity;
        errorInfo = operation;
        callback = pCallback;
        // Defaults are set first so setErrorMessages can override the title and button for the
        // given code.
        title = activity.getString(R.string.dlg_title);
        positiveButtonText = activity.getString(R.string.dlg_ok);
        setErrorMessages(errorCode);
        showOneButtonDialog();
    }

    public void showMessageDialog(Activity pActivity, String pMessage,
                                  String pTitle, OnIndexChangedListener pCallback) {
        activity = pActivity;
        message = pMessage;
        title = pTitle;
        positiveButtonText = activity.getString(R.string.dlg_ok);
        callback = pCallback;
        showOneButtonDialog();
    }

    public void showTitledMessageDialog(Activity pActivity, String pMessage, String pTitle,
                                        String pPositiveButtonText, OnIndexChangedListener pCallback) {
        activity = pActivity;
        callback = pCallback;

        message = pMessage;
        // pTitle must be non-null; an empty one falls back to the generic dialog title.
        if (pTitle.equals("")) {
            title = activity.getString(R.string.dlg_title);
        } else {
            title = pTitle;
        }
        positiveButtonText = pPositiveButtonText;
        showOneButtonDialog();
    }

    public void showTwoButtonMessageDialog(Activity pActivity, String pMessage, String pTitle,
                                           String positiveText, String negativeText, OnIndexChangedListener pCallback) {
        activity = pActivity;
        message = pMessage;
        title = pTitle;
        positiveButtonText = positiveText;
        negativeButtonText = negativeText;
        callback = pCallback;
        showTwoButtonDialog();
    }

    public void showThreeButtonMessageDialog(Activity pActivity, String pMessage, String pTitle,
                                             String positiveText, String negativeText, String neutralActivity, OnIndexChangedListener pCallback) {
        activity = pActivity;
        message = pMessage;
        title = pTitle;
        positiveButtonText = positiveText;
        negativeButtonText = negativeText;
        neutralButtonText = neutralActivity;
        callback = pCallback;
        showThreeButtonDialog();
    }

    public void showErrorRetryDialog(Activity pActivity, int errorCode, Operation operation, OnIndexChangedListener pCallback) {
        activity = pActivity;
        errorInfo = operation;
        callback = pCallback;
        title = activity.getString(R.string.dlg_title);
        positiveButtonText = activity.getString(R.string.dlg_ok);
        // OK is the positive button and Try again the negative one, so the callback gets -1 or -2
        // to choose between them.
        negativeButtonText = activity.getString(R.string.dlg_try_again);
        setErrorMessages(errorCode);
        showTwoButtonDialog();
    }

    public boolean isShowing() {
        // False when no dialog has been built yet.
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    public void dismissDialog() {
        // Any exception from dismissing is printed rather than thrown to the caller.
        try {
            if (isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
