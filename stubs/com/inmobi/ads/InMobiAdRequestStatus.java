// Stand-in for the InMobi ad SDK (ad service, not rebuilt).
package com.inmobi.ads;

public class InMobiAdRequestStatus {
}
