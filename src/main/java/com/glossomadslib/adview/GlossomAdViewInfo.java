/*
 * A settings holder filled through setters; the ad view reads the package-private fields directly,
 * most of them in its constructor and endCardUrl again when the end card is first shown.
 */
package com.glossomadslib.adview;

/**
 * What a GlossomAdView shows: a video, an end card image after it, or only the end card.
 */
public class GlossomAdViewInfo {

    public enum AdType {
        NATIVE_AD
    }

    AdType adType;
    String videoUrl;
    String endCardUrl;
    boolean soundCtrl;
    boolean onlyEndCard;
    /**
     * In pixels; the view sizes itself by these only when both are positive.
     */
    int adWidth;
    int adHeight;

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setSoundCtrl(boolean soundCtrl) {
        this.soundCtrl = soundCtrl;
    }

    public void setOnlyEndCard(boolean onlyEndCard) {
        this.onlyEndCard = onlyEndCard;
    }

    public void setEndCardUrl(String endCardUrl) {
        this.endCardUrl = endCardUrl;
    }

    public void setAdWidth(int adWidth) {
        this.adWidth = adWidth;
    }

    public void setAdHeight(int adHeight) {
        this.adHeight = adHeight;
    }
}
