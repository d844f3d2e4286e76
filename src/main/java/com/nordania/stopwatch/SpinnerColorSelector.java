/*
 * Supplies a spinner with a fixed palette of nine colors shown as swatches. The constructor fills
 * the list once, and getCount, getItem and getView all index it by position, so a spinner position
 * maps straight to a color int.
 */
package com.nordania.stopwatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SpinnerColorSelector extends BaseAdapter 
{	
	Context context;
   	ArrayList<Integer> colors;

	public SpinnerColorSelector(Context context) 
	{		
		this.context = context;
		// Order matters here: the positions the spinner reports index this list.
		colors = new ArrayList<Integer>();
		
		colors.add(Color.parseColor("#57b947"));
		colors.add(Color.parseColor("#33B5E5")); //light blue
        colors.add(Color.parseColor("#0099CC")); //blue
        colors.add(Color.parseColor("#AA66CC")); //light purple
        colors.add(Color.parseColor("#9933CC")); //dark purple
        colors.add(Color.parseColor("#FFBB33")); //orange
        colors.add(Color.parseColor("#FF8800")); //dark orange
        colors.add(Color.parseColor("#FF4444")); //red light
        colors.add(Color.parseColor("#CC0000")); //red dark
	}
	
	@Override
	public int getCount() 
	{
		return colors.size(); 
	}
	
	@Override
	public Object getItem(int position) 
	{
		return colors.get( position );
	}
	
	@Override
	public long getItemId(int position)
	{
		// The position also serves as the id, since the list never changes after construction.
		return position;
	}
	
	@Override
	@SuppressLint("ViewHolder")
	public View getView(int pos, View view, ViewGroup parent) 
	{	
	    LayoutInflater inflater = LayoutInflater.from(context);
	    // A new row is inflated on every call and the recycled view is ignored, which the
	    // ViewHolder suppression covers.
	    View view1 = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
	    TextView txv = (TextView) view1.findViewById(android.R.id.text1);
		
	    txv.setBackgroundColor(colors.get(pos));
	    txv.setTextSize(10f);
	    // The text color equals the background, so the label, the color int in decimal, blends
	    // into the swatch.
	    txv.setTextColor(colors.get(pos));
	    txv.setText(colors.get(pos).toString());
	    	    
	    return view1;
	}
}
