package com.valvizo.cache;

import com.valvizo.vendorlogo.BaseVendorInfo;

/**
 * The vendor whose names and logos the program shows. No vendor's branding ships with this build.
 */
public class VendorLogoInfo {

    /**
     * The vendor's names and logos; null, as no vendor's branding ships with this build.
     */
    public BaseVendorInfo getVendorInfo() {
        // CacheManager.getVendor() therefore returns null after initialize().
        return null;
    }
}
