package com.nordania.stopwatch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;

// Settings activity to read and store Settings in the timer activity
public class SettingsActivity extends PreferenceActivity 
{
	/**
	 * The "load_option" extra picks what this activity does. CLEAN_ALL and APPLY_DEFAULT_COLORS
	 * finish at once and hand that code back in the "result" extra. OPEN_SETTINGS shows the timer
	 * subscreen. Any other value shows the main screen, including OPEN_MAIN and a missing key,
	 * since getInt gives 0 then.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// get parameters
        Bundle parameters = getIntent().getExtras();

        if (parameters != null) 
        {
        	switch (parameters.getInt("load_option"))
        	{	
        		// finish() does not stop this method, so the code below it, such as the action bar
        		// call, still runs for CLEAN_ALL and APPLY_DEFAULT_COLORS.
        		case MainActivity.CLEAN_ALL:
        			// close this activity
        			closeAndReturnValue(RESULT_OK, MainActivity.CLEAN_ALL);
        			break;
        		case MainActivity.APPLY_DEFAULT_COLORS:
        			// close this activity
        			closeAndReturnValue(RESULT_OK, MainActivity.APPLY_DEFAULT_COLORS);
        			break;
        		case MainActivity.OPEN_MAIN:
	        		// load global settings subscreen
	        		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragmentMain()).commit();
        			break;
        		case MainActivity.OPEN_SETTINGS:
	        		// load timer settings subscreen
	        		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragmentSub1()).commit();
    	        	break;
        		default:
	        		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragmentMain()).commit(); 	
	        		break;
        	}   
        }
        else
        {
        	// load settings main screen
	        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragmentMain()).commit();
        }
      
        getActionBar().setDisplayHomeAsUpEnabled(true);	
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
	        // The up arrow returns result 1, which callers can tell apart from the relayed CLEAN_ALL
	        // and APPLY_DEFAULT_COLORS.
	        case android.R.id.home:
	        	// close this activity
	        	closeAndReturnValue(RESULT_OK, 1);
	            break;
	            
	        default:
	        	break;
        }
        // true is returned for every item, including ones not handled here.
        return true;
    }
        
	/**
	 * Timer settings subscreen. Its summaries follow preference changes through spChanged while
	 * the fragment is resumed.
	 */
	public static class SettingsFragmentSub1 extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener 
	{  
	    @Override  
	    public void onCreate(Bundle savedInstanceState) 
	    {  
	        super.onCreate(savedInstanceState);
	        
			addPreferencesFromResource(R.xml.preferencestimer);
						
			// update summaries   
			updateSummary(findPreference("pref_key_ontapresponse"));
			updateSummary(findPreference("pref_key_oncompleteresponse"));
			updateSummary(findPreference("pref_key_timersound"));
			updateSummary(findPreference("pref_key_repeatalarm"));
			updateSummary(findPreference("pref_key_timertitle"));
			updateSummary(findPreference("pref_key_time"));
	    					
		    // The listener is kept in a field because SharedPreferences holds listeners only
		    // weakly. A local listener could be collected and stop firing. Registering again in
		    // onResume does not add a second copy.
		    MainActivity.myPrefs.registerOnSharedPreferenceChangeListener(spChanged);		          	            				
	    }
	    
        SharedPreferences.OnSharedPreferenceChangeListener spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() 
    	{
    	  @Override  
          public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
    	  {  	        	 	              
    		  // Keys not on this screen give null, which fails every instanceof test below, so
    		  // nothing happens.
    		  Preference pref = findPreference(key);
    		  // This branch must stay ahead of the ListPreference branch so that
    		  // customListPreference summaries are never rewritten here.
    		  if ( pref instanceof customListPreference )
    		  {
    			  // do nothing
    		  }
    		  else if (pref instanceof ListPreference)
    		  {
    			  updateSummary(pref);  			    		  
    		  }
    	      else if (pref instanceof EditTextPreference)
    		  {
    			  updateSummary(pref);
    		  }
    		  else if (pref instanceof preference_set_time_dialog)
    		  {
    			  updateSummary(pref);  
    		  }
    	  }  
    	};  
	    
	    /**
	     * Left empty on purpose. Only spChanged is registered, never the fragment itself.
	     */
	    @Override  
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	    {  
	    }
	    
