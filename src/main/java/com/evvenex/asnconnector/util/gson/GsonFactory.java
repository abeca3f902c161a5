package com.evvenex.asnconnector.util.gson;

import java.io.IOException;

import com.evvenex.asn.AsnEnumValue;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * The Gson of the connection: ASN objects map by field name, ASN enums go on the wire as their
 * number, and the answer to an operation without result (`?event`) gives no object.
 */
public final class GsonFactory
{
	private GsonFactory()
	{
	}

	public static Gson create()
	{
		return new GsonBuilder()
				.registerTypeAdapter(Void.class, new TypeAdapter<Void>()
				{
					@Override
					public void write(JsonWriter out, Void value) throws IOException
					{
						out.nullValue();
					}

					@Override
					public Void read(JsonReader in) throws IOException
					{
						in.skipValue();
						return null;
					}
				})
				.registerTypeAdapterFactory(new EnumValueAdapterFactory())
				.setExclusionStrategies(new ExclusionStrategy()
				{
					@Override
					public boolean shouldSkipField(FieldAttributes field)
					{
						// a WsError carries only its own fields; Throwable's stay as the constructor set them
						return field.getDeclaringClass() == Throwable.class;
					}

					@Override
					public boolean shouldSkipClass(Class<?> type)
					{
						return false;
					}
				})
				.create();
	}

	private static class EnumValueAdapterFactory implements TypeAdapterFactory
	{
		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
		{
			Class<? super T> raw = type.getRawType();
			if (!raw.isEnum() || !AsnEnumValue.class.isAssignableFrom(raw))
			{
				return null;
			}
			final T[] constants = (T[]) raw.getEnumConstants();
			return new TypeAdapter<T>()
			{
				@Override
				public void write(JsonWriter out, T value) throws IOException
				{
					if (value == null)
					{
						out.nullValue();
					}
					else
					{
						out.value(((AsnEnumValue) value).getValue());
					}
				}

				@Override
				public T read(JsonReader in) throws IOException
				{
					if (in.peek() == JsonToken.NULL)
					{
						in.nextNull();
						return null;
					}
					return (T) AsnEnumValue.find((AsnEnumValue[]) constants, in.nextInt());
				}
			};
		}
	}
}
