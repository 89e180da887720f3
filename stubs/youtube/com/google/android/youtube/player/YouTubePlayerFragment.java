// Stand-in for the YouTube Android Player API: a fragment whose player renders nothing.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    /** The one player this fragment hands out; tests read what it was given. */
    public final Player player = new Player();

    /** A layout <fragment> must create a view. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Hands the player back at once; the key is not checked. */
    public void initialize(String key, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, player, false);
    }

    /** Keeps its listeners, the cued video id and a position that tests may set. */
    public static class Player implements YouTubePlayer {
        public PlayerStateChangeListener playerStateChangeListener;
        public PlaybackEventListener playbackEventListener;
        public String videoId;
        public int currentTimeMillis;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            playerStateChangeListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackEventListener = listener;
        }

        @Override
        public void cueVideo(String videoId) {
            // Only stores the id, while the real player also loads the video and calls onLoading
            // and onLoaded, which never fire here.
            this.videoId = videoId;
        }

        @Override
        public int getCurrentTimeMillis() {
            // Never advances on its own, unlike the real playback position.
            return currentTimeMillis;
        }
    }
}
