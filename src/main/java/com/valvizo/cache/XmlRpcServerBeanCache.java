package com.valvizo.cache;

import com.valvizo.types.XmlRpcType;
import com.valvizo.xmlrpc.AgentToGTXServerBean;
import com.valvizo.xmlrpc.BaseGTXXmlRpcServerBean;

import java.util.EnumMap;
import java.util.Map;

/**
 * The one XML-RPC server bean of each channel, shared by the XML-RPC servlet and the in-process
 * agent client.
 */
public class XmlRpcServerBeanCache {

    /**
     * Filled only in the constructor and never changed, so each channel keeps one bean while this
     * cache lives.
     */
    private final Map<XmlRpcType, BaseGTXXmlRpcServerBean> serverBeans = new EnumMap<>(XmlRpcType.class);

    public XmlRpcServerBeanCache() {
        // AgentToGTX is the only channel with a bean. Every other channel answers null.
        serverBeans.put(XmlRpcType.AgentToGTX, new AgentToGTXServerBean());
    }

    /**
     * The server bean of the channel, or null when the channel has none.
     */
    public BaseGTXXmlRpcServerBean getServerBean(XmlRpcType xmlRpcType) {
        return serverBeans.get(xmlRpcType);
    }
}
