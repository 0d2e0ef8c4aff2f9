/*
 * Single-method contract that binds a PreferenceViewHolder, given with an int position.
 */
package preference.dialog;

import androidx.preference.PreferenceViewHolder;

public interface ViewHolderBinder {

    void bindViewHolder(PreferenceViewHolder holder, int position);

}
