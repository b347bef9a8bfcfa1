package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's Sound, which no registry serves: a speaker is a device, so this
 * keeps the data and gain it is given and prints a line when played.
 */
public class Sound
{
    /**
     * format of a tone sequence
     **/
    public static final int FORMAT_TONE = 1;

    public byte[] data;

    public int gain;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loop)
    {
        System.out.println("sound: " + data.length + " bytes, gain " + gain);
    }
}
