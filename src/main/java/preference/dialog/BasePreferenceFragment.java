package preference.dialog;

import miuix.preference.PreferenceFragment;

/**
 * Base of the app's preference screens.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {
}
