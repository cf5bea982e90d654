package com.mimopay.merchant;

/** Test-scope marker of the MIMOPAY SDK (see com.mimopay.Mimopay). */
public class Merchant {
}
