// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served here): the stand-in's initialize never fails, so it has no values.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
