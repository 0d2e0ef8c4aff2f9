/*
 * Callbacks for a model being loaded, failing, or being released.
 */
package ui.slide;

public interface ModelStateListener {
    void onModelLoaded();

    void onModelError();

    void onModelReleased();
}
