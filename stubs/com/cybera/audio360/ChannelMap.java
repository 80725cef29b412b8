// Stand-in for the Audio360 native spatial-audio engine, which no registry here serves: only what
// ExoPlayerHelper calls, keeping what it is handed.
package com.cybera.audio360;

public enum ChannelMap {
    INVALID,
    HEADLOCKED_CHANNEL0,
    HEADLOCKED_CHANNEL1,
    TBE_CHANNEL0,
    TBE_CHANNEL1,
    TBE_CHANNEL2,
    TBE_CHANNEL3,
    TBE_CHANNEL4,
    TBE_CHANNEL5,
    TBE_CHANNEL6,
    TBE_CHANNEL7,
    HEADLOCKED_STEREO,
    TBE_8_PAIR0,
    TBE_8_PAIR1,
    TBE_8_PAIR2,
    TBE_8_PAIR3,
    TBE_4,
    AMBIX_4,
    TBE_4_2,
    TBE_6,
    TBE_6_2,
    TBE_8,
    AMBIX_9,
    TBE_8_2,
    AMBIX_9_2
}
