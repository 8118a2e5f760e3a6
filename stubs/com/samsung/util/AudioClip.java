/*
 * Stand-in for the phone maker's sound API, which no registry serves: the phone's sound device.
 * It reads the clip's resource and keeps whether the clip plays; it makes no sound.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {

    private boolean playing = false;

    /**
     * Throws when the resource is missing.
     */
    public AudioClip(int type, String file) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(file);
        if (in == null) {
            throw new IOException(file);
        }
        in.close();
    }

    public void play(int loops, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
