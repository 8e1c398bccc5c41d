/*
 * Integer lock types stored under the "locktype" preference; LOCK_NONE means no lock is set.
 */
package com.ixravel.lockhelper.utils;

public class LockTypes {
    public static final int LOCK_NONE = 0;
    public static final int LOCK_PATTERN = 1;
    public static final int LOCK_PIN = 2;
    public static final int LOCK_CRASH = 3;
    public static final int LOCK_PASSWORD = 4;
    public static final int LOCK_PIN_UNLIMTED_NUMBERS = 5;
}
