package com.melbetia.access.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.utils.AccountConfig;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Hosts SignInEnterpriseFragment inside activity_activation_detail.
 */
public class SignInEnterpriseActivity extends MarbleBaseFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_activation_detail);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the SignInEnterpriseFragment and add it to the activity
            // using a fragment transaction.

            Bundle arguments = new Bundle();
           
            // Added only on first creation. After a configuration change the fragment manager
            // restores it.
            SignInEnterpriseFragment fragment = new SignInEnterpriseFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().
                    add(R.id.activation_fragment_detail, fragment).
                    commit();
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Clears the shared account config before either branch runs.
			AccountConfig.instance = null;
			// In mode 0 Back returns to the activation list with setupState 1. In any other mode
			// the key is consumed and nothing happens.
			if(SignInEnterpriseFragment.mode == 0){
				ActivationListActivity.setupState = 1;
				startActivity(new Intent(this,ActivationListActivity.class));
				this.finish();
			}
			else{
				return true;
			}
			
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		// Any touch or key press restarts the auto-lock timer.
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock", "User interaction to " + this.toString());
	}

}
