package com.valvizo.xmlrpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.common.XmlRpcNotAuthorizedException;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/**
 * Serves one GTX XML-RPC server bean over HTTP under the handler name of its channel, e.g.
 * "AgentToGTX.getPrintJobs". Every public method of the bean that returns byte[] can be called:
 * its byte[] parameters take the call's arguments in order, and each String parameter receives the
 * caller's IP address. Each call records the caller's activity; a method the bean has not made
 * public is refused unless the caller's IP address is registered with the bean.
 */
public class GTXXmlRpcServlet extends XmlRpcServlet {

	private static final long serialVersionUID = 1L;

	private final transient BaseGTXXmlRpcServerBean serverBean;

	private final String handlerName;

	/**
	 * Keyed by method name alone, so only one byte[] method per name can be called. The map is
	 * filled once in the constructor and only read after that.
	 */
	private final transient Map<String, Method> methods = new HashMap<>();

	/**
	 * One handler serves every method. The method itself is picked from the request name in
	 * execute.
	 */
	private final transient XmlRpcHandler handler = this::execute;

	public GTXXmlRpcServlet(BaseGTXXmlRpcServerBean serverBean) {
		this.serverBean = serverBean;
		this.handlerName = serverBean.getXmlRpcType().name();
		// getMethods lists public methods only, inherited ones included.
		for (Method method : serverBean.getClass().getMethods()) {
			if (method.getReturnType() == byte[].class) {
				methods.put(method.getName(), method);
			}
		}
	}

	@Override
	protected XmlRpcServletServer newXmlRpcServer(ServletConfig config) throws XmlRpcException {
		return new XmlRpcServletServer() {
			@Override
			protected XmlRpcHttpRequestConfigImpl newConfig(HttpServletRequest request) {
				// Each request gets its own config, which carries the remote address through to
				// execute.
				return new CallerConfig(request.getRemoteAddr());
			}
		};
	}

	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() {
		return name -> {
			// A name must be "<handlerName>.<method>", e.g. "AgentToGTX.getPrintJobs". Anything
			// else, including the bare handler name, is refused before execute runs.
			if (!name.startsWith(handlerName + '.') || !methods.containsKey(name.substring(handlerName.length() + 1))) {
				throw new XmlRpcNoSuchHandlerException("No such handler: " + name);
			}
			return handler;
		};
	}

	private Object execute(XmlRpcRequest request) throws XmlRpcException {
		// The mapping above only returns the handler for names with this prefix, so the substring
		// always starts after the dot.
		String methodName = request.getMethodName().substring(handlerName.length() + 1);
		Method method = methods.get(methodName);
		String ip = ((CallerConfig) request.getConfig()).ip;

		// Authorization is checked before the arguments are bound, so an unregistered caller is
		// refused even when the call is malformed.
		if (!serverBean.isPublicMethod(methodName) && !serverBean.isRegistered(ip)) {
			throw new XmlRpcNotAuthorizedException(handlerName + " client at " + ip + " is not registered");
		}

		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		int next = 0;
		// Non-String parameters take the call's arguments from left to right. A method (String,
		// byte[], byte[]) takes two arguments and gets the IP in slot 0. A primitive parameter
		// never matches, because isInstance is false for primitive classes.
		for (int i = 0; i < types.length; i++) {
			if (types[i] == String.class) {
				args[i] = ip;
			} else if (next < request.getParameterCount() && types[i].isInstance(request.getParameter(next))) {
				args[i] = request.getParameter(next++);
			} else {
				throw new XmlRpcException("Wrong arguments for " + request.getMethodName());
			}
		}
		// Leftover arguments are refused, just as missing ones are.
		if (next != request.getParameterCount()) {
			throw new XmlRpcException("Wrong number of arguments for " + request.getMethodName());
		}

		try {
			return method.invoke(serverBean, args);
		}
		catch (InvocationTargetException e) {
			// The bean's own exception is reported by its class name and message.
			Throwable cause = e.getCause();
			throw new XmlRpcException(cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
		}
		catch (IllegalAccessException e) {
			throw new XmlRpcException(e.getMessage(), e);
		}
	}

	/** The request settings of one call, with the caller's IP address. */
	private static class CallerConfig extends XmlRpcHttpRequestConfigImpl {

		private final String ip;

		CallerConfig(String ip) {
			this.ip = ip;
		}
	}
}
