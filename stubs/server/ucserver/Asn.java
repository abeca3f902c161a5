package ucserver;

import java.lang.reflect.Field;

/**
 * Server replacement (a stand-in for the real communication server): reads and writes fields of the com.evvenex.asn
 * objects by their (JSON) names, as those classes carry only the accessors that the client uses. A name that the
 * class does not have fails at once.
 */
public final class Asn
{
	private Asn()
	{
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Object object, String name)
	{
		try
		{
			return (T) field(object.getClass(), name).get(object);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Sets the fields named and valued in turn ("name", value, "name", value...) and gives back the object. */
	public static <T> T with(T object, Object... namesAndValues)
	{
		try
		{
			for (int i = 0; i < namesAndValues.length; i += 2)
			{
				field(object.getClass(), (String) namesAndValues[i]).set(object, namesAndValues[i + 1]);
			}
			return object;
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> type, String name)
	{
		for (Class<?> at = type; at != null; at = at.getSuperclass())
		{
			try
			{
				Field field = at.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(type.getSimpleName() + " has no field " + name);
	}
}
