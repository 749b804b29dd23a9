package app.system;

import android.database.MatrixCursor;

/** An in-memory cursor that takes its rows as plain arguments. */
public class RowCursor extends MatrixCursor {

    public RowCursor(String[] columnNames) {
        super(columnNames);
    }

    /**
     * Each call must give exactly as many values as there are columns, or MatrixCursor throws.
     */
    @Override
    public void addRow(Object... columnValues) {
        super.addRow(columnValues);
    }
}
