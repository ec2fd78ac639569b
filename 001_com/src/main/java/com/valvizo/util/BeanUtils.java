package com.valvizo.util;

/**
 * Helpers for working with classes and beans.
 */
public final class BeanUtils {

    private BeanUtils() {
    }

    /**
     * @return the class name without its package, e.g. "DataAccessException" or "Outer$Inner".
     */
    public static String getShortClassName(Class<?> clazz) {
        String name = clazz.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
