package com.nordania.stopwatch;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from the app's assets (fonts/<name>.ttf). Each font is loaded once and kept by its
 * name, since the timers ask for the same fonts for every digit view.
 */
public class Font 
{
	private static HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();
	
	public static Typeface get(Context context, String name) 
	{
		Typeface font = fonts.get(name);
		if (font == null)
		{
			font = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
			fonts.put(name, font);
		}
		return font;
	}
}
