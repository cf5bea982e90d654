package com.mimopay;

/** Test-scope marker: the MIMOPAY SDK is present, so the dialog lists the generic channels. */
public class Mimopay {
}
