package com.ralnevan.global.android.models;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSONObject from the {@link JsonKey} fields and zero-argument getters of an object and
 * of its superclasses. A member of a subclass wins over a member of a superclass with the same key
 * or the same getter name. Dotted keys nest ("evpl.error" goes to {"evpl":{"error":...}}), null
 * values are left out, and a value whose class carries {@link ExposeAsObject} is built the same way.
 */
public final class JSONBuilder {

	public static class JSONConversionException extends Exception {
		private static final long serialVersionUID = 1L;

		public JSONConversionException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public JSONBuilder() {
	}

	public final JSONObject toJSONObject(Object object) throws JSONConversionException {
		return this.toJSONObject(object, new HashSet<Object>());
	}

	private JSONObject toJSONObject(Object object, Set<Object> converting) throws JSONConversionException {
		if (object == null)
			throw new JSONConversionException("Cannot convert null", null);
		if (!converting.add(new Identity(object)))
			throw new JSONConversionException("Cycle at " + object.getClass().getName(), null);

		JSONObject json = new JSONObject();
		Set<String> keys = new HashSet<String>();
		Set<String> getters = new HashSet<String>();

		try {
			for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					JsonKey key = field.getAnnotation(JsonKey.class);
					if (key == null || Modifier.isStatic(field.getModifiers()) || !keys.add(key.name()))
						continue;
					field.setAccessible(true);
					this.put(json, key.name(), field.get(object), converting);
				}

				for (Method method : type.getDeclaredMethods()) {
					if (method.getParameterTypes().length != 0 || method.isBridge() || method.isSynthetic()
							|| Modifier.isStatic(method.getModifiers()) || method.getReturnType() == void.class)
						continue;
					// An override in a subclass hides the superclass getter, annotated or not.
					if (!getters.add(method.getName()))
						continue;
					JsonKey key = method.getAnnotation(JsonKey.class);
					if (key == null || !keys.add(key.name()))
						continue;
					method.setAccessible(true);
					this.put(json, key.name(), method.invoke(object), converting);
				}
			}
		} catch (IllegalAccessException e) {
			throw new JSONConversionException("Cannot read a member of " + object.getClass().getName(), e);
		} catch (InvocationTargetException e) {
			throw new JSONConversionException("A getter of " + object.getClass().getName() + " failed", e.getCause());
		} catch (JSONException e) {
			throw new JSONConversionException("Cannot build the JSON of " + object.getClass().getName(), e);
		} catch (RuntimeException e) {
			throw new JSONConversionException("Cannot convert " + object.getClass().getName(), e);
		} finally {
			converting.remove(new Identity(object));
		}

		return json;
	}

	private void put(JSONObject json, String name, Object value, Set<Object> converting)
			throws JSONException, JSONConversionException {
		if (value == null)
			return;

		if (value.getClass().isAnnotationPresent(ExposeAsObject.class))
			value = this.toJSONObject(value, converting);
		else if (value instanceof Enum)
			value = ((Enum<?>) value).name();

		String[] path = name.split("\\.");
		JSONObject target = json;
		for (int i = 0; i < path.length - 1; i++) {
			Object child = target.opt(path[i]);
			if (child == null) {
				child = new JSONObject();
				target.put(path[i], child);
			} else if (!(child instanceof JSONObject)) {
				throw new JSONException("Key \"" + path[i] + "\" of \"" + name + "\" already holds a value");
			}
			target = (JSONObject) child;
		}
		target.put(path[path.length - 1], value);
	}

	/** Compares by reference, so that cycle detection ignores equals(). */
	private static final class Identity {
		private final Object object;

		Identity(Object object) {
			this.object = object;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Identity && ((Identity) other).object == this.object;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(this.object);
		}
	}
}
