/*
 * Shows an About screen built from a preference XML plus a custom layout. The version preference's
 * summary is filled from the installed package's versionName, and the license preference opens a
 * dialog fragment. A hidden list of code names appears when CodeNameView calls showCodeNameLayout;
 * tapping a row swaps its short label for the matching long entry by replacing the row's map and
 * refreshing the adapter. Two boolean flags arrive in the launching intent's extras and go back
 * unchanged in a RESULT_OK intent when the user leaves through Up or Back.
 */
package com.teltario.backuprestore;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltario.backuprestore.resolution.Resolution;
import com.teltario.backuprestore.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutPreference extends BasePreferenceActivity {

	private ActionBar actionBar = null;

	/***** Preference ***/
	private Preference mVersionPref;
	private Preference mEulaPref;
	
	/***** CodeName ****/

	private String []mCodeNames = {"Code Alpha",
								   "Code Bravo",
								   "Code Charlie",
								   "Code Delta",
								   "Code Echo",
								   "Code Foxtrot",
								   "Code Golf",
								   "Code Hotel",
								   "Code India",
								   "Code Juliet",
								   "Code Kilo",
								   "",
								   "ASUS Backup Team Thank You"};
	
	/**
	 * Index-aligned with mCodeNames: entry i here replaces row i's text after a tap, so both
	 * arrays must keep the same length and order.
	 */
	private String []mFullCodeNames = {"Code Alpha Member A",
									   "Code Bravo Member B",
									   "Code Charlie Member C",
								   	   "Code Delta Member D",
								   	   "Code Echo Member E",
								   	   "Code Foxtrot Member F",
									   "Code Golf Member G",
									   "Code Hotel Member H",
									   "Code India Member I",
									   "Code Juliet Member J",
									   "Code Kilo Member K",
								   	   "",
								   	   "ASUS Backup Team Thank You"};
	
	private ListView mCodeListView;
	private ListAdapter mListAdapter;
	/**
	 * Backing list for the SimpleAdapter; each map holds one "text" key bound to
	 * R.id.codename_text, and the click handler replaces entries in place.
	 */
	private List<Map<String, Object>> items;
	
    /**
     * Both flags default to true when the extras are missing or lack the key, and are only echoed
     * back in the result intent.
     */
    private boolean isShowBackupTitle = true;
	private boolean isShowTabTitle = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Resolution is initialised at most once and then decides orientation: non-pad devices are
		// locked to portrait, while pads leave it to the system.
		if(!Resolution.IsInitOk())
		{
			Resolution.Init(this);
		}
		if(!Resolution.IsPad())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

        // initUI looks these preferences up by key, so they must be loaded before it runs.
        addPreferencesFromResource(R.xml.about_preference);

        // On pre-Lollipop devices BasePreferenceActivity wraps this layout below two coloured
        // spacer bars.
        setContentView(R.layout.about_preference_layout);

        initUI();

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null)
        {
            isShowBackupTitle = bundle.getBoolean("isShowBackupTitle", true);
            isShowTabTitle = bundle.getBoolean("isShowTabTitle", true);
        }

		items = new ArrayList<Map<String, Object>>();
        for(int i=0; i<mCodeNames.length; i++)
        {
        	Map<String, Object> item = new HashMap<String, Object>();
        	item.put("text", mCodeNames[i]);
        	items.add(item);
        }
        

        mListAdapter = new SimpleAdapter(
        						  this,
        						  items, 
        						  R.layout.codename_textview, 
        						  new String[]{"text"}, 
        						  new int[]{R.id.codename_text}
        				);
        
        // The layout may lack this list; then no adapter or click handler is attached and
        // showCodeNameLayout does nothing.
        mCodeListView = (ListView)findViewById(R.id.codename_listview);
        if(mCodeListView != null)
        {
        	mCodeListView.setAdapter(mListAdapter);
        	mCodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			    public void onItemClick(AdapterView<?> parent, View view, int position,
								        long id) 
			    {
					// Sets the tapped view's text and also replaces its backing map, so the long
					// name survives the adapter refresh; for example, tapping row 2 turns "Code
					// Charlie" into "Code Charlie Member C".
					TextView textView = (TextView)view.findViewById(R.id.codename_text);
					textView.setText(mFullCodeNames[position]);

					Map<String, Object> item = new HashMap<String, Object>();
		        	item.put("text", mFullCodeNames[position]);
					items.set(position, item);
					((BaseAdapter)mListAdapter).notifyDataSetChanged();
				}  
			});
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindAction();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up behaves like Back: the flags go back in a RESULT_OK intent before the activity
        // finishes.
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent homeIntent = new Intent();
            homeIntent.putExtra("isShowBackupTitle", isShowBackupTitle);
			homeIntent.putExtra("isShowTabTitle",isShowTabTitle);
            this.setResult(RESULT_OK, homeIntent);
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * setResult must come before finish, or the caller would not receive the flags.
	 */
	public void onBackPressed()
	{
	     Intent backIntent = new Intent();
	     backIntent.putExtra("isShowBackupTitle", isShowBackupTitle);
		 backIntent.putExtra("isShowTabTitle",isShowTabTitle);
	     this.setResult(RESULT_OK, backIntent);
	     finish();
	     super.onBackPressed();
	}
	
	/**
	 * If the package lookup fails, the version summary keeps its XML value and the error is only
	 * printed.
	 */
	private void initUI()
	{
		/******* Initialize Version Preference ****************/
        mVersionPref = findPreference("app_version");
        try {
		    PackageInfo pInfo = this.getPackageManager().getPackageInfo(
		    		this.getPackageName(), 0);
		      
		    String version = this.getResources().getString(
		            R.string.pref_version_summary, pInfo.versionName);

            mVersionPref.setSummary(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
  
        /******* Initialize EULA Preference ****************/
        mEulaPref = findPreference("use_license");
        mEulaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
			public boolean onPreferenceClick(Preference preference) {
				// Returning false leaves the preference's default click handling in place.
				showDialogs(45);
				return false;
			}
        });
	}
	
    /**
     * A dialog is shown only when no fragment tagged "dialog" exists and which is not -1, so
     * repeated taps don't stack dialogs; progressType is always -1 here.
     */
    public void showDialogs(int which) {
		
		Log.d("AboutPreference","showDialog: " + which);
		FragmentTransaction ft = this.getFragmentManager().beginTransaction();
		Fragment prev = this.getFragmentManager().findFragmentByTag("dialog");

		int progressType = -1;
        if(prev == null && which != -1) {
			DialogUtils.MyBackupDialogFragment.newInstance(which, progressType).show(ft, "dialog");
        }
	}
	
	private void bindAction()
	{
		actionBar = getActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * Called by CodeNameView once its gesture completes.
	 */
	public void showCodeNameLayout()
	{
		if(mCodeListView != null)
		{
			mCodeListView.setVisibility(View.VISIBLE);
		}
	}
}
