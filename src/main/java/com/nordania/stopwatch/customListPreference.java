package com.nordania.stopwatch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Colour preference: its dialog lists SpinnerColorSelector's swatches, and a pick stores that
 * colour as "#RRGGBB", the form that MainActivity.setPreferencesToTimer writes and
 * Color.parseColor reads back.
 */
public class customListPreference extends ListPreference
{
	public customListPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{
		final SpinnerColorSelector colorSelector = new SpinnerColorSelector(getContext());
		// A list without choice marks closes the dialog after the pick.
		builder.setAdapter(colorSelector, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				String colorString = String.format("#%06X", (0xFFFFFF & (Integer) colorSelector.getItem(which)));
				if (callChangeListener(colorString))
				{
					setValue(colorString);
				}
			}
		});
		builder.setPositiveButton(null, null);
	}
}
