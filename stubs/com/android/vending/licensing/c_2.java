package com.android.vending.licensing;

/**
 * Stand-in for the licence library's policy (its obfuscated name kept); the refusing checker h
 * consults no policy.
 */
public class c_2 {
}
