/*
 * Callback through which a SpeedOptionView reports the value of the currently selected option.
 */
package app.ui;

interface SelectionListener {
    void onValueSelected(String value);
}
