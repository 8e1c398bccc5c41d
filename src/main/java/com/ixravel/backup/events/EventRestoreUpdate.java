package com.ixravel.backup.events;

/**
 * Download progress. The service hands on its speed in bytes per millisecond; the time left is
 * worked out from it, in milliseconds, or -1 while no speed is known.
 */
public class EventRestoreUpdate {
    public int filesLeft;
    public long sizeLeft;
    public long timeLeft;

    public EventRestoreUpdate(int filesLeft, long sizeLeft, long speed) {
        this.filesLeft = filesLeft;
        this.sizeLeft = sizeLeft;
        this.timeLeft = speed > 0 ? sizeLeft / speed : -1;
    }
}
