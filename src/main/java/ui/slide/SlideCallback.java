package ui.slide;

/**
 * What a layout delegate is given through setCallback, for its slide events. No delegate calls
 * it yet, so it has no members.
 */
public interface SlideCallback {
}
