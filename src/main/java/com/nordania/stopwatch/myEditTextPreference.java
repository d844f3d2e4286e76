/*
 * Edit-text preference whose dialog is recolored with MainActivity.getDefaultColor() once it is
 * shown: the title divider, the title text and a stroked border around the input. The views are
 * found through framework ids looked up by name at runtime, and any failure along the way is only
 * logged.
 */
package com.nordania.stopwatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class myEditTextPreference extends EditTextPreference
{
	public myEditTextPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void showDialog(Bundle state) 
	{
	    // The dialog must exist before its views can be looked up, so the styling runs after the
	    // base class shows it.
	    super.showDialog(state);

		try
		{			
		    // getIdentifier gives 0 for an unknown name, findViewById then returns null and the
		    // next call throws; the catch logs it, and any steps already done stay applied.
		    int dividerId = getDialog().getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		    View divider = getDialog().findViewById(dividerId);
		    divider.setBackgroundColor(MainActivity.getDefaultColor());
	
		    int titleId = getDialog().getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		    TextView title = (TextView) getDialog().findViewById(titleId);
		    title.setTextColor(MainActivity.getDefaultColor());
		    
		    int editId = getDialog().getContext().getResources().getIdentifier("android:id/edit", null, null);
		    View editTextInput = getDialog().findViewById(editId);
	
		    // Stroke style draws only the rectangle's outline, 8 pixels wide, so the input gets a
		    // colored border rather than a filled box.
		    ShapeDrawable sd1 = new ShapeDrawable( new RectShape() );
		    sd1.getPaint().setStyle( Paint.Style.STROKE );       
		    sd1.getPaint().setStrokeWidth( 8 );
		    sd1.getPaint().setColor(MainActivity.getDefaultColor());
		    
		    // setBackground exists from API 16 on; older releases take setBackgroundDrawable, and
		    // the NewApi suppression lets both paths compile.
		    if (Build.VERSION.SDK_INT >= 16)
		    {
		        editTextInput.setBackground(sd1);
		    }
		    else
		    {
		        editTextInput.setBackgroundDrawable(sd1);
		    }
		}
		catch(Exception e)
		{
			Log.e("ERROR myEditTextPreference: showDialog function: Error setting color.", Log.getStackTraceString(e));
		}
	}
}