		/**
		 * A ListPreference shows its chosen entry label, or null if the stored value matches no
		 * entry. An EditTextPreference shows its raw text. Any failure is logged and the old
		 * summary kept.
		 */
		public static void updateSummary(Preference myPreference)
		{
			try
			{
				if (myPreference instanceof ListPreference)  
				{	
					CharSequence entry = ((ListPreference)myPreference).getEntry();
					myPreference.setSummary(entry);
				}  
				else if (myPreference instanceof EditTextPreference)
				{ 
					CharSequence entry = ((EditTextPreference)myPreference).getText();										
					myPreference.setSummary(entry);
				}
				else if (myPreference instanceof preference_set_time_dialog)
				{
					// Reads the stored value directly, giving "" for an unset key. getString
					// throws ClassCastException for a non-string value, which lands in the catch.
					String entry = MainActivity.myPrefs.getString(myPreference.getKey(),"");
					myPreference.setSummary(entry);
				}
			}
			catch(Exception e)
			{				
				Log.e("SettingsFragmentSub1: updateSummary: Error when setting summary.", Log.getStackTraceString(e));	
			}
		}		
		
	    @Override
	    public void onResume() 
	    {
	    	super.onResume();
	    	MainActivity.myPrefs.registerOnSharedPreferenceChangeListener(spChanged);	    	
	    }
	    
	    @Override
	    public void onPause() 
	    {
	        super.onPause();
	        // Unregistered here so summaries are only touched while the screen is visible.
	        MainActivity.myPrefs.unregisterOnSharedPreferenceChangeListener(spChanged);
	    }
	} 
	
