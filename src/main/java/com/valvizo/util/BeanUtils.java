package com.valvizo.util;

/**
 * Utilities for working with classes and beans.
 */
public final class BeanUtils {

    /**
     * @return the class name without its package, e.g. "DataAccessException" or "Outer$Inner".
     */
    public static String getShortClassName(Class<?> clazz) {
        String name = clazz.getName();
        // lastIndexOf gives -1 for a class in no package, so the whole name is returned.
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
