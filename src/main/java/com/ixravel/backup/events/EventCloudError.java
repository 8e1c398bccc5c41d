package com.ixravel.backup.events;

/** The cloud can't be reached: no sign-in, no network, or a failed listing. */
public class EventCloudError {
    public final Exception error;

    public EventCloudError(Exception error) {
        this.error = error;
    }
}
