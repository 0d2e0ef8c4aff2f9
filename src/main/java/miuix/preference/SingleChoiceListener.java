package miuix.preference;

/**
 * Watches a SingleChoicePreference: may refuse a new value before it is applied, and hears of
 * every change of the item.
 */
interface SingleChoiceListener {

    /**
     * Returns false to refuse newValue; the item then keeps its state.
     */
    boolean onChoiceChange(SingleChoicePreference preference, Object newValue);

    void onItemChanged(SingleChoicePreference preference);
}
