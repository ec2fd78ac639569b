/*
 * Holds one process-wide registry of caches: a single eagerly built instance owns an Ehcache
 * manager, four named Ehcache regions read from it, and a set of in-process cache objects, all
 * exposed through static getters. initialize() must run before the getters are useful, since every
 * cache field starts as null; it builds the Ehcache manager from a classpath configuration, looks
 * up the regions, then creates each cache object. shutdown() stops only the Ehcache manager and
 * clears its reference so a later initialize() builds a fresh one.
 */
package com.valvizo.cache;

import com.valvizo.vendorlogo.BaseVendorInfo;

import net.sf.ehcache.Ehcache;

public class CacheManager {
    /**
     * Created when the class loads, so getInstance() and the static getters never see a null
     * holder, though the fields inside stay null until initialize() runs.
     */
    private static final CacheManager instance = new CacheManager();

    /**
     * Null before the first initialize() and again after a successful shutdown(); initialize()
     * creates a manager only when this is null.
     */
    private net.sf.ehcache.CacheManager ehCacheManager;
    /**
     * The four regions are looked up by name from the manager; a name absent from the
     * configuration leaves its field null.
     */
    private Ehcache repositoryCache;
    private Ehcache securityCache;
    private Ehcache systemMetricsCache;
    private Ehcache printerQueueSummaryCache;

    /**
     * In-process caches created by initialize(); each call replaces them with new instances,
     * dropping whatever the earlier ones held.
     */
    private SubSystemCache subSystemCache;
    private ClientSettingsCache clientSettingsCache;
    private ControlCenterBrandingCache controlCenterBrandingCache;
    private SystemPolicyCache systemPolicyCache;
    private PrintServerCache printServerCache;
    private PrintQueueCache printQueueCache;
    private IPNameDataCache ipNameDataCache;
    private ImageRendererCache imageRendererCache;
    private ImageCache imageCache;
    private PrintQueueStatusCache printQueueStatusCache;
    private NetLinkCache netLinkCache;
    private CartadisCache cartadisCache;
    private NetZcomCache netzcomCache;
    private CPadTouchscreenCache cpadCache;
    private LicenseDataCache licenseDataCache;
    private VendorLogoInfo vendorLogoInfo;
    private XmlRpcCache xmlRpcCache;
    private KeyCounterCache keyCounterCache;
    private CreditCardGatewayCache creditCardGatewayCache;
    private CreditCardDepositCache creditCardDepositCache;
    private MessageQueueCache messageQueueCache;
    private XmlRpcServerBeanCache xmlRpcServerBeanCache;
    private RegisteredWebClientCache registeredWebClientCache;
    private PrintQueueACLCache printQueueACLCache;
    private ValviZoClassNameCache valviZoClassNameCache;
    private SystemStatsCollector systemStatsCollector;
    private PrintJobDiscountCache printJobDiscountCache;
    private NameSelectionCache nameSelectionCache;
    private PrintJobListCache printJobListCache;

    public static final CacheManager getInstance() {
        return instance;
    }

    /**
     * Plain instance state, not reached through a static getter like the caches; starts empty and
     * holds whatever setAdminAccountID last stored.
     */
    private String adminAccountID = "";

    /**
     * A second call reuses the existing Ehcache manager and re-reads the four regions, but builds
     * every cache object anew.
     */
    public void initialize() {
        if (ehCacheManager == null) {
            // Loads the configuration from the classpath resource through this class's own loader.
            ehCacheManager = net.sf.ehcache.CacheManager.create(getClass().getClassLoader().getResourceAsStream("com/valvizo/server-cache.xml"));
        }

        // Skips the lookups when no manager exists, leaving the four region fields as they were.
        if (ehCacheManager != null) {
            this.repositoryCache = ehCacheManager.getEhcache("repositoryCache");
            this.securityCache = ehCacheManager.getEhcache("securityCache");
            this.systemMetricsCache = ehCacheManager.getCache("systemMetricsCache");
            this.printerQueueSummaryCache = ehCacheManager.getCache("printerQueueSummaryCache");
        }

        subSystemCache = new SubSystemCache();
        clientSettingsCache = new ClientSettingsCache();
        controlCenterBrandingCache = new ControlCenterBrandingCache();
        systemPolicyCache = new SystemPolicyCache();
        printServerCache = new PrintServerCache();
        // Receives the repository region, so it must be built after the lookups above; if that
        // region was not found it gets null.
        printQueueCache = new PrintQueueCache(repositoryCache);
        ipNameDataCache = new IPNameDataCache();
        imageRendererCache = new ImageRendererCache();
        imageCache = new ImageCache();
        printQueueStatusCache = new PrintQueueStatusCache();
        netLinkCache = new NetLinkCache();
        cartadisCache = new CartadisCache();
        netzcomCache = new NetZcomCache();
        cpadCache = new CPadTouchscreenCache();
        licenseDataCache = new LicenseDataCache();
        vendorLogoInfo = new VendorLogoInfo();
        xmlRpcCache = new XmlRpcCache();
        keyCounterCache = new KeyCounterCache();
        creditCardGatewayCache = new CreditCardGatewayCache();
        creditCardDepositCache = new CreditCardDepositCache();
        messageQueueCache = new MessageQueueCache();
        xmlRpcServerBeanCache = new XmlRpcServerBeanCache();
        registeredWebClientCache = new RegisteredWebClientCache();
        printQueueACLCache = new PrintQueueACLCache();
        valviZoClassNameCache = new ValviZoClassNameCache();
        systemStatsCollector = new SystemStatsCollector();
        printJobDiscountCache = new PrintJobDiscountCache();
        nameSelectionCache = new NameSelectionCache();
        printJobListCache = new PrintJobListCache();
    }

