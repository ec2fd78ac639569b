package com.valvizo.types;

/**
 * Which identity of a web client a queued message is addressed to.
 */
public enum MessageIdentifierType {
    UsernameIdentifier,
    IPIdentifier,
    MachinenameIdentifier
}
