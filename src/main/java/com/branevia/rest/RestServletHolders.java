package com.branevia.rest;

import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Builds the Jersey 1.19 servlets that serve the REST resources in the embedded Jetty, one per
 * mount: {@link #agentService()} at /gtx/agent/* (the agents post to
 * https://&lt;GTX host&gt;:7770/gtx/agent/service/...), {@link #cloudPrinting()} at
 * /netzcore/cloudprinting/* (getprinterlist) and {@link #netZcom()} at /netZcom/rest/* (the cloud
 * connectors call .../netZcom/rest/v4/gtx/...).
 */
public final class RestServletHolders {

    /**
     * Only static factories; no instances.
     */
    private RestServletHolders() {
    }

    /** AgentGTXService (@Path /service); mount at "/agent/*" in the "/gtx" context. */
    public static ServletHolder agentService() {
        return holder("gtx-agent", "com.branevia.agent.AgentGTXService");
    }

    /** GetPrinterList (@Path /getprinterlist); mount at "/cloudprinting/*" in the "/netzcore" context. */
    public static ServletHolder cloudPrinting() {
        return holder("cloudprinting", "com.branevia.cloudprinting.GetPrinterList");
    }

    /** RestNetZcomService (@Path /v4); mount at "/rest/*" in the "/netZcom" context. */
    public static ServletHolder netZcom() {
        return holder("netzcom-rest", "com.branevia.rest.RestNetZcomService");
    }

    /**
     * A Jersey servlet serving the resource class of the name only (no package scan; named, not
     * linked, so each resource joins the build on its own); WADL is off, as it needs JAXB, which
     * Java 17 lacks.
     */
    private static ServletHolder holder(String name, String resourceClassName) {
        ServletHolder holder = new ServletHolder(name, ServletContainer.class);
        // The classnames parameter below is read only through this resource config class.
        holder.setInitParameter("com.sun.jersey.config.property.resourceConfigClass",
                "com.sun.jersey.api.core.ClassNamesResourceConfig");
        holder.setInitParameter("com.sun.jersey.config.property.classnames", resourceClassName);
        // WADL generation needs JAXB, which Java 17 lacks.
        holder.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
        // Init order 1 makes Jetty create the Jersey servlet when the context starts, not on the
        // first request, so a resource class that fails to load shows up at startup.
        holder.setInitOrder(1);
        return holder;
    }
}
