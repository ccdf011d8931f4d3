/*
 * Tabbed settings container. onCreate posts message 100 to SettingsGeneralHandler; setupViews
 * builds the layout, adds an invisible text field used only for its window token and fills the
 * TabHost with two activity tabs. Each tab's activity receives its tab number under tabIndexKey,
 * and a SettingsTabChangeListener is attached after the first styling pass. updateTabStyles paints
 * every tab as unselected and then repaints the current one as selected.
 */
package com.melbetia.access.android.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.melbetia.access.android.R;

public class ScrSettingsGeneral extends TabActivity {

    /**
     * Extra key under which addTab passes each tab's number to the activity it launches.
     */
    public static String tabIndexKey = "tabindex";

    /**
     * Checked by onKeyDown to decide whether back gets default handling.
     */
    private int state = 0;
    private Message message = null;
    TabHost tabHost = null;
    private EditText hiddenEditText = null;

    private void setupTabs(final TabHost tabHost) {
        // The numbers passed here are 1 and 2 while the TabHost positions of these tabs are 0 and
        // 1; tab activities see the former through tabIndexKey.
        addTab(VpnPreferences.class, "VPN Settings", -1, 1);        
        addTab(ScrChangePassword.class, getString(R.string.tab_text_ta_password), R.drawable.logo, 2);
        
        // The first tab is made current and styled before the listener is attached, so the initial
        // selection is painted without the listener.
        tabHost.setCurrentTab(0);
        updateTabStyles(tabHost);
        tabHost.setOnTabChangedListener(new SettingsTabChangeListener(this));
    }

    private void addTab(Class<?> activity, String tabTitle, int tabIconResource, int tabIndex) {
        Intent intent = new Intent(this, activity).putExtra(tabIndexKey, tabIndex);

        // The title doubles as the tab's tag, so two tabs with the same title would share a tag.
        TabSpec tabSpec = tabHost.newTabSpec(tabTitle);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the tab widget without attaching, so the widget's layout parameters
        // apply; tabHost.addTab attaches it later.
        View view = inflater.inflate(R.layout.tab_indicator, getTabWidget(), false);
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(tabTitle);
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        // The title width wraps its text instead of the inflated width.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        textView.setLayoutParams(params);
        ImageView logo = (ImageView) view.findViewById(R.id.logo);
        logo.setImageResource(tabIconResource);
        RelativeLayout icon = (RelativeLayout) view.findViewById(R.id.icon);
        // The icon container is removed from the layout.
        icon.setVisibility(View.GONE);
        tabSpec.setIndicator(view);
        // The tab's content is the activity launched by this intent, hosted inside the tab.
        tabSpec.setContent(intent);
        tabHost.addTab(tabSpec);
    }

    final void updateTabStyles(TabHost tabHost) {

        // Reset pass: every tab gets the unselected background and a white title.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i) // Unselected
                    .setBackgroundResource(R.drawable.tab_not_selected);
            TextView title = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title);
            title.setTextColor(Color.WHITE); // Unselected Tabs 

            ImageView logo = (ImageView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.logo);
            
            
            switch (i) {
                case 0: // vpn tab
                break;
                case 1: // change password tab
                break;
            }
        }

        // tab selected
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
                .setBackgroundResource(R.drawable.tab_selected);
        // The current tab alone is then repainted; this must follow the loop, which overwrites
        // every tab.
        TextView title = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
                .findViewById(R.id.title);
        title.setTextColor(Color.BLACK);
        ImageView logo = (ImageView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
                .findViewById(R.id.logo);
        
        
        switch (tabHost.getCurrentTab()) {
            case 0:
                break;
            case 1:               
                
                break;
            case 2:
               
              break;
        }
    }

    final void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the invisible field's token, so setupViews must have run first.
        inputManager.hideSoftInputFromWindow(hiddenEditText.getWindowToken(), 0);

    }

    public void sendInitRequest() {
        this.message = Message.obtain(handler, 0);
        this.message.what = 100;
        this.message.sendToTarget();

    }

    public void setupViews() {
        setContentView(R.layout.settings_general);

        UiUtils.setScreenBackground(this, R.id.headerLayout);

        state = 0;
        // Stored before setupTabs so addTab can reach the host through the field.
        tabHost = getTabHost();

        // hidden EditText whose window token is used to hide the keyboard
        hiddenEditText = new EditText(this);
        // Added to the tab host so the field belongs to this window; GONE keeps it out of the
        // layout.
        getTabHost().addView(hiddenEditText);
        hiddenEditText.setVisibility(View.GONE);
        setupTabs(tabHost);

    }
    /**
     * Initialized at construction like the other fields, before onCreate sends to it.
     */
    public Handler handler = new SettingsGeneralHandler(this);


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any content view, which setupViews supplies later.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        sendInitRequest();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
		// A long press of menu is consumed; a short press gets default handling.
		if (event.isLongPress()) {
		    // consume long presses of the menu key
		    result = true;
		} else {
		    result = super.onKeyDown(keyCode, event);
		}
		break;

            case KeyEvent.KEYCODE_BACK:
                if (state == 0) {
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
