package com.valvizo.types;

/**
 * Which identity of a web client a queued message is addressed to, and which name print jobs are
 * selected by at a pay station (see NameSelection); the keys are those of ClientPrintJobAuthorityType.
 */
public enum MessageIdentifierType {
    UsernameIdentifier(1),
    IPIdentifier(2),
    MachinenameIdentifier(3);

    /**
     * Must stay equal to the matching ClientPrintJobAuthorityType keys; this enum has no lookup by
     * key.
     */
    private final int key;

    MessageIdentifierType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
