/*
 * Lists apps through an AppListAdapter with an empty-state view and a progress bar, driven by an
 * AppManagerController created in onCreate. UI changes that may come from other threads (progress
 * visibility, list redraw) are posted with runOnUiThread and dropped when the fragment has no
 * activity. When opened from a notification, onResume may show a two-button dialog whose buttons
 * go to the controller. onDestroy unregisters the controller and the AppCatalogManager listener.
 */
package com.melbetia.access.android.fragmenttest;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.AppManagerController;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.model.AppCatalogManager;
import com.melbetia.access.android.ui.AppListAdapter;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.UiUtils;

public class AppManagerFragment extends Fragment {
	private SecurityListFragment securityList;
	private View rootView;

	private boolean twoPane;
	ListView appsList;
	AppListAdapter appAdapter;

	private TextView emptyView;

	ProgressBar progressBar = null;
	private Button doneButton = null;
	AppManagerController controller = null;
	boolean accessRevoked = false;

	/**
	 * Skipped when detached; the adapter needs the activity as its context.
	 */
	private void setupList() {
		if (getActivity() == null) {
			return;
		}

		appsList = (ListView) rootView.findViewById(R.id.appsList);
		emptyView = (TextView) rootView.findViewById(R.id.empty_list_view);
		appsList.setEmptyView(emptyView);
		appAdapter = new AppListAdapter(getActivity(),
				R.layout.app_manager_list_item);
		appsList.setAdapter(appAdapter);
	}

	private void checkRootView() {
		if (rootView == null) {
		}
	}

	public void closeScreen() {
		if (getActivity() != null) {
			controller.unregisterListeners();
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		securityList = (SecurityListFragment) getFragmentManager().findFragmentById(
				R.id.security_list);
		rootView = inflater.inflate(R.layout.app_manager_list, container, false);
		UiUtils.setTextResourceOnView(rootView,
				R.string.recommended_apps_text, R.id.tv_right_pane_title);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		// progressBar is assigned just before this call, so the posted runnable finds it non-null
		// and hides it.
		setProgress(View.GONE);
		setupList();
		checkRootView();
		return rootView;
	}

	public void refreshApps() {
		if (getActivity() != null) {
			// Dropped silently when the fragment has no activity. The top-level runnable reloads
			// the catalog rows; the inner one below only redraws the old ones.
			getActivity().runOnUiThread(new com.melbetia.access.android.fragmenttest.AppListRefreshRunnable(this));
		}
	}


	/**
	 * Holds its own fragment reference and only asks the adapter to redraw, without reloading
	 * data; it does nothing if setupList never built an adapter.
	 */
	class AppListRefreshRunnable implements Runnable {
		AppManagerFragment fragment;
		public AppListRefreshRunnable(AppManagerFragment context) {
			this.fragment = context;
		}

		@Override
		public void run() {
			if (fragment.appAdapter != null) {
				fragment.appAdapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both keys are optional. With no "is_launched_from_notification" key, accessRevoked stays
		// false and onResume never shows the dialog.
		if (getArguments().containsKey("twoPane")) {
			twoPane = getArguments().getBoolean("twoPane");
		}
		if (getArguments().containsKey("is_launched_from_notification")) {
			accessRevoked = getArguments().getBoolean("is_launched_from_notification");
		}
		controller = new AppManagerController(this);
	}

	class VisibilityRunnable implements Runnable {
		AppManagerFragment appManagerFragment;
		int visibility;
		public VisibilityRunnable(AppManagerFragment context, int visibility) {
			appManagerFragment = context;
			this.visibility = visibility;
		}

		@Override
		public void run() {
			// The null check covers a post that runs before onCreateView has found the bar.
			if (appManagerFragment.progressBar != null) {
				appManagerFragment.progressBar.setVisibility(visibility);
			}
		}
	}

	public void setProgress(int visibility) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(
					new VisibilityRunnable(this, visibility));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// All three must hold: launched from a notification, recommended-apps access revoked in
		// the policy store, and catalog apps left to uninstall. Clearing the flag afterwards stops
		// later resumes of this instance from showing the dialog again.
		if (accessRevoked && PolicyStore.isRecommendedAppsAccessRevoked() &&
				AppCatalogManager.getInstance().hasAppsToUninstall()) {
			DialogManager manager = DialogManager.getInstance();
			Activity context = getActivity();
			String message = context.getString(R.string.marble_managed_apps_access_revoked_message);
			String title = context.getString(R.string.malware_notification_alert_header);
			String positiveButtonLabel = context.getString(R.string.ok);
			String negativeButtonLabel = context.getString(R.string.cancelButtonText);

			// The controller is passed as the dialog's button handler, so its actions run on OK or
			// Cancel.
			manager.showTwoButtonMessageDialog(context, message, title,
						positiveButtonLabel, negativeButtonLabel, controller);
			accessRevoked = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	  // The catalog listener is unregistered only inside this check, so it is released together
	  // with the controller.
	  if (controller != null)  {
	    controller.unregisterListeners();
	    controller = null;
			AppCatalogManager.getInstance().unregisterListener();
	  }
	}
}
