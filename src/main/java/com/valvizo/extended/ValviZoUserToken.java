package com.valvizo.extended;

import com.valvizo.value.ValviZoUser;

/**
 * What a user who has logged in (or the guest) holds: the user and the balances of the purses
 * the user may use. A token without a user is not valid.
 */
public class ValviZoUserToken {
    private final ValviZoUser valviZoUser;
    /**
     * Starts empty and is filled by whoever builds the token; the getter returns this list itself,
     * not a copy.
     */
    private final PurseBalances purseBalances = new PurseBalances();

    public ValviZoUserToken(ValviZoUser valviZoUser) {
        this.valviZoUser = valviZoUser;
    }

    public ValviZoUser getValviZoUser() {
        return valviZoUser;
    }

    public boolean isValidToken() {
        return valviZoUser != null;
    }

    public PurseBalances getPurseBalances() {
        return purseBalances;
    }
}