    /**
     * Static getters read the shared instance directly; each returns null until initialize() has
     * assigned its field.
     */
    public static Ehcache getRepositoryCache() {
        return instance.repositoryCache;
    }

    public static Ehcache getSecurityCache() {
        return instance.securityCache;
    }

    public static Ehcache getSystemMetricsCache() {
        return instance.systemMetricsCache;
    }

    public static Ehcache getPrinterQueueSummaryCache() {
        return instance.printerQueueSummaryCache;
    }

    public String getAdminAccountID() {
        return adminAccountID;
    }

    public void setAdminAccountID(String adminAccountID) {
        this.adminAccountID = adminAccountID;
    }

    public static SubSystemCache getSubSystemCache() {
        return instance.subSystemCache;
    }

    public static ClientSettingsCache getClientSettingsCache() {
        return instance.clientSettingsCache;
    }

    public static ControlCenterBrandingCache getControlCenterBrandingCache() {
        return instance.controlCenterBrandingCache;
    }

    public static SystemPolicyCache getSystemPolicyCache() {
        return instance.systemPolicyCache;
    }

    public static PrintServerCache getPrintServerCache() {
        return instance.printServerCache;
    }

    public static PrintQueueCache getPrintQueueCache() {
        return instance.printQueueCache;
    }

    public static IPNameDataCache getIPNameDataCache() {
        return instance.ipNameDataCache;
    }

    public static ImageRendererCache getImageRendererCache() {
        return instance.imageRendererCache;
    }

    public static ImageCache getImageCache() {
        return instance.imageCache;
    }

    public static PrintQueueStatusCache getPrintQueueStatusCache() {
        return instance.printQueueStatusCache;
    }

    public static NetLinkCache getNetLinkCache() {
        return instance.netLinkCache;
    }

    public static CartadisCache getCartadisCache() {
        return instance.cartadisCache;
    }

    public static NetZcomCache getNetZcomCache() {
        return instance.netzcomCache;
    }

    public static CPadTouchscreenCache getCPadTouchscreenCache() {
        return instance.cpadCache;
    }

    public static LicenseDataCache getLicenseDataCache() {
        return instance.licenseDataCache;
    }

    /**
     * Dereferences vendorLogoInfo, so calling this before initialize() throws a
     * NullPointerException instead of returning null.
     */
    public static BaseVendorInfo getVendor() {
        return instance.vendorLogoInfo.getVendorInfo();
    }

    public static VendorLogoInfo getVendorLogoCache() {
        return instance.vendorLogoInfo;
    }

    public static XmlRpcCache getXmlRpcCache() {
        return instance.xmlRpcCache;
    }

    public static KeyCounterCache getKeyCounterCache() {
        return instance.keyCounterCache;
    }

    public static CreditCardGatewayCache getCreditCardGatewayCache() {
        return instance.creditCardGatewayCache;
    }

    public static CreditCardDepositCache getCreditCardDepositCache() {
        return instance.creditCardDepositCache;
    }

    public static MessageQueueCache getMessageQueueCache() {
        return instance.messageQueueCache;
    }

    public static XmlRpcServerBeanCache getXmlRpcServerBeanCache() {
        return instance.xmlRpcServerBeanCache;
    }

    public static RegisteredWebClientCache getRegisteredWebClientCache() {
        return instance.registeredWebClientCache;
    }

    public static PrintQueueACLCache getPrintQueueACLCache() {
        return instance.printQueueACLCache;
    }

    public static ValviZoClassNameCache getValviZoClassNameCache() {
        return instance.valviZoClassNameCache;
    }

    public static SystemStatsCollector getSystemStatsCollector() {
        return instance.systemStatsCollector;
    }

    public static PrintJobDiscountCache getPrintJobDiscountCache() {
        return instance.printJobDiscountCache;
    }

    public static NameSelectionCache getNameSelectionCache() {
        return instance.nameSelectionCache;
    }

    public static PrintJobListCache getPrintJobListCache() {
        return instance.printJobListCache;
    }

    /**
     * Only the Ehcache manager is stopped; the region fields and cache objects keep their
     * references.
     */
    public void shutdown() {
        if (ehCacheManager != null) {
            try {
                ehCacheManager.shutdown();
                // Cleared only after shutdown succeeds, so the next initialize() creates a new
                // manager from the configuration.
                ehCacheManager = null;
            } catch (Exception ex) {
                // A failed shutdown is reported to standard error and the field stays set, so a
                // later initialize() reuses that manager.
                System.err.println("Error shutting down EhCache manager: " + ex.getMessage());
            }
        }
    }

    /**
     * Static shortcut for callers that hold no reference to the instance.
     */
    public static void shutdownInstance() {
        instance.shutdown();
    }
}
