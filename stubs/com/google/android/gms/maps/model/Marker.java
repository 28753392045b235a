/*
 * Stand-in for play-services-maps' com.google.android.gms.maps.model.Marker (maps 16.1.0 is not
 * served). Written from its callers in map/: a marker of the stand-in GoogleMap keeping what is
 * set on it (the getters are for tests); every change redraws the map view.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private final Runnable mOnChange;
    private boolean mVisible = true;
    private boolean mInfoWindowShown;
    private String mTitle;
    private String mSnippet;
    private Object mTag;

    /** Made by GoogleMap.addMarker; onChange redraws the map. */
    public Marker(LatLng position, Runnable onChange) {
        mPosition = position;
        mOnChange = onChange;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mOnChange.run();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setTitle(String title) {
        mTitle = title;
        mOnChange.run();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
        mOnChange.run();
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    /** The stand-in draws the title and snippet beside the marker. */
    public void showInfoWindow() {
        mInfoWindowShown = true;
        mOnChange.run();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
