/*
 * Provides vendor branding for the product: text placeholders such as ${Agent} are swapped for
 * product names, and each logo request is routed by VendorLogoType to one of eight image getters.
 * The name getters return default names that a subclass may override. Vendor name, product name,
 * image loading and every logo getter must be supplied by the subclass.
 */
package com.valvizo.vendorlogo;

import com.valvizo.exception.AppException;
import com.valvizo.types.VendorLogoType;
import com.valvizo.util.StrUtil;

import java.awt.image.BufferedImage;

public abstract class BaseVendorInfo {
    public static final String CONTROL_CENTER = "${Control Center}";
    public static final String PAYSTATION = "${ReleaseStation}";
    public static final String AGENT = "${Agent}";
    public static final String GTX = "${GTX}";
    public static final String WEB_CLIENT = "${Web Client}";
    
    /**
     * These patterns are built once at class load from the placeholder constants by
     * StrUtil.makeRegExSafe, and getBrandedString passes them to replaceAll as the patterns to
     * match.
     */
    private static final String regExSafeControlCenter = StrUtil.makeRegExSafe(CONTROL_CENTER);
    private static final String regExSafePaySation = StrUtil.makeRegExSafe(PAYSTATION);
    private static final String regExSafeAgent = StrUtil.makeRegExSafe(AGENT);
    private static final String regExSafeGTX = StrUtil.makeRegExSafe(GTX);
    private static final String regExSafeWebClient = StrUtil.makeRegExSafe(WEB_CLIENT);

    /**
     * Replaces the five placeholders in a fixed order, each with the name from its overridable
     * getter. With the default names, "Open ${Control Center} or ${Web Client}" becomes "Open
     * Control Center or Web Client". The names are used as replaceAll replacement strings, so a
     * '$' or backslash in an overriding name is read as a group reference or escape. A name that
     * contains a later placeholder is itself replaced by a later step. A null input throws
     * NullPointerException.
     */
    public String getBrandedString(String unbrandedString) {
        return unbrandedString.replaceAll(regExSafeControlCenter, getControlCenterName())
                              .replaceAll(regExSafePaySation, getPayStationName())
                              .replaceAll(regExSafeAgent, getPrintServerAgentName())
                              .replaceAll(regExSafeGTX, getGTXName())
                              .replaceAll(regExSafeWebClient, getWebClientName());
    }
    
    public abstract String getVendorName();
    public abstract String getProductName();

    public String getGTXName() {
        return "GTX";
    }

    public String getControlCenterName() {
        return "Control Center";
    }

    public String getPayStationName() {
        return "PayStation";
    }

    public String getWebClientName() {
        return "Web Client";
    }

    public String getPrintServerAgentName() {
        return "Agent";
    }

    protected abstract void loadImages() throws Exception;

    /**
     * Maps each of the eight listed logo types to its getter. Any other value raises AppException,
     * and a null type throws NullPointerException at the first equals call.
     */
    public BufferedImage getLogo(VendorLogoType requestedLogoType) throws AppException {
        if (requestedLogoType.equals(VendorLogoType.SmallForLightBackground)) {
            return getSmallLogoLightBackground();
        } else if (requestedLogoType.equals(VendorLogoType.LargeForLightBackground)) {
            return getLargeLogoLightBackground();
        } else if (requestedLogoType.equals(VendorLogoType.SmallForDarkBackground)) {
            return getSmallLogoDarkBackground();
        } else if (requestedLogoType.equals(VendorLogoType.LargeForDarkBackground)) {
            return getLargeLogoDarkBackground();
        } else if (requestedLogoType.equals(VendorLogoType.SmallForLightBackgroundPayStation)) {
            return getSmallLogoLightBackgroundPayStation();
        } else if (requestedLogoType.equals(VendorLogoType.LargeForLightBackgroundPayStation)) {
            return getLargeLogoLightBackgroundPayStation();
        } else if (requestedLogoType.equals(VendorLogoType.SmallForDarkBackgroundPayStation)) {
            return getSmallLogoDarkBackgroundPayStation();
        } else if (requestedLogoType.equals(VendorLogoType.LargeForDarkBackgroundPayStation)) {
            return getLargeLogoDarkBackgroundPayStation();
        } else {
            throw new AppException("Invalid Logo Type requested.");
        }
    }

    protected abstract BufferedImage getSmallLogoLightBackground();

    protected abstract BufferedImage getLargeLogoLightBackground();

    protected abstract BufferedImage getSmallLogoDarkBackground();

    protected abstract BufferedImage getLargeLogoDarkBackground();

    protected abstract BufferedImage getSmallLogoLightBackgroundPayStation();

    protected abstract BufferedImage getLargeLogoLightBackgroundPayStation();

    protected abstract BufferedImage getSmallLogoDarkBackgroundPayStation();

    protected abstract BufferedImage getLargeLogoDarkBackgroundPayStation();
}
