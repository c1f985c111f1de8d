/*
 * Receives the result of a track-info download for one item. Metadata is passed with the owner and
 * item to Audio23678.onTrackInfoDownloaded, and an error may store the response text on the owner.
 */
package com.mivorio.dev130378.app232694;

final class TrackInfoDownloadListener implements DownloadCallback {

    final Audio23678 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio23678 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(BasicMetadata metadata) {
        Audio23678.onTrackInfoDownloaded(owner, item, metadata);
    }

    @Override
    public final void onError(String response, int rc) {
        // Only these result codes keep the response text.
        if (rc == -3
                || rc == -1) {
            // Other result codes are dropped without changing the owner.
            owner.lastBadHtml = response;
        }
    }
}
