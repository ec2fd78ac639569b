package com.valvizo.extended;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of whole numbers (mostly print job keys) whose text form is the numbers joined by
 * commas, e.g. "12,15,20"; a list of one number reads as that number alone.
 */
public class ListStringData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the order of adding and allows duplicates.
     */
    private final List<Integer> entries = new ArrayList<>();

    public void add(int value) {
        entries.add(value);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public boolean hasAnyData() {
        return !entries.isEmpty();
    }

    /**
     * Whether the list holds the value; never for null.
     */
    public boolean has(Integer value) {
        return value != null && entries.contains(value);
    }

    public List<Integer> getIntegerList() {
        // The live list, so changes made through it change this object.
        return entries;
    }

    /**
     * The entries in order, split into lists of at most partitionSize entries each.
     */
    public List<ListStringData> getPartitionedInstances(int partitionSize) {
        List<ListStringData> partitions = new ArrayList<>();
        // partitionSize must be at least 1. For example, 5 entries with size 2 give three lists of
        // 2, 2 and 1 entries. An empty list gives no partitions.
        for (int start = 0; start < entries.size(); start += partitionSize) {
            ListStringData partition = new ListStringData();
            partition.entries.addAll(entries.subList(start, Math.min(start + partitionSize, entries.size())));
            partitions.add(partition);
        }
        return partitions;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Integer entry : entries) {
            // Puts a comma before every entry but the first; an empty list gives "".
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(entry);
        }
        return text.toString();
    }
}
