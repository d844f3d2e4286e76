/*
 * Plays short alarm sounds through a SoundPool. initSounds must run before playSound, since
 * playSound looks up the pool's sound id by list index.
 */
package com.nordania.stopwatch;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.List;

public class mysoundplayer
{
	private Context pContext;
	private SoundPool soundPool;
	private List<Integer> soundPoolMap = new ArrayList<Integer>();
	private boolean playSounds = true;
	
	public mysoundplayer(Context appContext)
	{		
        this.pContext = appContext;
        // At most 4 streams play at once, on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
    }
	
	public void playSound(int soundID)
	{
		float volume = 1;
		if (playSounds)
		{
			// soundID is a list index from 0 (chimes) to 6 (invasion), in load order; any other
			// index throws.
			soundPool.play(soundPoolMap.get(soundID), volume, volume, 1, 0, 1f);
		}
	}
	
	public void initSounds()
	{
		soundPoolMap.add(soundPool.load(pContext, R.raw.chimes, 1));
		soundPoolMap.add(soundPool.load(pContext, R.raw.honk, 2));
		soundPoolMap.add(soundPool.load(pContext, R.raw.large_bell, 3));
		soundPoolMap.add(soundPool.load(pContext, R.raw.alarmclock, 4));
		soundPoolMap.add(soundPool.load(pContext, R.raw.alert, 5));
		soundPoolMap.add(soundPool.load(pContext, R.raw.submarine, 6));
		soundPoolMap.add(soundPool.load(pContext, R.raw.invasion, 7));		
	}
	
	public void stopSound()
	{
		// The flag is never set back, so later calls stay silent, while a sound already playing is
		// not stopped.
		playSounds = false;
	}
}
