/*
 * One selectable option in a group, bound to a container, an icon and a label that it looks up by
 * id in the activity. All options in a group share one siblings array and one selected holder that
 * stores the chosen index. A click on any of the three views stores this option's index and
 * reports its value to the listener. It then resets every sibling's icon so that only this option
 * shows the selected image.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.holder.ObjectHolder;

class SpeedOptionView implements View.OnClickListener {
    /**
     * Must contain this option itself, because onClick gives the selected icon only to the entry
     * that is this.
     */
    private final SpeedOptionView[] siblings;
    private final ImageView icon;
    final TextView label;
    private final int normalIcon;
    private final int selectedIcon;
    private final ObjectHolder selected;
    private final int index;
    private final SelectionListener listener;
    private final LinearLayout container;

    private String value;

    public SpeedOptionView(Activity parent, SpeedOptionView[] siblings, int container, int icon, int label,
                           int normalIcon, int selectedIcon,
                           ObjectHolder selected, int index, String value,
                           SelectionListener listener) {
        this.selected = selected;
        this.index = index;
        this.siblings = siblings;
        this.container = (LinearLayout) parent.findViewById(container);
        this.icon = (ImageView) parent.findViewById(icon);
        this.label = (TextView) parent.findViewById(label);
        this.normalIcon = normalIcon;
        this.selectedIcon = selectedIcon;
        this.value = value;
        this.listener = listener;
        this.container.setOnClickListener(this);
        this.icon.setOnClickListener(this);
        this.label.setOnClickListener(this);
    }

    public void setValue(String value) {
        this.value = value;
        // Reports the new value only when this option is the one selected, so refreshing another
        // row's price leaves the reported selection unchanged; the holder must already contain an
        // Integer or unboxing throws.
        if ((Integer) selected.value == index)
            listener.onValueSelected(this.value);
    }

    @Override
    public void onClick(View v) {
        selected.value = index;
        listener.onValueSelected(value);
        for (SpeedOptionView option : siblings)
            option.icon.setImageResource(option == this ? selectedIcon : option.normalIcon);
    }
}
