package com.mimopay.merchant;

/**
 * Stand-in for the MIMOPAY SDK's merchant class (see com.mimopay.Mimopay): present, never called.
 */
public class Merchant {
}
