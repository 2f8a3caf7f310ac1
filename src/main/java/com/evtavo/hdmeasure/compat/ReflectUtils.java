/*
 * Calls a method by name through reflection and reports the outcome as a ValueOrFailure instead of
 * throwing. call resolves the method with findMethod, which searches the object's class, then each
 * superclass up to Object, and makes the match accessible. invokeMethod then invokes it and casts
 * the result to the requested type. Lookup, access, invocation and cast errors each become a
 * failure value.
 */
package com.evtavo.hdmeasure.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {
    
    private static <T> ValueOrFailure<T> invokeMethod(Object obj, Class<T> targetType, Method toInvoke, Object[] args) {
        try {
            Object resObj = toInvoke.invoke(obj, args);
            // A null result passes the cast and yields an ok value holding null.
            T res = targetType.cast(resObj);
            return ValueOrFailure.createOk(res);
        }
        catch (IllegalAccessException e) {
            return ValueOrFailure.createFail(e);
        }
        catch (InvocationTargetException e) {
            // This wraps any exception thrown by the invoked method itself.
            return ValueOrFailure.createFail(e);
        }
        catch (ClassCastException e) {
            return ValueOrFailure.createFail(e);
        }
    }
    
    /**
     * Uses each argument's runtime class, so the lookup matches only a method whose declared
     * parameter types are exactly those classes; with no arguments the array is empty.
     */
    private static Class<?>[] toClassArray(Object...args) {
        Class<?>[] ret = new Class<?>[args.length];
        for (int i = 0; i < args.length; ++ i) {
            ret[i] = args[i].getClass();
        }
        return ret;
    }
    
    /**
     * find method by iterating through class hierarchy
     */
    private static ValueOrFailure<Method> findMethod(Class<?> clazz, String methodName, Class<?>[] argClasses) {
        try {
            Method m = clazz.getDeclaredMethod(methodName, argClasses);
            // set accessible, so private etc. methods are available too:
            m.setAccessible(true);
            return ValueOrFailure.createOk(m);
            
        }
        catch (NoSuchMethodException e) {
            // Object is the top of the hierarchy, so the search ends here and keeps the
            // NoSuchMethodException as the failure.
            if (Object.class.equals(clazz)) {
                return ValueOrFailure.createFail(e);
            }
            return findMethod(clazz.getSuperclass(), methodName, argClasses);
        }
        catch (Exception e) {
            return ValueOrFailure.createFail(e);
        }
    }

    
    public static <T> ValueOrFailure<T> call(Object obj, Class<T> targetType, String methodName, Object...args) {
        return call(obj, targetType, methodName, toClassArray(args), args);
    }
    
    public static <T> ValueOrFailure<T> call(Object obj, Class<T> targetType, String methodName, Class<?>[] argClasses, Object[] args) {
        Class<?> clazz = obj.getClass();
        ValueOrFailure<Method> mRet = findMethod(clazz, methodName, argClasses);
        if (!mRet.isOk()) {
            return ValueOrFailure.createFail(mRet.getFailure());
        }
    
        return invokeMethod(obj, targetType, mRet.getValue(), args);
    }
    
}
