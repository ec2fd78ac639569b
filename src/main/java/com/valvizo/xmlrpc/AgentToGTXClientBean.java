package com.valvizo.xmlrpc;

import com.valvizo.extended.DequeueJobsContext;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.XmlRpcType;
import com.valvizo.value.PrintJob;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * The print agent's XML-RPC client to the GTX server's {@link AgentToGTXServerBean}, served by
 * {@link GTXXmlRpcServlet} at http://&lt;GTX host&gt;:7777/netzcore/xmlrpc under the handler name
 * "AgentToGTX". Arguments and answers are packed and unpacked as the server bean does.
 */
public class AgentToGTXClientBean {

	/** The server's web port and the path the server bean is served under. */
	private static final int GTX_WEB_PORT = 7777;
	private static final String XMLRPC_PATH = "/netzcore/xmlrpc";

	/**
	 * Built on the first getInstance() call and then kept. A later change of the GTX host name
	 * setting does not affect the instance already built.
	 */
	private static AgentToGTXClientBean instance;

	private final XmlRpcClient client = new XmlRpcClient();

	/** A client of the server bean at the URL (getInstance() gives the one of the settings). */
	AgentToGTXClientBean(URL serverUrl) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(serverUrl);
		client.setConfig(config);
	}

	/**
	 * The client for the GTX host of the settings.
	 */
	public static synchronized AgentToGTXClientBean getInstance() {
		if (instance == null) {
			String host = SystemProperties.getInstance().getGTXHostname();
			try {
				instance = new AgentToGTXClientBean(new URL("http", host, GTX_WEB_PORT, XMLRPC_PATH));
			}
			catch (MalformedURLException e) {
				// A bad host name leaves the instance null, so the next call tries again.
				throw new IllegalStateException("Bad GTX host name: " + host, e);
			}
		}
		return instance;
	}

	/**
	 * Whether this agent's IP address is registered with the server.
	 */
	public boolean isAgentRegistered() throws IOException, XmlRpcException {
		// Any answer other than Boolean.TRUE, null included, counts as not registered.
		return Boolean.TRUE.equals(call("isAgentRegistered"));
	}

	@SuppressWarnings("unchecked")
	public List<PrintJob> getPrintJobs(int printServerKey) throws IOException, XmlRpcException {
		// Null when the server fails, because the server bean answers a packed null then.
		return (List<PrintJob>) call("getPrintJobs", printServerKey);
	}

	public void dequeueAndArchiveJobs(DequeueJobsContext dequeueJobsContext, int pointOfSaleAccountKey,
		int dequeuedAccountKey) throws IOException, XmlRpcException {
		call("dequeueAndArchiveJobs", dequeueJobsContext, pointOfSaleAccountKey, dequeuedAccountKey);
	}

	public void releaseLoadBalancePrintJob(int printJobKey) throws IOException, XmlRpcException {
		call("releaseLoadBalancePrintJob", printJobKey);
	}

	/**
	 * Calls a method of the server bean with the packed arguments and unpacks its answer.
	 */
	private Object call(String methodName, Object... args) throws IOException, XmlRpcException {
		// Each argument is packed on its own, so the server receives one byte array per parameter.
		// The server methods take one byte[] per argument.
		Object[] params = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			params[i] = BaseGTXXmlRpcServerBean.packObject(args[i]);
		}
		// The name carries the handler prefix, for example "AgentToGTX.getPrintJobs". The server
		// answers with the packed bytes.
		byte[] answer = (byte[]) client.execute(XmlRpcType.AgentToGTX.name() + '.' + methodName, params);
		return BaseGTXXmlRpcServerBean.unpackObject(answer);
	}
}
