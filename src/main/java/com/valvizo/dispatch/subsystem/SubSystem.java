package com.valvizo.dispatch.subsystem;

import com.valvizo.dispatch.view.View;
import com.valvizo.dispatch.view.WebView;

/**
 * A part of the web application whose actions share an entry view: where a request is rerouted
 * to when it is new, unauthorized or has nothing better to show.
 */
public enum SubSystem {
    /** The end users' pages (login, add value, credit card deposits). */
    User("User", WebView.userLoginView);

    /**
     * The given label, which for User matches the constant's name().
     */
    private final String name;
    /**
     * For User, the same login page that WebDispatchSession uses as its fallback.
     */
    private final View entryView;

    SubSystem(String name, View entryView) {
        this.name = name;
        this.entryView = entryView;
    }

    public String getName() {
        return name;
    }

    public View getEntryView() {
        return entryView;
    }
}
