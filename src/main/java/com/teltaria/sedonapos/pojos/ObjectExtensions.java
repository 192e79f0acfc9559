/*
 * Returns the first argument, or the fallback when it is null.
 */
package com.teltaria.sedonapos.pojos;

public class ObjectExtensions {

    public static <T> T isNull(T object, T defaultObject) {
        return object != null ? object : defaultObject;
    }
}
