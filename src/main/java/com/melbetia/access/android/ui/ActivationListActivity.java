/*
 * Activation entry screen offering two choices, item id "1" for sign-up and "2" for sign-in.
 * onCreate reads the setPwd and emailId extras, resets setupState to 1 and posts a what-100
 * message to its ActivationListHandler instead of setting a layout itself; setupLayout picks the
 * tablet or single layout and fixes the two-pane mode. In two-pane mode a choice replaces the
 * detail fragment, otherwise it opens a separate activity and finishes this one. The static
 * setupState and twoPane, and the instance stage, steer how the back key is handled.
 */
package com.melbetia.access.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.ActivationListController;
import com.melbetia.access.android.fragmenttest.BaseListFragment;
import com.melbetia.access.android.utils.AccountConfig;
import com.melbetia.access.android.utils.AppLogger;

public class ActivationListActivity extends MarbleBaseFragmentActivity implements BaseListFragment.Callbacks {

	private Message message = null;
	private ActivationListController controller = null;
	/**
	 * Static and shared across instances; onKeyDown shows the exit dialog at 1 and calls
	 * hideProgressViews at 3 or 4.
	 */
	public static int setupState;
	/**
	 * Also static; setupLayout only ever sets it to true, so a value from an earlier tablet
	 * instance carries over.
	 */
	public static boolean twoPane;
	public int setPwdMode = 0;
	public String emailId = null;
	private int stage = 0;

    private void hideProgressViews() {

        RelativeLayout activation_list_progress = (RelativeLayout) findViewById(R.id.activation_list_progress);
        activation_list_progress.setVisibility(View.GONE);

        RelativeLayout activation_list_tempPassword = (RelativeLayout) findViewById(R.id.activation_list_tempPassword);
        activation_list_tempPassword.setVisibility(View.GONE);

        RelativeLayout activation_list_existing_account_selection = (RelativeLayout) findViewById(R.id.activation_list_existing_account_selection);
        activation_list_existing_account_selection.setVisibility(View.GONE);

        LinearLayout fragmentLayout = (LinearLayout) findViewById(R.id.activation_list_fragmentParent);

        fragmentLayout.setVisibility(View.VISIBLE);

        // At state 3 the typed password is kept; from 4 or any other state the password field is
        // cleared before setupState drops back to 1.
        if (setupState != 3) {
            ArialEditText editText = (ArialEditText) findViewById(R.id.initial_login_pwdText);
            editText.setText("");
        }

        setupState = 1;
    }

	private Handler handler = new ActivationListHandler(this);
	final void setupLayout() {
		if (UiUtils.isTablet(this)) {
			setContentView(R.layout.activity_activation_list);
			// Only a tablet layout that includes the detail container counts as two-pane; a tablet
			// layout without it keeps the current twoPane value.
			if (findViewById(R.id.activation_fragment_detail) != null) {
				twoPane = true;
				ActivationListFragment activationFragment = (ActivationListFragment) getSupportFragmentManager().findFragmentById(R.id.activation_list);
				activationFragment.setActivateOnItemClick(true);
			}
		} else {
			setContentView(R.layout.activity_activation_list_single);
		}
		// With two panes the sign-up entry is pre-selected in either mode; mode 0 clears the
		// list's choice mode even on one pane, other modes only on two.
		if (setPwdMode == 0) {
			if (twoPane)
				onItemSelected("1");
			BaseListFragment.choiceMode = ListView.CHOICE_MODE_NONE;
		} else {
			if (twoPane) {
				onItemSelected("1");
				BaseListFragment.choiceMode = ListView.CHOICE_MODE_NONE;
			}
		}
		AppLogger.logInfo("pane", "ActivationListActivity mTwoPane: "
				+ twoPane);
		ActivationListFragment fragment = (ActivationListFragment) getSupportFragmentManager().findFragmentById(
				R.id.activation_list);
		if (fragment != null) {
			fragment.setTwoPane(twoPane);
		}
		setStage(0);
	}

	public void onViewClicked(View view) {
	}

	private void openSignUpActivity() {
		Intent newIntent = new Intent(this, SignUpEnterpriseActivity.class);
		startActivity(newIntent);
		finish();
	}

	private void openSignInActivity() {
		Intent newIntent = new Intent(this, SignInEnterpriseActivity.class);
		startActivity(newIntent);
		finish();
	}

	private void showSignInFragment() {
		Bundle arguments = new Bundle();
		SignInEnterpriseFragment fragment = new SignInEnterpriseFragment();
		arguments.putBoolean("twoPane", twoPane);
		arguments.putString("emailId", emailId);
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().replace(R.id.activation_fragment_detail,
				fragment).commit();
	}

	private void showSignUpFragment() {
		Bundle arguments = new Bundle();
		SignUpEnterpriseFragment fragment = new SignUpEnterpriseFragment();

		arguments.putBoolean("twoPane", twoPane);
		arguments.putString("emailId", emailId);
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().replace(R.id.activation_fragment_detail,
				fragment).commit();
	}
	private void popBackToList() {
		// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the "list" entry itself is popped
		// along with everything above it.
		getSupportFragmentManager().popBackStack("list", 1);
	}

    public void setStage(int mStage) {
        this.stage = mStage;
    }

    @Override
    public void onItemSelected(String id) {
        if (twoPane) {
            popBackToList();

            // Integer.parseInt throws on a non-numeric id; ids other than 1 and 2 do nothing apart
            // from the back-stack pop.
            switch (Integer.parseInt(id)) {

                case 1:
                    showSignUpFragment();
                    break;
                case 2:
                    showSignInFragment();

                    break;
            }
        } else {
            setupState = 1;

            switch (Integer.parseInt(id)) {
                case 1:
                    openSignUpActivity();
                    break;
                case 2:
                    openSignInActivity();
                    break;
            }

        }
    }

    public int getStage() {
        return stage;
    }

	public void sendStartMessage() {
		// Message.obtain targets the handler with what 0, which is then overwritten to 100 before
		// sending.
		message = android.os.Message.obtain(handler, 0);
		message.what = 100;
		message.sendToTarget();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		controller = new ActivationListController(this);
		setupState = 1;
		setPwdMode = getIntent().getIntExtra("setPwd",
				0);
		emailId = getIntent().getStringExtra("emailId");
		sendStartMessage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (controller != null) {
			controller.registerExitListener();
			// Clearing the reference after registerExitListener limits that call to once per
			// controller.
			controller = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		getSupportFragmentManager().getBackStackEntryCount();
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// A long press of menu is consumed without reaching the superclass.
				if (!event.isLongPress()) {
					result = super.onKeyDown(keyCode, event);
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				// Every back press clears AccountConfig.instance and returns true, so back never
				// finishes the activity on its own; at a stage other than 0 nothing else happens.
				AccountConfig.instance = null;
				if (getStage() == 0) {
					// In state 1 the exit dialog shows and the press is consumed.
					if (setupState == 1) {
						controller.showExitDialog();
					} else {
						switch (setupState) {
							case 1:
								controller.showExitDialog();
								break;
							case 3:
							case 4:
								hideProgressViews();
								break;
							default:
								break;
						}
					}

				}
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
