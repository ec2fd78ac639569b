/*
 * Parameters are copied once, in the request's order, into a map that setParameter changes without
 * touching the request; attributes, cookies and the session id are read straight from the request
 * on each call.
 */
package com.valvizo.dispatch.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The data of one web request: its parameters (a copy that actions may change), its attributes
 * (the request's own, so views see them), its cookies and its session id.
 */
public class WebRequestData {
    private final HttpServletRequest request;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    WebRequestData(HttpServletRequest request) {
        this.request = request;
        for (String name : Collections.list(request.getParameterNames())) {
            // getParameter gives the first value of a repeated parameter, so ?a=1&a=2 stores "1".
            parameters.put(name, request.getParameter(name));
        }
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public boolean hasParameter(String key) {
        // Also true for a key set to null through setParameter, where getParameter still answers
        // null.
        return parameters.containsKey(key);
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public List<Parameter> getParameterObjects() {
        List<Parameter> list = new ArrayList<>();
        // A fresh list on each call, in insertion order; changing it does not change the
        // parameters.
        parameters.forEach((key, value) -> list.add(new Parameter(key, value)));
        return list;
    }

    public Object getAttribute(String key) {
        return request.getAttribute(key);
    }

    public void setAttribute(String key, Object value) {
        request.setAttribute(key, value);
    }

    public List<Attribute> getAttributes() {
        List<Attribute> list = new ArrayList<>();
        for (String key : Collections.list(request.getAttributeNames())) {
            list.add(new Attribute(key, request.getAttribute(key)));
        }
        return list;
    }

    public boolean hasCookie(String name) {
        return getCookie(name) != null;
    }

    public Cookie getCookie(String name) {
        // getCookies answers null when the request sent no cookies, hence the check.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Exact, case-sensitive match; with two cookies of one name the first one wins.
                if (cookie.getName().equals(name)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    public String getSessionID() {
        // getSession() creates an HTTP session when there is none, so this call can start one.
        return request.getSession().getId();
    }
}
