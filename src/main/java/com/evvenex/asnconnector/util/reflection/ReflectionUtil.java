/*
 * Resolves classes and methods by name at run time. Every reflection failure is logged at warn
 * level and turned into null, so a null result may mean either a failure or a method that returned
 * null.
 */
package com.evvenex.asnconnector.util.reflection;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Calls into classes that may be missing at run time; a failed call gives null. */
public final class ReflectionUtil
{
	private static final Logger LOG = LoggerFactory.getLogger(ReflectionUtil.class);

	private ReflectionUtil()
	{
	}

	public static boolean checkIfClassExists(@Nonnull String className)
	{
		try
		{
			// forName also initializes the class, so its static initializers run during this
			// check.
			Class.forName(className);
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}

	/** Calls a static method, or the method of the class's singleton INSTANCE; parameter types are the arguments' classes. */
	@Nullable
	public static Object callMethodOfClass(@Nonnull String className, @Nonnull String methodName, @Nonnull Object... args)
	{
		try
		{
			Class<?> type = Class.forName(className);
			// Parameter types are the exact run-time classes of the arguments, and getMethod sees
			// public methods only, so e.g. an Integer argument does not find a method taking int
			// or Number.
			Method method = type.getMethod(methodName, typesOf(args));
			// A non-static method is called on the object held in the public static INSTANCE
			// field, the way a Kotlin object exposes it.
			return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : type.getField("INSTANCE").get(null), args);
		}
		catch (ReflectiveOperationException e)
		{
			LOG.warn("Could not call " + className + "." + methodName, e);
			return null;
		}
	}

	@Nullable
	public static Object callMethodOfObject(@Nonnull Object target, @Nonnull String methodName)
	{
		return callMethodOfObject(target, methodName, new Class[0], new Object[0]);
	}

	@Nullable
	public static Object callMethodOfObject(@Nonnull Object target, @Nonnull String methodName, @Nonnull Class<?>[] parameterTypes, @Nonnull Object[] args)
	{
		try
		{
			// InvocationTargetException is a ReflectiveOperationException, so an exception thrown
			// by the called method also ends in the logged null.
			return target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
		}
		catch (ReflectiveOperationException e)
		{
			LOG.warn("Could not call " + methodName + " of " + target.getClass().getName(), e);
			return null;
		}
	}

	@Nonnull
	private static Class<?>[] typesOf(@Nonnull Object[] args)
	{
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
		{
			types[i] = args[i].getClass();
		}
		return types;
	}
}
