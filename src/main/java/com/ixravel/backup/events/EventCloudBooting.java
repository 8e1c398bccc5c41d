package com.ixravel.backup.events;

/** The service has begun listing the cloud and the vault. */
public class EventCloudBooting {
}
