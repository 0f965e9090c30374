/** Stand-in for Google Analytics v2's Tracker: queues each hit as a text line in GAServiceManager (not the real SDK). */
package com.google.analytics.tracking.android;

public class Tracker {
    private final String trackingId;
    private String appVersion;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /** Ignored: the stand-in does not sample, every hit is queued. */
    public void setSampleRate(double sampleRate) {
    }

    public void trackView(String screenName) {
        queue("view " + screenName);
    }

    public void trackEvent(String category, String action, String label, Long value) {
        queue("event " + category + "/" + action + "/" + label + "/" + value);
    }

    private void queue(String hit) {
        GAServiceManager.getInstance().queueHit(trackingId + " " + hit
                + (appVersion != null ? " av=" + appVersion : ""));
    }
}
