/*
 * Serves the add-value page for a user. authorize either accepts an existing login or signs in a
 * web client user from an encoded user key tied to a client location. execute loads the pay
 * point's purses and the card options of the active payment gateway for the view. It also re-reads
 * the logged-in token into the token field, which the view can read along with the purse map
 * through the getters. When no gateway is active, the request goes to the print job selection
 * action instead.
 */
package com.valvizo.webaction.user;

import com.valvizo.authentication.AuthenticationManager;
import com.valvizo.cache.CacheManager;
import com.valvizo.creditcard.CreditCardManager;
import com.valvizo.creditcard.gateway.ICreditCardPaymentGateway;
import com.valvizo.databean.ClientSettingsDataBean;
import com.valvizo.databean.PayPointPurseDataBean;
import com.valvizo.dispatch.Dispatchable;
import com.valvizo.dispatch.WebDispatchSession;
import com.valvizo.dispatch.action.Action;
import com.valvizo.dispatch.view.WebView;
import com.valvizo.extended.ValviZoUserToken;
import com.valvizo.extended.LoginRequestToken;
import com.valvizo.paypoint.PayPointManager;
import com.valvizo.security.crypto.RC4;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.CreditCardMask;
import com.valvizo.util.StrUtil;
import com.valvizo.value.ClientSettings;
import com.valvizo.value.PayPointPurse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;

public class UserAddValueAction extends UserBaseAction {
    
    /**
     * Set only by execute, from the web context, so it is null until execute runs; authorize works
     * on its own local variable of the same name.
     */
    private ValviZoUserToken token;
    
