/*
 * Holds final references to the views of a video screen: toolbar, top and bottom control bars and
 * overlays, play, previous, next, favorite and share buttons, a seek bar, time and remaining-time
 * text, title, subtitle, author, date and auto-play text, a SurfaceView and a YTPlayerView. The
 * class only stores the references handed to its constructor, so the caller must already have
 * found every view.
 */
package com.quavaren.wallaby.databinding;

import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;

public final class ActivityVideoBinding {

    public final Space spaceVideoBottom;

    public final Toolbar toolbar;

    /**
     * Fields declared together share a type; each is assigned once in the constructor and cannot
     * be reassigned.
     */
    public final TextView videoAuthor, videoAutoPlay;

    public final ImageView videoBottomOverlay;

    public final RelativeLayout videoControlsBottom, videoControlsTop;

    public final TextView videoDate;

    public final ColorableImageButton videoFavoriteButton;

    public final RelativeLayout videoMain;

    /**
     * Three of the five ColorableImageButton fields; favorite and share are declared separately.
     */
    public final ColorableImageButton videoNextButton, videoPlayButton, videoPrevButton;

    public final SeekBar videoSeekBar;

    public final ColorableImageButton videoShareButton;

    public final TextView videoSubtitle;

    /**
     * Both a SurfaceView and a YTPlayerView are held, so code using this binding can reach either
     * video surface.
     */
    public final SurfaceView videoSurface;

    public final TextView videoTime;

    public final TextView videoTimeRemaining, videoTitle;

    public final ImageView videoTopOverlay;

    public final YTPlayerView videoYTPlayer;

    public ActivityVideoBinding(@NonNull LinearLayout rootView,
                                @NonNull Space spaceVideoBottom, @NonNull Toolbar toolbar,
                                @NonNull TextView videoAuthor,
                                @NonNull TextView videoAutoPlay,
                                @NonNull ImageView videoBottomOverlay,
                                @NonNull RelativeLayout videoControlsBottom,
                                @NonNull RelativeLayout videoControlsTop,
                                @NonNull TextView videoDate,
                                @NonNull ColorableImageButton videoFavoriteButton,
                                @NonNull RelativeLayout videoMain,
                                @NonNull ColorableImageButton videoNextButton,
                                @NonNull ColorableImageButton videoPlayButton,
                                @NonNull ColorableImageButton videoPrevButton,
                                @NonNull SeekBar videoSeekBar,
                                @NonNull ColorableImageButton videoShareButton,
                                @NonNull TextView videoSubtitle,
                                @NonNull SurfaceView videoSurface,
                                @NonNull TextView videoTime,
                                @NonNull TextView videoTimeRemaining,
                                @NonNull TextView videoTitle,
                                @NonNull ImageView videoTopOverlay,
                                @NonNull YTPlayerView videoYTPlayer) {
        // Assignments follow the parameter order, one field per argument after rootView.
        this.spaceVideoBottom = spaceVideoBottom;

        this.toolbar = toolbar;

        this.videoAuthor = videoAuthor;

        this.videoAutoPlay = videoAutoPlay;

        this.videoBottomOverlay = videoBottomOverlay;

        this.videoControlsBottom = videoControlsBottom;

        this.videoControlsTop = videoControlsTop;

        this.videoDate = videoDate;

        this.videoFavoriteButton = videoFavoriteButton;

        this.videoMain = videoMain;

        this.videoNextButton = videoNextButton;

        this.videoPlayButton = videoPlayButton;

        this.videoPrevButton = videoPrevButton;

        this.videoSeekBar = videoSeekBar;

        this.videoShareButton = videoShareButton;

        this.videoSubtitle = videoSubtitle;

        this.videoSurface = videoSurface;

        this.videoTime = videoTime;

        this.videoTimeRemaining = videoTimeRemaining;

        this.videoTitle = videoTitle;

        this.videoTopOverlay = videoTopOverlay;

        this.videoYTPlayer = videoYTPlayer;
    }
}
