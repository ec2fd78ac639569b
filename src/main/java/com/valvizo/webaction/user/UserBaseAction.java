package com.valvizo.webaction.user;

import com.valvizo.cache.CacheManager;
import com.valvizo.cache.ClientSettingsCache;
import com.valvizo.dispatch.action.WebAction;
import com.valvizo.util.StrUtil;
import com.valvizo.value.ClientSettings;

/**
 * Base of the user pages' actions: the settings of the web client location that the request
 * comes from.
 */
public abstract class UserBaseAction extends WebAction {

    /**
     * Cached for the life of this action. A load that yields null leaves it null, so the next call
     * loads again.
     */
    private ClientSettings clientSettings;

    /** The location's settings, loaded on first use. */
    public ClientSettings getClientSettings() {
        if (clientSettings == null) {
            clientSettings = loadClientSettings();
        }
        return clientSettings;
    }

    /**
     * The settings of the location named by the ClientLocationID parameter (else cookie), else of
     * the location at the request's IP address, else the default settings.
     */
    protected ClientSettings loadClientSettings() {
        ClientSettingsCache cache = CacheManager.getClientSettingsCache();
        ClientSettings settings = null;
        // The request parameter wins over the cookie. The cookie is read only when the parameter
        // is empty or absent.
        String locationId = getWebRequestData().getParameter("ClientLocationID");
        if (StrUtil.isEmpty(locationId) && getWebRequestData().hasCookie("ClientLocationID")) {
            locationId = getWebRequestData().getCookie("ClientLocationID").getValue();
        }
        if (!StrUtil.isEmpty(locationId)) {
            settings = cache.getClientSettingsForLocationId(locationId);
        }
        // An empty or unknown location ID falls through to the lookup by the request's remote
        // address.
        if (settings == null) {
            settings = cache.getClientSettingsForIP(getWebContext().getHttpRequest().getRemoteAddr());
        }
        return settings != null ? settings : cache.getDefaultClientSettings();
    }
}
