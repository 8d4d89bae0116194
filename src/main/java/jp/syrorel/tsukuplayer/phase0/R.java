package jp.syrorel.tsukuplayer.phase0;

/**
 * Empty resource holder; the app builds its views in code.
 */
public final class R {
    private R() {}
}
