/*
 * A preference dialog lets the user pick a duration as hours, minutes and seconds on three number
 * pickers and stores it as an "HH:MM:SS" string under the preference's key. onCreateDialogView
 * builds and tints the pickers and loads the saved value from MainActivity.myPrefs. showDialog
 * recolors the title and its divider once the dialog exists. onDialogClosed writes the picker
 * values back through MainActivity.myPrefsEditor only when OK was pressed, so it depends on
 * onCreateDialogView having filled nps first.
 */
package com.nordania.stopwatch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;

public class preference_set_time_dialog extends DialogPreference  { 

    /**
     * Index 0 holds hours, 1 minutes and 2 seconds; filled in onCreateDialogView and read in
     * onDialogClosed.
     */
    private NumberPicker[] nps = new NumberPicker[3];
        
    public preference_set_time_dialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        //set layout and buttons
        setDialogLayoutResource(R.layout.timeselector);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected View onCreateDialogView() {
    	//create the actual preference dialog
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View v;
        // The activity's content view is passed only to supply layout parameters; false keeps the
        // view unattached so the dialog can host it. This requires MainActivity.thisActivity to be
        // set.
        v = inflater.inflate(R.layout.timeselector, (ViewGroup)MainActivity.thisActivity.findViewById(android.R.id.content), false);

        //get numberpickers, and define max values 
        nps[0] = (NumberPicker) v.findViewById(R.id.numberPicker1);
        nps[1] = (NumberPicker) v.findViewById(R.id.numberPicker2);
        nps[2] = (NumberPicker) v.findViewById(R.id.numberPicker3);      
        nps[0].setMaxValue(240); //limit hours to 240 hours
        nps[1].setMaxValue(59);  //minutes 0-59
        nps[2].setMaxValue(59);  //seconds 0-59
        for (int i=0;i<3;i++){
        	nps[i].setMinValue(0);
        	nps[i].setWrapSelectorWheel(true);
        	nps[i].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            //===== BEGIN OF SUBCHAPTER - mSelectionDivider =================
        	//code below changes the divider color of the numberpicker via reflection
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            // Scans NumberPicker's declared fields by name and stops at the first match; if no
            // field has that name, the picker keeps its default divider.
            for (Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                    	// Eight radii give x and y values for each of the four corners, so every
                    	// corner of the divider is rounded by 30 pixels.
                    	float[] outerR = new float[] { 30, 30, 30, 30, 30, 30, 30, 30 };
                    	RoundRectShape rr = new RoundRectShape(outerR, null, null);
                    	ShapeDrawable myTimerSeparator = new ShapeDrawable(rr);
                    	myTimerSeparator.getPaint().setColor(MainActivity.getDefaultColor()); 
                    	pf.set(nps[i], myTimerSeparator);
                    }
                    catch (IllegalArgumentException e){
                	    Log.e("ERROR preference_set_time_dialog: Numberpicker: 1. error when setting separator color.", Log.getStackTraceString(e) );
                    }
                    catch (Resources.NotFoundException e){
                	    Log.e("ERROR preference_set_time_dialog: Numberpicker: 2. error when setting separator color.", Log.getStackTraceString(e) );
                    }
                    catch (IllegalAccessException e){
                	    Log.e("ERROR preference_set_time_dialog: Numberpicker: 3. error when setting separator color.", Log.getStackTraceString(e) );
                    }
                    break;
                }
            }
            //===== END OF SUBCHAPTER - mSelectionDivider =================
        }
        
        // A missing key falls back to "00:00:00"; for example "01:30:05" splits into "01", "30"
        // and "05", setting 1 hour, 30 minutes and 5 seconds.
        String[] currentValues = MainActivity.myPrefs.getString(getKey(), "00:00:00").split(":");
       	
       	nps[0].setValue(Integer.parseInt(currentValues[0]));
       	nps[1].setValue(Integer.parseInt(currentValues[1]));
       	nps[2].setValue(Integer.parseInt(currentValues[2]));
        
        return v;
    }


    @Override
    protected void showDialog(Bundle state) {
       super.showDialog(state);

       // Must run after super.showDialog, since the dialog exists only then. If the theme has no
       // view with this id, findViewById returns null and the check below skips recoloring.
       int dividerId = getDialog().getContext().getResources()
              .getIdentifier("android:id/titleDivider", null, null);
       View divider = getDialog().findViewById(dividerId);
       if (divider != null) {
           divider.setBackgroundColor(MainActivity.getDefaultColor());
       }

       int titleId = getDialog().getContext().getResources()
              .getIdentifier("android:id/alertTitle", null, null);
       TextView title = (TextView) getDialog().findViewById(titleId);
       if (title != null) {
           title.setTextColor(MainActivity.getDefaultColor());
       }
    }  
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // When the user selects "OK", persist the current time to the shared preference
        if (positiveResult) {       //if user clicked OK
        	// %02d pads to two digits, so 1, 30 and 5 become "01:30:05", the same format split
        	// again in onCreateDialogView. Hours above 99 give three digits, such as "240:00:00",
        	// which still splits into three parts.
        	MainActivity.myPrefsEditor.putString(getKey(), String.format("%02d:%02d:%02d", nps[0].getValue(), nps[1].getValue(), nps[2].getValue()));
        	MainActivity.myPrefsEditor.commit();
        }
    }

}
