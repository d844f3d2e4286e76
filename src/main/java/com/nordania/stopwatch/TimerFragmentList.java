package com.nordania.stopwatch;

// Timer list entry to store and access the fragment references
public class TimerFragmentList 
{
	/**
	 * No uniqueness of referenceID is enforced here.
	 */
	public int referenceID;
	MyCountDownTimer fragmentRef;
		
	public TimerFragmentList(int id, MyCountDownTimer fragment)
	{
		referenceID = id;
		fragmentRef = fragment;
	}
}
