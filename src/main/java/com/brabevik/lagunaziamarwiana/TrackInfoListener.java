/*
 * One callback that receives the tags read for a track.
 */
package com.brabevik.lagunaziamarwiana;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
