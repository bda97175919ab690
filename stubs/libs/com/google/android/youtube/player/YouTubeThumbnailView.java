// Stand-in for the YouTube Android Player API's YouTubeThumbnailView (not served here): an ImageView whose loader reports each video as loaded, with no image fetched.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reports success later on the UI thread, as the callers expect initialization to be
     * asynchronous. The developer key is not checked.
     */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubeThumbnailView.this, new Loader());
            }
        });
    }

    public interface OnInitializedListener {

        void onInitializationSuccess(YouTubeThumbnailView thumbnailView, YouTubeThumbnailLoader thumbnailLoader);

        void onInitializationFailure(YouTubeThumbnailView thumbnailView, YouTubeInitializationResult errorReason);
    }

    private final class Loader implements YouTubeThumbnailLoader {

        private OnThumbnailLoadedListener listener;

        @Override
        public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
            this.listener = listener;
        }

        @Override
        public void setVideo(String videoId) {
            if (listener != null) {
                listener.onThumbnailLoaded(YouTubeThumbnailView.this, videoId);
            }
        }

        @Override
        public void release() {
            listener = null;
        }
    }
}
