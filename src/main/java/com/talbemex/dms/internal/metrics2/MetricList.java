/*
 * Keeps an ordered list of named float metrics and renders their names and values as
 * comma-separated strings. addEntry appends a metric and returns its position, and that position
 * is the handle later passed to setValue. getNames and getValues walk the same list in the same
 * order, so the two strings line up column by column. Every method locks on the list itself, so
 * adding, setting and rendering can run from different threads.
 */
package com.talbemex.dms.internal.metrics2;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MetricList {

    /**
     * One metric. Its value stays 0 until setValue is called for its index.
     */
    class Metric {
        String name;
        float value;

        Metric(String name) {
            this.name = name;
        }
    }

    private final List<Metric> entries = new ArrayList<>();

    public int addEntry(@NonNull String name) {
        int index;

        synchronized (entries) {
            // The new entry's index is the list size before the add, so the first entry gets 0 and
            // the next gets 1.
            index = entries.size();
            entries.add(index, new Metric(name));
        }
        return index;
    }

    @NonNull
    public String getNames() {

        StringBuilder sb = new StringBuilder();

        synchronized (entries) {
            for (Metric e : entries) {
                if (sb.length() != 0)
                    sb.append(",");
                sb.append(e.name);
            }
        }
        return sb.toString();
    }

    @NonNull
    public String getValues() {

        StringBuilder sb = new StringBuilder();

        synchronized (entries) {
            for (Metric e : entries) {
                if (sb.length() != 0)
                    sb.append(",");
                // Always two decimals with a dot, whatever the device locale. For example, 3.14159
                // gives "3.14" and an unset metric gives "0.00".
                sb.append(String.format(Locale.US, "%.2f", e.value));
            }
        }
        return sb.toString();
    }

    public void setValue(int index, float value) {

        synchronized (entries) {
            // The index must come from addEntry. For an index outside the list, List.get throws
            // instead of returning null.
            Metric entry = entries.get(index);
            if (entry != null)
                entry.value = value;
        }
    }
}
