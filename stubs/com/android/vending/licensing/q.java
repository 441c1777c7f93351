package com.android.vending.licensing;

/**
 * Stand-in for the licence library's application error code (its obfuscated name kept); the
 * refusing checker h never reports one.
 */
public enum q {
}
