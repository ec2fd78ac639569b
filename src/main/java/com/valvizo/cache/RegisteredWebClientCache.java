package com.valvizo.cache;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web clients (workstation programs) registered with the message servlet, by their client
 * key, with the ValviZo account of the user who logged in on each.
 */
public class RegisteredWebClientCache {
    private final Map<UUID, RegisteredWebClient> clients = new ConcurrentHashMap<>();

    /** The key of a client that sends none: the same for the same workstation and user name. */
    public static UUID generateKey(String seed) {
        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same seed always gives the same
        // key. A null seed throws NullPointerException.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    /** Registers the client by its key; of the rest only the account, set later, is kept. */
    public void registerClient(UUID clientKey, String workstation, String username, String ipAddress,
            String locationID) {
        // Registering a key again replaces the entry and drops the account ID that was set on it.
        clients.put(clientKey, new RegisteredWebClient());
    }

    public void unregisterClient(UUID clientKey) {
        clients.remove(clientKey);
    }

    public boolean isClientRegistered(UUID clientKey) {
        // ConcurrentHashMap takes no null keys, so a null client key throws NullPointerException
        // in this method and the others.
        return clients.containsKey(clientKey);
    }

    /** The account ID of the user logged in on the client, or null. */
    public String getAccountIdForClientKey(UUID clientKey) {
        RegisteredWebClient client = clients.get(clientKey);
        return client == null ? null : client.accountId;
    }

    /** Records the user logged in on the client; an unregistered client is left alone. */
    public void setAccountIdForClientKey(UUID clientKey, String accountId) {
        RegisteredWebClient client = clients.get(clientKey);
        if (client != null) {
            client.accountId = accountId;
        }
    }

    /** Not kept: nothing reads a client's card number. */
    public void setCardNumberForClientKey(UUID clientKey, String cardNumber) {
    }

    /** One registered client. */
    private static class RegisteredWebClient {
        /**
         * Set after registration and read through the map without a lock; volatile makes the
         * latest write visible to readers.
         */
        volatile String accountId;
    }
}
