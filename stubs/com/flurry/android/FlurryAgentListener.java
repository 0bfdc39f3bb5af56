// Stand-in for the analytics service's session listener; the service is not available here.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
