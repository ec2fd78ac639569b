package com.valvizo.user;

import com.valvizo.databean.ValviZoUserDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.ValviZoUserToken;

/**
 * Makes the tokens that stand for a user, or for the guest (the user of account ID "GUEST"), when
 * the user's rights are checked.
 */
public class ValviZoUserManager {
    /** The account ID of the guest user, under which jobs of no known user are handled. */
    public static final String GUEST_ACCOUNT_ID = "GUEST";

    /** The token of the active user of the account key; not valid when there is no such user. */
    public ValviZoUserToken getValviZoUserToken(int userKey) throws DataAccessException {
        // A new data bean per call. The token is made even when no active user has the key, and is
        // then not valid.
        return new ValviZoUserToken(new ValviZoUserDataBean().getActiveUserByAccountKey(userKey));
    }

    /** The token of the guest user; not valid when no guest user is stored. */
    public ValviZoUserToken getGuestUserToken() throws DataAccessException {
        // The guest is found by account ID, not by key, so any key of the guest row works.
        return new ValviZoUserToken(new ValviZoUserDataBean().getUserByAccountID(GUEST_ACCOUNT_ID));
    }
}
