/*
 * Holds one table of device sounds built from embedded byte sequences, and tracks the current one
 * so that starting a sound first stops whichever other sound was active. loadSounds replaces any
 * earlier table with one Sound per repeatTimes entry, using the short sequence for index 1 and the
 * long one for every other index. Every play and stop call catches its own errors, so a failing
 * sound only prints a message.
 */
import com.nokia.mid.sound.Sound;

public final class SoundPlayer
{
    private static Sound currentSound = null;
    private static Sound[] sounds = null;

    public static final void loadSounds(TSU parent, int soundLengths[], int repeatTimes[])
    {
        releaseSounds();
        sounds = new Sound[repeatTimes.length];
        byte soundData[] = null;
        
        for(int soundNum = 0; soundNum < sounds.length; soundNum++)
        {
            sounds[soundNum] = null;
            try
            {
            	if(soundNum==1)
            	{
            		soundData = new byte[] {(byte)2, (byte)74, (byte)58, (byte)64, (byte)4, (byte)0, (byte)11, (byte)28, (byte)163, (byte)17, (byte)65, (byte)24, (byte)0, (byte)0};
            	}
            	else
            	{
            		soundData = new byte[] {(byte)2, (byte)74, (byte)58, (byte)64, (byte)4, (byte)0, (byte)69, (byte)28, (byte)131, (byte)81, (byte)53, (byte)19, (byte)84, (byte)32, (byte)131, (byte)76, (byte)73, (byte)24, (byte)17, (byte)130, (byte)13, (byte)52, (byte)132, (byte)18, (byte)86, (byte)37, (byte)82, (byte)78, (byte)36, (byte)210, (byte)66, (byte)5, (byte)154, (byte)70, (byte)164, (byte)106, (byte)70, (byte)164, (byte)98, (byte)85, (byte)8, (byte)57, (byte)83, (byte)149, (byte)57, (byte)83, (byte)141, (byte)73, (byte)20, (byte)147, (byte)73, (byte)22, (byte)128, (byte)0};
            	}
				
                // The Sound constructor reads its second argument as the data format, taken here
                // from repeatTimes. If construction fails, the slot stays null, and selectSound
                // later treats that as nothing to play.
                sounds[soundNum] = new Sound(soundData, repeatTimes[soundNum]);
            }
            catch(Throwable t)
            {
                sounds[soundNum] = null;
                System.out.println((new StringBuffer()).append("Error beim generieren von Sound: ").append(soundNum).append(" m: ").append(t.getMessage()).toString());
            }
        }
    }

    /**
     * A different sound goes through playSound. The current sound is restarted only when its state
     * is not 0, the playing state in this Sound API, so a sound already playing runs on
     * undisturbed.
     */
    public static final void playIfNotPlaying(int soundNum)
    {
        if(currentSound != sounds[soundNum])
        {
            playSound(soundNum);
        } else
        {
            try
            {
                if(currentSound.getState() != 0)
                    currentSound.play(1);
            }
            catch(Throwable t)
            {
            	System.out.println("Sound Error in play_if_not_playing");
            }
        }
    }

    /**
     * selectSound stops the sound before play, so calling this on a playing sound restarts it from
     * the beginning.
     */
    public static final void playSound(int soundNum)
    {
        try
        {
            if(selectSound(soundNum))
                return;
            currentSound.play(1);
        }
        catch(Throwable t)
        {
        	System.out.println("Sound Error in play (int)"); 
        }
    }

    public static final void playSoundRepeat(int soundNum, int numRepeats)
    {
        try
        {
            if(selectSound(soundNum))
                return;
            // A count of zero or less becomes 0, which the Sound API treats as looping without
            // end.
            currentSound.play(numRepeats <= 0 ? 0 : numRepeats);
        }
        catch(Throwable t)
        {
        	System.out.println("Sound Error in play(int, int)");
        }
    }

    public static final void stopSound()
    {
        try
        {
            if(currentSound != null)
                currentSound.stop();
        }
        catch(Throwable t)
        {
        	System.out.println("Sound Error in stop_sfx");
        }
    }

    /**
     * Drops the table reference so its sounds can be collected; loadSounds calls this first so the
     * old table is not kept while the new one is built.
     */
    public static final void releaseSounds()
    {
        if(sounds == null)
                return;
        int soundNum = 0;
        sounds = null;
        System.gc();
    }

    /**
     * Returns true when the caller must not play: an index past the table, an empty slot, or any
     * exception, including a negative index. Switching to another sound stops the old one, and the
     * chosen one is stopped too, so play always starts from the beginning.
     */
    private static boolean selectSound(int soundNum)
    {
        if(soundNum >= sounds.length)
            return true;
        try
        {
            if(currentSound != sounds[soundNum])
            {
                stopSound();
                currentSound = sounds[soundNum];
            }
            if(currentSound == null)
                return true;
            currentSound.stop();
        }
        catch(Throwable t)
        {
            return true;
        }
        return false;
    }

}