    @Override
    public boolean authorize() {
        
        // Current token, if the user is already logged in
        ValviZoUserToken token = getWebContext().getLoggedInUserToken();
        
        // With a client location ID, descramble the user name and try to log in.
        if (getWebRequestData().hasParameter("ClientLocationID")) {
            
            String clientLocID = getWebRequestData().getParameter("ClientLocationID");

            // A non-empty location ID is written back to the request as both parameter and
            // attribute. It is also sent as a cookie with no max age set, so the browser drops it
            // when it closes.
            if (!StrUtil.isEmpty(clientLocID)) {
                // Keep the client location ID in the request.
                getWebRequestData().setParameter("ClientLocationID", clientLocID);
                getWebRequestData().setAttribute("ClientLocationID", clientLocID);

                // Add parameter to cookie
                getWebContext().addCookie(new Cookie("ClientLocationID", clientLocID));
            }

            if (token == null && !StrUtil.isEmpty(clientLocID)) {
                // Check authentication
                if (getWebRequestData().hasParameter("UserKey")) {
                    String userKey = getWebRequestData().getParameter("UserKey");    
                    
                    if (!StrUtil.isEmpty(userKey)) {
                        // The user name is recovered by RC4-decoding the user key with a key made
                        // of the location ID followed by the configured web client secret, so the
                        // same user key decodes differently under another location ID.
                        String userName = RC4.decode(userKey, clientLocID + SystemProperties.getInstance().getWebClientUserKeySecret());
                        if (!StrUtil.isEmpty(userKey)) {
                            try {
                                ClientSettings clientSettings = null;
                                // The location ID must map to client settings, whose key becomes
                                // the point-of-sale account of the login request. With no match,
                                // no login is tried and the method returns false.
                                clientSettings = new ClientSettingsDataBean().getClientSettingsByLocationId(clientLocID);
                                if (clientSettings != null) {
                                    LoginRequestToken loginRequest = new LoginRequestToken();
                                    loginRequest.setUsername(userName);
                                    loginRequest.setWebClientLogin(true);
                                    loginRequest.setPointOfSaleAccountKey(clientSettings.getKey());
                                    
                                    try {
                                        // Authentication runs while holding the HTTP session's
                                        // monitor, so two requests in the same session never
                                        // authorize at the same time. A failed login is caught and
                                        // leaves token null.
                                        synchronized (getWebContext().getHttpSession()) {
                                            token = new AuthenticationManager().authorizeUser(loginRequest);
                                        }
                                
                                    } catch (Exception exLogin) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("Unable to authenticate user: " + loginRequest.getUsername());
                                            getActionMessage().addToNegativeContent("Unable to authenticate user: " + loginRequest.getUsername());
                                        }
                                    }
                                }

                                // Only a valid token is handed to the session's onUserAuthorized,
                                // together with the current request.
                                if (token != null && token.isValidToken()) {
                                    WebDispatchSession webDispatchSession = getWebContext().getSession();
                                    webDispatchSession.onUserAuthorized(token, getWebRequestData());
                                    
                                    if (getWebRequestData().hasCookie("client")) {
                                        String clientKeyStr = getWebRequestData().getCookie("client").getValue();
                                        // A "client" cookie holding a UUID links that registered
                                        // web client to the user's account ID and card number in
                                        // the cache. A value that UUID.fromString rejects is
                                        // skipped without error.
                                        try {
                                            UUID clientKey = UUID.fromString(clientKeyStr);
                                            CacheManager.getRegisteredWebClientCache().setAccountIdForClientKey(clientKey, token.getValviZoUser().getAccountID());
                                            CacheManager.getRegisteredWebClientCache().setCardNumberForClientKey(clientKey, token.getValviZoUser().getCardNo());
                                        } catch (IllegalArgumentException ex) {
                                            
                                        }
                                    }
                                    
                                    // If the user wants to have their account ID book marked in a cookie then do so
                                    if (getWebRequestData().hasParameter("accountId")) {
                                        Cookie rememberAccountCookie = new Cookie("accountId", userName);
                                        rememberAccountCookie.setPath("/");
                                        // The max age is 60*60*24*30 = 2,592,000 seconds, so the
                                        // remembered user name lasts 30 days, on every path of the
                                        // site.
                                        rememberAccountCookie.setMaxAge(60 * 60 * 24 * 30);
                                        getWebContext().addCookie(rememberAccountCookie);
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }

        // True whenever a token object exists, whether from an earlier login or from the attempt
        // above.
        return (token != null);
    }
    
    
    // Map of PayPointPurse instances mapped by their purse_KEY
    private Map<Integer, PayPointPurse> purseKeyToPayPointPurseMap = new HashMap<Integer, PayPointPurse>();

    /**
     * Starts as an empty map and is replaced by execute. If loading throws, the map held before,
     * empty by default, stays in place.
     */
    public Map<Integer, PayPointPurse> getPurseKeyToPayPointPurseMap() {
        return purseKeyToPayPointPurseMap;
    }

    public ValviZoUserToken getToken() {
        return token;
    }
    
    @Override
    public boolean validate() {
        // No input to validate
        return true;
    }

    @Override
    public Dispatchable execute() {
        try {
            token = getWebContext().getLoggedInUserToken();        
            
            // Updates the token's available purses for this client's pay point and point-of-sale
            // key, then loads that pay point's purses keyed by purse key. A failure in either step
            // is only reported as a negative message, and the page is still built.
            new PayPointManager().setAvailablePursesByPayPoint(token, getClientSettings().getPayPointKey(), getClientSettings().getKey());
            
            purseKeyToPayPointPurseMap = (new PayPointPurseDataBean()).getPayPointPursesAsMap(getClientSettings().getPayPointKey());
            
        } catch (Exception ex) {
            getActionMessage().addToNegativeContent("Error loading PayPoint purses: " + ex.getMessage(), ex);
        }
    
        // Card details are collected on this site unless the active gateway reports remote
        // collection.
        boolean localCreditCardInfoCollection = true;
        
        ICreditCardPaymentGateway paymentGateway = new CreditCardManager().getActiveCreditCardGatewaySilently();
        if (paymentGateway != null) {
            if (paymentGateway != null && paymentGateway.isRemoteInfoCollection()) {
                localCreditCardInfoCollection = false;
            }
            
            // Each accepts flag comes from testing the gateway's accepted-cards mask for one card
            // brand; the view receives these flags.
            getWebRequestData().setAttribute("acceptsAmericanExpress", CreditCardMask.containsAmericanExpress(paymentGateway.cardsAccepted()));
            getWebRequestData().setAttribute("acceptsVisa", CreditCardMask.containsVisa(paymentGateway.cardsAccepted()));
            getWebRequestData().setAttribute("acceptsMasterCard", CreditCardMask.containsMasterCard(paymentGateway.cardsAccepted()));
            getWebRequestData().setAttribute("acceptsDiscover", CreditCardMask.containsDiscover(paymentGateway.cardsAccepted()));
            getWebRequestData().setAttribute("localCreditCardInfoCollection", localCreditCardInfoCollection);
            return WebView.userAddValueView;
        } else {
            // Without an active gateway, the user gets a message and is sent to print job
            // selection instead of the add-value view.
            getActionMessage().addToNegativeContent("Payment Gateway not set up.");
            return Action.getDispatchable(UserPrintJobSelectionAction.class);
        }
        
    }
}
