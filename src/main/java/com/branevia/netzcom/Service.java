/*
 * Serves balance inquiries, debits and credits through one handle method that takes a signed
 * change, with null meaning an inquiry. handle opens a new unit of work and asks findUser for the
 * user, then maps that user to an account key. It then checks the balance, applies the change and
 * answers with the client details and the resulting balance. findUser turns the request's client
 * authentication into an account ID, either directly or through a card lookup, and loads the user
 * with or without a PIN match. Any exception becomes a RESULT_ERROR answer, and end() runs on
 * every path.
 */
package com.branevia.netzcom;

import com.valvizo.databean.AccountDataBean;
import com.valvizo.databean.ValviZoUserDataBean;
import com.valvizo.security.crypto.RC4;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.system.SystemProperties;
import com.valvizo.util.StrUtil;
import com.valvizo.value.ValviZoUser;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The netZcom payment service on ValviZo accounts: finds the user that a request names (by
 * account ID, network ID or card number, checking the PIN against the user's password when the
 * device asks for one) and reads, deducts from or adds to that account's balance.
 */
public class Service {

    private static final Logger log = LoggerFactory.getLogger(Service.class);

    public Response handleGetBalance(Request request) {
        return handle(request, null);
    }

    public Response handleDeductBalance(Request request) {
        // Negated so that handle sees a debit as a negative change: an amount of 5.00 becomes
        // -5.00.
        return handle(request, request.getAmount().negate());
    }

    public Response handleAddBalance(Request request) {
        // Passed as is, so a negative amount here is a negative change and gets the same balance
        // check as a debit.
        return handle(request, request.getAmount());
    }

    /**
     * Carries out one request in its own unit of work; change is null for a balance inquiry.
     */
    private Response handle(Request request, BigDecimal change) {
        Response response = new Response();
        SqlWorkUnit work = SqlWorkUnit.requiresNew();
        try {
            work.begin();
            ValviZoUser user = findUser(request, new ValviZoUserDataBean(work));
            AccountDataBean accountDataBean = new AccountDataBean(work);
            // A user whose account ID has no account key is answered the same way as no user at
            // all.
            Integer accountKey = user == null ? null : accountDataBean.getAccountKey(user.getAccountID());
            if (accountKey == null) {
                response.setResult(Response.RESULT_CLIENT_NOT_FOUND);
                response.setScreenMessage("Client not found");
                return response;
            }
            response.setClientInformation(new ClientInformation(user.getFirstName(), user.getLastName(),
                    user.getEmail()));
            BigDecimal balance = accountDataBean.getBalance(accountKey);
            // Only negative changes are checked. A balance of 3.00 with a change of -5.00 gives
            // -2.00, so the debit is refused and 3.00 is returned. A debit that leaves exactly
            // 0.00 passes.
            if (change != null && change.signum() < 0 && balance.add(change).signum() < 0) {
                response.setResult(Response.RESULT_INSUFFICIENT_BALANCE);
                response.setScreenMessage("Insufficient balance");
                response.setAggregatedBalance(balance);
                return response;
            }
            if (change != null) {
                accountDataBean.addToBalance(accountKey, change);
                // The answered balance is the value read above plus the change; it is not reread
                // after addToBalance.
                balance = balance.add(change);
                log.debug("netZcom: balance of account " + user.getAccountID() + " changed by " + change
                        + " from device " + request.getDeviceID());
            }
            response.setResult(Response.RESULT_OK);
            response.setAuthorized(true);
            response.setScreenMessage(change == null ? "Balance" : "Transaction approved");
            response.setAggregatedBalance(balance);
        } catch (Exception ex) {
            work.rollbackOnEnd();
            log.error("netZcom request failed", ex);
            // A fresh Response drops any client information set before the failure, so an error
            // answer never carries partial data.
            response = new Response();
            response.setResult(Response.RESULT_ERROR);
            response.setScreenMessage("Unable to process the request");
        } finally {
            // end() also runs after the early returns; an error here is only logged, and the
            // response already built is still returned.
            try {
                work.end();
            } catch (Exception ex) {
                log.error("Error releasing database connection in netZcom service", ex);
            }
        }
        return response;
    }

    /**
     * The user the request's client authentication names, or null when none matches.
     */
    private ValviZoUser findUser(Request request, ValviZoUserDataBean userDataBean) throws Exception {
        ClientAuthentication auth = request.getClientAuthentication();
        if (auth == null || auth.getAuthType() == null) {
            return null;
        }
        String accountID;
        // A card number is resolved to its user only to obtain the account ID. Both CLIENT_ID and
        // NETWORK_ID take the client ID as the account ID.
        if (auth.getAuthType() == AuthType.CARD_NUMBER) {
            if (StrUtil.isEmpty(auth.getCardNumber())) {
                return null;
            }
            ValviZoUser cardUser = userDataBean.getUserByCardNo(auth.getCardNumber());
            if (cardUser == null) {
                return null;
            }
            accountID = cardUser.getAccountID();
        } else {
            accountID = auth.getClientID();
        }
        if (StrUtil.isEmpty(accountID)) {
            return null;
        }
        // With the PIN check on, an empty PIN ends the lookup at once. Otherwise the PIN is
        // RC4-encoded with the system key and must match the stored password together with the
        // account ID. A wrong PIN therefore yields null, which handle reports as client not found.
        if (request.isUserPINEnabled()) {
            if (StrUtil.isEmpty(request.getUserPIN())) {
                return null;
            }
            return userDataBean.getUserByAccountIDAndPassword(accountID,
                    RC4.encode(request.getUserPIN(), SystemProperties.getInstance().getSm7EncryptionKey()));
        }
        return userDataBean.getUserByAccountID(accountID);
    }
}
