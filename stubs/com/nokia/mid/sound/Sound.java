// Stand-in for the phone's own Nokia sound API (com.nokia.mid.sound), which no registry serves.
// There is no tone generator here: it keeps which sound is playing.
package com.nokia.mid.sound;

public class Sound {
    public static Sound playing;
    public final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = this;
    }

    public void stop() {
        if (playing == this) playing = null;
    }
}
