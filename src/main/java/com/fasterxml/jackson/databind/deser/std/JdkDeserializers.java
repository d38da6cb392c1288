package com.fasterxml.jackson.databind.deser.std;

/**
 * Container for {@link com.fasterxml.jackson.databind.JsonDeserializer} implementations
 * for types defined by JDK.
 */
public class JdkDeserializers
{
	/**
	 * Each call builds new deserializer instances in a new array, so callers may modify the array.
	 */
	public static StdDeserializer<?> [] all()
	{
		return new StdDeserializer<?>[] {
				// String and string-like types (date types not included)
				new StringDeserializer(),

				new UUIDDeserializer(),
				new URLDeserializer(),
				new URIDeserializer(),
				new CurrencyDeserializer(),
				new PatternDeserializer(),
				new LocaleDeserializer(),
				new InetAddressDeserializer(),
				new CharsetDeserializer(),
				new AtomicBooleanDeserializer(),
				new ClassDeserializer(),
				new StackTraceElementDeserializer()
		};
	}
}
