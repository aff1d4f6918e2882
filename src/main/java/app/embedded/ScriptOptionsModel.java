/*
 * Keeps option values for a Swing two-column table, with an ordered key list deciding which rows
 * appear while the value map may hold more. setData must run first: it refills both collections
 * and fixes whether declared options filter rows. putValue and setValueAt then change values and
 * fire the matching table events, and getValues returns everything held.
 */
package app.embedded;

import com.raldanor.api.ScriptConfiguration;
import com.raldanor.api.ScriptOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Editable two-column script-options table. When the configuration declares
 * options, only declared keys that have a value are listed, with their choices;
 * otherwise every key is listed. Unlisted values are kept unchanged.
 */
public final class ScriptOptionsModel extends AbstractTableModel {

    /**
     * Null values are stored as empty strings by every write path, so lookups of present keys
     * never yield null.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    public final Map<String, List<String>> choicesByKey = new LinkedHashMap<>();
    public final List<String> keys = new ArrayList<>();
    /**
     * Set only by setData; while true, putValue stores new keys without adding rows.
     */
    private boolean hasDeclaredOptions;

    public void setData(Map<String, String> opts, ScriptConfiguration configuration) {
        values.clear();
        choicesByKey.clear();
        keys.clear();
        // A null configuration counts as declaring no options, so every supplied key becomes a
        // row.
        List<ScriptOption> declaredOptions = configuration == null ? List.of() : configuration.options();
        hasDeclaredOptions = !declaredOptions.isEmpty();
        // Values must be loaded before the declared loop, which only lists options already present
        // here.
        if (opts != null) opts.forEach((key, value) -> values.put(key, value == null ? "" : value));
        if (hasDeclaredOptions) {
            for (ScriptOption option : declaredOptions) {
                if (values.containsKey(option.key())) {
                    keys.add(option.key());
                    // Example: option "mode" with choices [a, b] gets an entry, while one with no
                    // choices gets none.
                    if (!option.choices().isEmpty()) choicesByKey.put(option.key(), option.choices());
                }
            }
        } else keys.addAll(values.keySet());
        fireTableDataChanged();
    }

    /**
     * A copy, so callers cannot alter the model behind its listeners.
     */
    public Map<String, String> getValues() { return new LinkedHashMap<>(values); }

    public String getValue(String key) { return values.getOrDefault(key, ""); }

    public boolean hasKey(String key) { return values.containsKey(key); }

    public void putValue(String key, String value) {
        values.put(key, value == null ? "" : value);
        int row = keys.indexOf(key);
        // Example: with declared options, an undeclared key "x" is stored and returned by
        // getValues but never shown.
        if (row >= 0) fireTableCellUpdated(row, 1);
        else if (!hasDeclaredOptions) {
            keys.add(key);
            int newRow = keys.size() - 1;
            fireTableRowsInserted(newRow, newRow);
        }
    }

    public boolean isBooleanRow(int row) {
        if (row < 0 || row >= keys.size()) return false;
        String key = keys.get(row);
        // Rows with choices stay choice rows even when their value reads "true".
        if (choicesByKey.containsKey(key)) return false;
        String value = values.get(key);
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    @Override
    public int getRowCount() {
        return keys.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int col) {
        return col == 0 ? "Setting" : "Value";
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int col) {
        String key = keys.get(row);
        return col == 0 ? key : values.getOrDefault(key, "");
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col == 1;
    }

    @Override
    public void setValueAt(Object aValue, int row, int col) {
        if (col != 1) return;
        String key = keys.get(row);
        // Booleans become "true" or "false", so the row still counts as boolean afterwards.
        if (aValue instanceof Boolean b) {
            values.put(key, Boolean.toString(b));
        } else {
            values.put(key, aValue == null ? "" : aValue.toString());
        }
        fireTableCellUpdated(row, col);
    }
}
