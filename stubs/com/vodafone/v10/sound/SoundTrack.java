// Stand-in for the phone's own Vodafone sound API (com.vodafone.v10.sound), which no registry serves.
package com.vodafone.v10.sound;

public class SoundTrack {
}
