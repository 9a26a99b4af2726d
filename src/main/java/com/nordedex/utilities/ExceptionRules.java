/*
 * Builds an exception of a caller-chosen type by reflection. It prefers a public (String,
 * Throwable) constructor and falls back to (String), attaching the cause afterwards. isSupported
 * checks the same two constructors that create looks for, so a type it accepts never reaches the
 * final throw for lacking a constructor.
 */
package com.nordedex.utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Makes an exception of a type given at run time, for methods that throw the caller's choice of exception.
 * Supported are types with a public (String, Throwable) or (String) constructor.
 */
public class ExceptionRules {

    public static boolean isSupported(Class<? extends Throwable> type) {
        return findConstructor(type, String.class, Throwable.class) != null || findConstructor(type, String.class) != null;
    }

    /**
     * @throws IllegalArgumentException when the type is not supported
     */
    public static <T extends Throwable> T create(Class<T> type, String message, Throwable cause) {
        try {
            Constructor<T> withCause = findConstructor(type, String.class, Throwable.class);
            if (withCause != null) {
                return withCause.newInstance(message, cause);
            }
            Constructor<T> withMessage = findConstructor(type, String.class);
            if (withMessage != null) {
                T exception = withMessage.newInstance(message);
                // Attaches the cause only when the constructor left none, since initCause throws
                // once a cause has been set.
                if (cause != null && exception.getCause() == null) {
                    exception.initCause(cause);
                }
                return exception;
            }
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Cannot create a " + type.getName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create a " + type.getName(), e);
        } catch (InvocationTargetException e) {
            // Reports the exception the constructor itself threw rather than the reflection
            // wrapper around it.
            throw new IllegalArgumentException("Cannot create a " + type.getName(), e.getCause());
        }
        throw new IllegalArgumentException(type.getName() + " has neither a (String, Throwable) nor a (String) constructor");
    }

    /**
     * getConstructor sees only public constructors, and a missing one yields null here rather than
     * an exception.
     */
    private static <T> Constructor<T> findConstructor(Class<T> type, Class<?>... parameterTypes) {
        try {
            return type.getConstructor(parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