	/**
	 * Main settings screen. Every key looked up in onCreate must exist in R.xml.preferences, or
	 * setting its click listener throws.
	 */
	public static class SettingsFragmentMain extends PreferenceFragment
	{  
		/**
		 * Results for requests started from this fragment arrive here, so they are passed to the
		 * activity. It writes the picked image path first, then the summary is refreshed from the
		 * stored value.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			((SettingsActivity)getActivity()).onActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
			updateSummary(findPreference("pref_key_bg_filename"));
		}
		
	    @Override  
	    public void onCreate(Bundle savedInstanceState) 
	    {  
	        super.onCreate(savedInstanceState);
	        
			addPreferencesFromResource(R.xml.preferences);
			
			try
			{
				updateSummary(findPreference("pref_key_bg_filename"));
			}
			catch(Exception e)
			{				
				Log.e("SettingsFragmentMain: onCreate: Error when setting summary.", Log.getStackTraceString(e));	
			}			
			
			// register click listener for sub menu
			Preference myPref = findPreference("pref_key_settings");
			myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
			    @Override
			    public boolean onPreferenceClick(Preference preference) 
			    {
			    	if (preference.getKey().equals("pref_key_settings"))
					{
			    		// open the timer settings subscreen
						Intent openSettingsMenu= new Intent(MainActivity.thisActivity.getApplicationContext(), SettingsActivity.class);
						// Request code OPEN_SETTINGS falls into the default branch of the
						// activity's onActivityResult, so returning from the subscreen does nothing.
						openSettingsMenu.putExtra("load_option", MainActivity.OPEN_SETTINGS);
				        startActivityForResult(openSettingsMenu, MainActivity.OPEN_SETTINGS);
					}
			        return true;
			    }
			});
			
			
			// register click listener for troubleshooting
			Preference myPref2 = findPreference("pref_key_troubleshooting");
			myPref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
			    @Override
			    public boolean onPreferenceClick(Preference preference) 
			    {
			    	if (preference.getKey().equals("pref_key_troubleshooting"))
					{
				    	// start a settings activity that closes at once and returns CLEAN_ALL
						Intent openSettingsMenu2= new Intent(MainActivity.thisActivity.getApplicationContext(), SettingsActivity.class);
						// The child finishes at once with CLEAN_ALL, and the activity's case
						// CLEAN_ALL then finishes this one with it too. The code is thus relayed
						// back to whoever opened the settings.
						openSettingsMenu2.putExtra("load_option", MainActivity.CLEAN_ALL);
				        startActivityForResult(openSettingsMenu2, MainActivity.CLEAN_ALL);				
					}
			        return true;
			    }
			});
			
			// register click listener for pref_key_bg_filename
			Preference myPref3 = findPreference("pref_key_bg_filename");
			myPref3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
			    @Override
			    public boolean onPreferenceClick(Preference preference) 
			    {
			    	if (preference.getKey().equals("pref_key_bg_filename"))
					{
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				    	photoPickerIntent.setType("image/*");
				    	// SELECT_PHOTO is the case in the activity's onActivityResult that
				    	// stores the picked image's path.
				    	startActivityForResult(photoPickerIntent, MainActivity.SELECT_PHOTO);
					}
			        return true;
			    }
			});
			
			// register click listener for pref_key_applysettings
			Preference myPrefApplySettings = findPreference("pref_key_applysettings");
			myPrefApplySettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
			    @Override
			    public boolean onPreferenceClick(Preference preference) 
			    {
			    	if (preference.getKey().equals("pref_key_applysettings"))
					{
				    	// start a settings activity that closes at once and returns APPLY_DEFAULT_COLORS
						Intent openSettingsMenu2= new Intent(MainActivity.thisActivity.getApplicationContext(), SettingsActivity.class);
						openSettingsMenu2.putExtra("load_option", MainActivity.APPLY_DEFAULT_COLORS);
				        startActivityForResult(openSettingsMenu2, MainActivity.APPLY_DEFAULT_COLORS);				
					}
			        return true;
			    }
			});			          	            				
	    }
	    
		/**
		 * Unlike the subscreen version, this has no try/catch. The call in onCreate is wrapped,
		 * the one in onActivityResult is not. A null preference matches no branch and is ignored.
		 */
		public static void updateSummary(Preference myPreference)
		{
			if (myPreference instanceof ListPreference)  
			{	
				CharSequence entry = ((ListPreference)myPreference).getEntry();
				myPreference.setSummary(entry);
			}  
			else if (myPreference instanceof EditTextPreference)
			{ 
				CharSequence entry = ((EditTextPreference)myPreference).getText();										
				myPreference.setSummary(entry);
			}
			else if (myPreference instanceof preference_set_time_dialog)
			{
				String entry = MainActivity.myPrefs.getString(myPreference.getKey(),"");
				myPreference.setSummary(entry);
			}
			else if (myPreference instanceof Preference)
			{
				String entry = MainActivity.myPrefs.getString(myPreference.getKey(),"");
				myPreference.setSummary(entry);
			}
		}		
		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode)
	    {
		    case MainActivity.SELECT_PHOTO:
		    	if(resultCode == RESULT_OK)
		        {
		    		// A null intent, a failed query or a missing row throws here and is only
		    		// logged, so the stored path stays as it was.
		    		Cursor cursor = null;
		    		try
		    		{
			    		Uri selectedImage = data.getData();
			            String[] filePathColumn = {MediaStore.Images.Media.DATA};
	
			            cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
			            cursor.moveToFirst();
	
			            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			            String filePath = cursor.getString(columnIndex);
			            cursor.close();
			            
			            // commit() writes synchronously, so the fragment's summary refresh right
			            // after sees the new path.
			            MainActivity.myPrefs.edit().putString("pref_key_bg_filename", filePath).commit();
		    		} 
		    		catch (Exception e) 
		    		{
		    			Log.e("ERROR SettingsActivity: onActivityResult: error when opening selected file.", Log.getStackTraceString(e));
		    			if (cursor != null)
		    				cursor.close();
		    		}
		        }    		
		    	break;
		    	
		    case MainActivity.CLEAN_ALL:
		    	closeAndReturnValue(RESULT_OK, MainActivity.CLEAN_ALL);
		    	break;
		    	
		    case MainActivity.APPLY_DEFAULT_COLORS:
		    	closeAndReturnValue(RESULT_OK, MainActivity.APPLY_DEFAULT_COLORS);
		    	break;
		    	
		    default:
		    	break;
	    }
	}
	
	// set intent result data and finish activity
	public void closeAndReturnValue(int resultCode, int result)
	{
    	Intent returnIntent = new Intent();
        returnIntent.putExtra("result",result);
        setResult(resultCode,returnIntent);
    	finish();
	}
}
