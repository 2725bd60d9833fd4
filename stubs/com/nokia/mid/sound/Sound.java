// Stand-in for the Nokia UI API's Sound (not served by any registry). It stands for the
// phone's speaker, a device: it keeps its tune and whether it plays, and makes no noise.
package com.nokia.mid.sound;

public class Sound {

    private byte[] tune;
    private boolean playing;

    public Sound(int freq, long duration) { }

    public void init(byte[] data, int type) {
        tune = data;
    }

    public void play(int loop) {
        playing = tune != null;
    }

    public void stop() {
        playing = false;
    }
}
