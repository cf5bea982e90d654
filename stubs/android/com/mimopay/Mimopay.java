package com.mimopay;

/**
 * Stand-in for the MIMOPAY SDK, which can't be had here. The payment dialog only checks that the
 * SDK is present before it lists the generic channels; nothing of it is called.
 */
public class Mimopay {
}
