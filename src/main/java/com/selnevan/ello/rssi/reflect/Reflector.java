/*
 * Static reflection helpers that find a class by name, read an int field and fetch a declared
 * method, making members accessible and wrapping lookup failures in the unchecked
 * ReflectException.
 */
package com.selnevan.ello.rssi.reflect;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflector {

	public static Class<?> findClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new ReflectException("Can't find class " + className + " by name", e);
		}
	}

	public static int getIntField(Class<?> clazz, String name) {
		// Passes a null instance, so only static fields can be read; an instance field fails
		// inside and surfaces as ReflectException.
		return getIntField(clazz, null, name);
	}

	public static int getIntField(Class<?> clazz, Object object, String name) {
		try {
			// getDeclaredField sees only fields declared on clazz itself, not inherited ones.
			Field field = clazz.getDeclaredField(name);
			field.setAccessible(true);
			Class<?> fieldClazz = field.getType();
			if (!"java.lang.int".equals(fieldClazz.getName()) && !"int".equals(fieldClazz.getName())) {
				// A boxed Integer field is rejected too; this exception is caught below and
				// becomes the cause of the outer one.
				throw new ReflectException(name + "is a type "
						+ fieldClazz.getName() + " not an int type field of "
						+ clazz.getCanonicalName());
			}
			return field.getInt(object);

		} catch (Exception ex) {
			throw new ReflectException("Can't get integer field value", ex);
		}
	}

	public static Method findMethod(Class<?> clazz, String methodName,
			Class<?>... args) {
		// An empty args array is accepted and selects a no-parameter method; only a null array is
		// rejected.
		if ((clazz == null) || (TextUtils.isEmpty(methodName))
				|| (args == null))
			throw new IllegalArgumentException();
		try {
			Method method = clazz.getDeclaredMethod(methodName, args);
			method.setAccessible(true);
			return method;
		} catch (Exception ex) {
			throw new ReflectException("Can't get Declared Method", ex);
		}
	}
}
