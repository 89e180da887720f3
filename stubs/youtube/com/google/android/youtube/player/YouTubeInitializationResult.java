// Stand-in for the YouTube Android Player API: the initialization result type.
package com.google.android.youtube.player;

/**
 * Holds only SUCCESS, unlike the real enum, which also lists failure results.
 */
public enum YouTubeInitializationResult {
    SUCCESS
}
