package com.valvizo.messagequeue;

import com.valvizo.types.ClientPrintJobAuthorityType;
import com.valvizo.types.MessageIdentifierType;

import java.util.EnumMap;
import java.util.Map;

/**
 * A message queued for web clients. It is addressed by identifiers (user name, IP address,
 * machine name); a client receives it when the identifier its print job authority names matches.
 */
public abstract class BaseMessage {

    /**
     * At most one value per identifier type; the EnumMap keeps them in type order for toString.
     */
    private final Map<MessageIdentifierType, String> identifiers = new EnumMap<>(MessageIdentifierType.class);

    /** Addresses the message to a client with this identity; an empty value is ignored. */
    public void addIdentifier(String value, MessageIdentifierType identifierType) {
        if (value != null && !value.isEmpty()) {
            // A second value of the same type replaces the first.
            identifiers.put(identifierType, value);
        }
    }

    /**
     * Whether a client with the given identity receives the message: the identifier its authority
     * names (the machine name when it has none) must match, case ignored.
     */
    public boolean isAddressedTo(ClientPrintJobAuthorityType authority, String username, String ipAddress,
            String workstation) {
        if (authority == null) {
            authority = ClientPrintJobAuthorityType.Machinename;
        }
        switch (authority) {
            case Username:
                return matches(MessageIdentifierType.UsernameIdentifier, username);
            case IP:
                return matches(MessageIdentifierType.IPIdentifier, ipAddress);
            default:
                return matches(MessageIdentifierType.MachinenameIdentifier, workstation);
        }
    }

    private boolean matches(MessageIdentifierType identifierType, String value) {
        // A null or empty client value never matches. Neither does an identifier the message
        // lacks, since equalsIgnoreCase(null) is false.
        return value != null && !value.isEmpty() && value.equalsIgnoreCase(identifiers.get(identifierType));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + identifiers;
    }
}
