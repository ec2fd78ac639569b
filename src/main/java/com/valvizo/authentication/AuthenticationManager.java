package com.valvizo.authentication;

import com.valvizo.databean.AccountDataBean;
import com.valvizo.databean.ValviZoUserDataBean;
import com.valvizo.exception.AppException;
import com.valvizo.extended.LoginRequestToken;
import com.valvizo.extended.ValviZoUserToken;
import com.valvizo.util.StrUtil;
import com.valvizo.value.ValviZoUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs users in: finds the active user of the account ID in the database and gives the token
 * the web pages keep for the session.
 */
public class AuthenticationManager {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationManager.class);

    /**
     * The token of the user the request names. Only web client logins are taken: there the
     * registered web client on the workstation has vouched for the user (the request carries no
     * password).
     *
     * @throws AppException when the login is not a web client's, or the user is unknown or inactive
     */
    public ValviZoUserToken authorizeUser(LoginRequestToken loginRequest) throws AppException {
        String username = loginRequest.getUsername();
        // Checked before the name, so a login that is not a web client's is refused with this
        // message even when it names no user.
        if (!loginRequest.isWebClientLogin()) {
            throw new AppException("Login refused for " + username + ": not a web client login");
        }
        if (StrUtil.isEmpty(username)) {
            throw new AppException("Login refused: no user name");
        }
        Integer accountKey = new AccountDataBean().getAccountKey(username);
        // An unknown name and an account without an active user both end as null here, so both get
        // the same refusal below.
        ValviZoUser user = accountKey == null ? null : new ValviZoUserDataBean().getActiveUserByAccountKey(accountKey);
        if (user == null) {
            throw new AppException("Login refused: no active user " + username);
        }
        log.info("User {} logged in through the web client of account {}", username,
                loginRequest.getPointOfSaleAccountKey());
        return new ValviZoUserToken(user);
    }
}
