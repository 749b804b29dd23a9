/*
 * Keeps a StateMachine of enum states for an activity and carries its path across instance-state
 * saves. At setup the subclass's resolveEnum supplies a default; if the saved Bundle holds
 * ordinals under key, they are mapped back to constants of that enum's type and restored,
 * otherwise the default is entered with defaults. Saving writes the current path as ordinals, and
 * a back press first tries to step out of a state.
 */
package app.selection;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.state.StateMachine;
import app.system.ActivityResultDispatcher;

public abstract class EnumSelectionActivity extends ActivityResultDispatcher {
    private final StateMachine selector;
    private final String key;
    private Enum[] defaults;

    public EnumSelectionActivity(String key) {
        // createSelector runs here, before any subclass field initializers, so implementations
        // must not read their own instance fields.
        this.selector = new StateMachine(createSelector());
        this.key = key;
    }

    public EnumSelectionActivity() {
        this(null);
    }

    protected abstract Enum resolveEnum(StateMachine selector, Bundle initialArgs);

    protected abstract Object createSelector();

    @Override
    protected final void onSetup(Bundle initialArgs) {
        Enum defaultState = resolveEnum(this.selector, initialArgs);
        if (defaultState != null) {
            try {
                // A null key turns off both restoring and saving; a null initialArgs throws here
                // and is caught below, ending in the default state.
                if ((this.key == null) || (!initialArgs.containsKey(this.key))) {
                    this.selector.enterState(defaultState, this.defaults);
                } else {
                    // Restore the saved path from the stored ordinals
                    List path = new ArrayList();
                    int[] intArray = initialArgs.getIntArray(this.key);
                    // Ordinals index the constant list of defaultState's enum, so an index past
                    // its end throws and falls to the default; reordering the constants changes
                    // what saved paths mean.
                    Enum[] enumClasses = (Enum[])defaultState.getClass().getEnumConstants();
                    for (int index : intArray) {
                        Enum enumClass = enumClasses[index];
                        path.add(enumClass);
                    }
                    if (!path.isEmpty()) {
                        this.selector.restoreStates(path);
                    } else {
                        this.selector.enterState(defaultState, this.defaults);
                    }
                }
            } catch (Exception e) {
                this.selector.enterState(defaultState, this.defaults);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (this.key != null) {
                List path = this.selector.getStatePath();
                if (path != null) {
                    int[] idPath = new int[path.size()];
                    int index = 0;
                    for (Enum enumClass : (Iterable<Enum>)path) {
                        idPath[index++] = enumClass.ordinal();
                    }
                    outState.putIntArray(this.key, idPath);
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    protected void setSelected(Enum... states) {
        this.selector.enterStates(states);
    }

    protected void setDefaults(Enum... defaults) {
        this.defaults = defaults;
    }

    @Override
    public void onBackPressed() {
        if (this.selector.exitState()) {
            return;
        }
        super.onBackPressed();
    }
}
