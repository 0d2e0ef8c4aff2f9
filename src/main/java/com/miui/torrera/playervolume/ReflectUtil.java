/*
 * Static helpers that find a public method or field by name through reflection, make it
 * accessible, then invoke, read or write it. Instance variants look members up on the object's
 * runtime class or a given class, and static variants on the given class with a null receiver.
 * getMethod and getField find only public members, inherited ones included. Reflection exceptions
 * reach the caller unchanged, and an exception thrown by the invoked method arrives wrapped in
 * InvocationTargetException.
 */
package com.miui.torrera.playervolume;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {
    /**
     * returnType only drives the unchecked cast, so a mismatch surfaces as ClassCastException
     * where the caller uses the result, not here.
     */
    public static <T> T callObjectMethod(Object object, Class<T> returnType, String methodName, Class<?>[] parameterTypes,
            Object... args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        return (T) callObjectMethod(object, methodName, object.getClass(), parameterTypes, args);
    }

    public static Object callObjectMethod(Object object, String methodName, Class<?>[] parameterTypes,
            Object... args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        return callObjectMethod(object, methodName, object.getClass(), parameterTypes, args);
    }

    /**
     * targetClass decides where the method is looked up; args must match parameterTypes in count
     * and type, or invoke throws IllegalArgumentException.
     */
    public static Object callObjectMethod(Object object, String methodName, Class<?> targetClass, Class<?>[] parameterTypes,
            Object... args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        Method method = targetClass.getMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(object, args);
    }

    public static <T> T callStaticObjectMethod(Class<?> textClass, Class<T> returnType, String methodName, Class<?>[] parameterTypes,
            Object... args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        // Invoking with a null receiver works only for a static method; an instance method throws
        // NullPointerException.
        Method method = textClass.getMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return (T) method.invoke(null, args);
    }

    public static Object callStaticObjectMethod(Class<?> textClass, String methodName, Class<?>[] parameterTypes,
            Object... args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        Method method = textClass.getMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    public static void setObjectField(Object object, String fieldName, Object val)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        // A null object throws NullPointerException at getClass before any lookup.
        Field field = object.getClass().getField(fieldName);
        field.setAccessible(true);
        field.set(object, val);
    }

    public static Object getObjectField(Object object, String fieldName)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = object.getClass().getField(fieldName);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * As with the typed method call, fieldType only drives the unchecked cast.
     */
    public static <T> T getObjectField(Object object, String fieldName, Class<T> fieldType)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = object.getClass().getField(fieldName);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    /**
     * Field.set on a static final field throws IllegalAccessException even after setAccessible.
     */
    public static void setStaticObjectField(Class<?> textClass, String fieldName, Object val)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = textClass.getField(fieldName);
        field.setAccessible(true);
        field.set(null, val);
    }

    public static Object getStaticObjectField(Class<?> textClass, String fieldName)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = textClass.getField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    public static <T> T getStaticObjectField(Class<?> textClass, String fieldName, Class<T> fieldType)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field field = textClass.getField(fieldName);
        field.setAccessible(true);
        return (T) field.get(null);
    }
}
