package com.ixravel.backup.events;

/** A file of a clean-up has left the cloud. */
public class EventRemoteFileDeleted {
}
