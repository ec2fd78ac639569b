package com.valvizo.xmlrpc;

import com.valvizo.exception.DataAccessException;
import com.valvizo.types.XmlRpcType;
import com.valvizo.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the GTX XML-RPC server beans. A bean's byte[] arguments and answers are Java-serialized
 * values (null travels as {@link XmlRpcNullObject}); the clients pack and unpack them with the same
 * methods. The IP addresses registered with a channel ({@link XmlRpcType}) are shared by all beans
 * of that channel. Methods named by addPublicMethod may be called by any address; the bean's other
 * methods only by a registered one (see {@link GTXXmlRpcServlet}).
 */
public class BaseGTXXmlRpcServerBean {

	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(BaseGTXXmlRpcServerBean.class);

	/** Registered IP address to client name, per channel. */
	private static final Map<XmlRpcType, Map<String, String>> registeredNames = new ConcurrentHashMap<>();

	private XmlRpcType xmlRpcType;

	/**
	 * Unlike the registered addresses, public method names are kept per bean.
	 */
	private final Set<String> publicMethods = ConcurrentHashMap.newKeySet();

	public XmlRpcType getXmlRpcType() {
		return xmlRpcType;
	}

	public void setXmlRpcType(XmlRpcType xmlRpcType) {
		this.xmlRpcType = xmlRpcType;
	}

	/**
	 * Lets any caller, registered or not, call the named method.
	 */
	protected void addPublicMethod(String methodName) {
		publicMethods.add(methodName);
	}

	public boolean isPublicMethod(String methodName) {
		return publicMethods.contains(methodName);
	}

	/**
	 * Registers the IP address of a client with this bean's channel under the client's name.
	 *
	 * @return true when registered, false for an empty address or name.
	 */
	public boolean registerIP(String ip, String name) {
		if (StrUtil.isEmpty(ip) || StrUtil.isEmpty(name)) {
			log.warn("Refused " + xmlRpcType + " registration of '" + name + "' from IP '" + ip + "'");
			return false;
		}
		// A first registration creates the channel's map. A repeated registration of an address
		// replaces its name and logs only when the name changes. xmlRpcType must be set first,
		// since a ConcurrentHashMap rejects a null key.
		String previous = registeredNames.computeIfAbsent(xmlRpcType, t -> new ConcurrentHashMap<>()).put(ip, name);
		if (!name.equals(previous)) {
			log.info("Registered " + xmlRpcType + " client " + name + " at IP " + ip);
		}
		return true;
	}

	/**
	 * Called when the IP address has just called this bean's channel; nothing reads the time of a
	 * call, so it is not kept.
	 */
	public void registerActivity(String ip) {
	}

	public boolean isRegistered(String ip) {
		Map<String, String> names = registeredNames.get(xmlRpcType);
		// The null check must stay before containsKey, which throws NullPointerException on a null
		// key in a ConcurrentHashMap.
		return ip != null && names != null && names.containsKey(ip);
	}

	/**
	 * Serializes a value for XML-RPC; null is packed as an {@link XmlRpcNullObject}.
	 */
	protected static byte[] packObject(Object value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value == null ? new XmlRpcNullObject() : value);
		}
		return bytes.toByteArray();
	}

	/**
	 * Restores a value packed by {@link #packObject(Object)}; an {@link XmlRpcNullObject} gives null.
	 */
	protected static Object unpackObject(byte[] packed) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(packed))) {
			Object value = in.readObject();
			return value instanceof XmlRpcNullObject ? null : value;
		}
		catch (ClassNotFoundException e) {
			// Turning this into an IOException lets callers handle one exception type; only the
			// message is kept, not the cause.
			throw new InvalidClassException(e.getMessage());
		}
	}

	protected static int unpackInt(byte[] packed) throws IOException {
		// A packed null unboxes into a NullPointerException, and any value other than an Integer
		// throws ClassCastException.
		return (Integer) unpackObject(packed);
	}

	/**
	 * The answer of a method that returns nothing.
	 */
	protected static byte[] nullVoid() throws IOException {
		return packObject(null);
	}

	/**
	 * Logs a failure of a bean method and passes IOExceptions on to the caller; any other failure
	 * leaves the method's own answer in place.
	 */
	protected static void logExceptionsIO(Throwable thrown) throws IOException {
		log.error("XML-RPC server bean call failed: " + thrown, thrown);
		// Any other Throwable returns here after logging, so the caller goes on to its own answer.
		if (thrown instanceof IOException) {
			throw (IOException) thrown;
		}
	}

	/**
	 * As {@link #logExceptionsIO(Throwable)}, passing DataAccessExceptions on as well.
	 */
	protected static void logExceptionsIOData(Throwable thrown) throws IOException, DataAccessException {
		// The failure is logged once here, and an IOException is thrown before the
		// DataAccessException test is reached.
		logExceptionsIO(thrown);
		if (thrown instanceof DataAccessException) {
			throw (DataAccessException) thrown;
		}
	}
}
