package com.valvizo.system;

/**
 * This server's place in a cluster, from the gtx.cluster.role setting: every server is the
 * master except one set to "slave".
 */
public final class ClusteringDescriptor {

    private static final ClusteringDescriptor instance = new ClusteringDescriptor();

    /**
     * Read once when the class loads. The value is trimmed but case matters, so only exactly
     * "slave" makes a slave; a missing setting makes class loading fail.
     */
    private final boolean master = !"slave".equals(SystemProperties.getInstance().getGTXClusterRole());

    private ClusteringDescriptor() {
    }

    public static ClusteringDescriptor getInstance() {
        return instance;
    }

    public boolean isMaster() {
        return master;
    }
}
