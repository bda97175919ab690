// Stand-in for the YouTube Android Player API's YouTubeIntents (not served here): the video's watch page, for whichever app opens it.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class YouTubeIntents {

    /**
     * fullscreen and finishOnEnd are left to the app that opens the page.
     */
    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId, boolean fullscreen, boolean finishOnEnd) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
    }
}
