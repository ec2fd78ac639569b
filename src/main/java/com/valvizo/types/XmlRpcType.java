package com.valvizo.types;

/**
 * The XML-RPC channel a server bean serves: print agents to GTX, or stations to GTX.
 */
public enum XmlRpcType {
    /**
     * No key; the constant alone tells a bean its channel.
     */
    AgentToGTX,
    StationToGTX
}
