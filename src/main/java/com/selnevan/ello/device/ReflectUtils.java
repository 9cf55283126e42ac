/*
 * Looks up classes and methods by reflection, turning checked failures into the unchecked
 * ReflectException and returning methods already made accessible.
 */
package com.selnevan.ello.device;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class ReflectUtils {
    public static Class<?> findClass(String clazzName)
    {
        try
        {
            return Class.forName(clazzName);
        } catch (ClassNotFoundException e)
        {
            throw new ReflectException("Can't find class " + clazzName + " by name", e);
        }
    }

    /**
     * Finds only methods declared on clazz itself, not inherited ones. Bad arguments throw
     * IllegalArgumentException before lookup; an empty varargs array passes, so no-argument
     * methods work.
     */
    public static Method findDeclaredMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        if (clazz == null || TextUtils.isEmpty(methodName) || parameterTypes == null) {
            throw new IllegalArgumentException();
        }

        try {
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            throw new ReflectException("Can't get Declared Method", e);
        }
    }

    /**
     * A call with exactly one Class argument binds here, since Java prefers the non-varargs
     * overload.
     */
    public static Method findDeclaredMethod(Class<?> clazz, String methodName, Class<?> parameterType) {
        if (clazz == null || TextUtils.isEmpty(methodName) || parameterType == null) {
            throw new IllegalArgumentException();
        }

        try {
            Method method = clazz.getDeclaredMethod(methodName, parameterType);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            throw new ReflectException("Can't get Declared Method", e);
        }
    }

}
