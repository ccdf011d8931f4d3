package com.melbetia.access.android.fragmenttest;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.StatusListAdapter;
import com.melbetia.access.android.utils.AppLogger;

/**
 * A fragment showing a list of items. List items can be given an
 * 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class BaseListFragment extends Fragment {

    public static int choiceMode = 1;

	/**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
    	void onItemSelected(String id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    static Callbacks noopCallbacks = new EmptyListListener();
    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    Callbacks mCallbacks = noopCallbacks;
	protected StatusListAdapter adapter;
	protected ListView listView  = null;
	
	private void hideKeyboard() {
		
		if(getActivity()!=null && listView!=null) {
			((InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE))
		    						.hideSoftInputFromWindow(listView.getWindowToken(), 0);
			
			AppLogger.logInfo("pop","soft keyabord hidden on security center list item click........");
		}
		
	}

	/**
	 * Lets ListItemClickListener reach the private hideKeyboard; subclasses declare their own
	 * hideKeyboard, which a click must not run.
	 */
	static void updateActivatedItem(BaseListFragment fragment) {
		fragment.hideKeyboard();
	}

    /**
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.base_fragment_list, container, false);
        
        
        View headerView  = view.findViewById(R.id.headerLayout);
        headerView.setBackgroundResource(R.color.screen_background_color); //to change the background color of the header layout.
        
        
        listView = (ListView) view.findViewById(R.id.dashboardList);
        listView.setSelector(android.R.color.transparent);
        listView.setOnItemClickListener(new ListItemClickListener(this));
        
        
        
        return view;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(final boolean activateOnItemClick) {
    	listView.setChoiceMode(activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = noopCallbacks;
    }

    public void setActivatedPosition(final int position) {
        if (position == ListView.INVALID_POSITION) {
        	listView.setItemChecked(mActivatedPosition, false);
        } else {
        	listView.setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	
    	adapter = null;
    	listView = null;
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }
}
