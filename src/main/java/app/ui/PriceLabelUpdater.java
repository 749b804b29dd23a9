/*
 * Selection listener that rewrites the upgrade button's text from the chosen price value, so "10
 * USD" becomes "Upgrade for 10 USD...".
 */
package app.ui;

import android.widget.Button;

class PriceLabelUpdater
    implements SelectionListener
{

    PriceLabelUpdater(UpgradeScreen owner, Button button)
    {
        this.owner = owner;
        this.button = button;
    }

    final UpgradeScreen owner;

    @Override
    public void onValueSelected(String value) {
        button.setText( "Upgrade for " + value + "..." );
    }

    private final Button button;

}
