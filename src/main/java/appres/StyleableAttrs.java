package appres;

/**
 * Attribute arrays of the app's custom views, for obtainStyledAttributes.
 */
public final class StyleableAttrs {

    /**
     * The attrs of AspectRatioImageView (res/values/attrs.xml), sorted by id: 0 adjust, 1
     * heightRatio, 2 targetView, 3 widthRatio.
     */
    public static final int[] AspectRatioImageView = com.garvalix.mp3.offline.surah.mulk.R.styleable.AspectRatioImageView;

    private StyleableAttrs() {
    }
}
