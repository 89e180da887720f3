// Stand-in for the YouTube Android Player API: only the members VideoContentActivity uses.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void cueVideo(String videoId);

    int getCurrentTimeMillis();

    /**
     * Empty here, while the real Provider declares initialize(key, listener).
     */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * Holds only UNKNOWN, while the real enum names many error reasons.
     */
    enum ErrorReason {
        UNKNOWN
    }
}
