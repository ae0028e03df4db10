package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, a device that no registry serves. It keeps the
 * state its callers read and plays nothing: play makes it playing (state 0), stop makes it
 * stopped (state 1).
 */
public class Sound
{
	private int state = 1;

	public Sound(byte[] data, int type)
	{
	}

	public int getState()
	{
		return state;
	}

	public void play(int loop)
	{
		state = 0;
	}

	public void stop()
	{
		state = 1;
	}
}
