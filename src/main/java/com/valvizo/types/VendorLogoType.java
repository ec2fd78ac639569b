package com.valvizo.types;

/**
 * The size and background that a vendor logo is requested for.
 */
public enum VendorLogoType {
    /**
     * Four size and background pairs, each also in a pay station form.
     */
    SmallForLightBackground,
    LargeForLightBackground,
    SmallForDarkBackground,
    LargeForDarkBackground,
    SmallForLightBackgroundPayStation,
    LargeForLightBackgroundPayStation,
    SmallForDarkBackgroundPayStation,
    LargeForDarkBackgroundPayStation
}
