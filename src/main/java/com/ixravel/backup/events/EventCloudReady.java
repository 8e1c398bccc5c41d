package com.ixravel.backup.events;

/** Both listings are in: the screens can show the backup state. */
public class EventCloudReady {
}
