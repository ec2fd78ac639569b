package com.valvizo.xmlrpc;

import java.io.Serializable;

/**
 * Stand-in for null in the packed values that travel over XML-RPC, which cannot carry null:
 * packing null gives this object, and unpacking it gives null back.
 */
public class XmlRpcNullObject implements Serializable {

	/**
	 * Fixed so that values packed by one build of this class still unpack after it is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
