package com.valvizo.types;

/**
 * Kind of print queue: a real printer, a virtual (held) queue, or a load balancer over other queues. Stored with the queue by its key.
 */
public enum QueueType {
    RealPrinter(0),
    VirtualPrinter(1),
    LoadBalancer(2);

    private final int key;

    QueueType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static QueueType findByKey(int key) {
        // Keys start at 0, so 0 means RealPrinter; any key above 2 gives null.
        for (QueueType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
