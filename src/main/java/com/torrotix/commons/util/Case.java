package com.torrotix.commons.util;

/**
 * Whether names compare with or without regard to case.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
