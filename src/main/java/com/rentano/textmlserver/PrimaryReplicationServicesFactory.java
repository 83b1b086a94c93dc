package com.rentano.textmlserver;

/**
 * Creates the primary replication services of a back end, found by name.
 */
public class PrimaryReplicationServicesFactory
{
	/**
	 * Only "CORBA" is known; any other name is an IllegalArgumentException.
	 */
	public static IxiaPrimaryReplicationServices getInstance(String type) throws IllegalArgumentException, ClassNotFoundException
	{
		if (!"CORBA".equals(type))
			throw new IllegalArgumentException("Unknown replication services type: " + type);
		Class<?> implementation = Class.forName("com.rentano.textmlservercorba.PrimaryReplicationServicesImp");
		try
		{
			return (IxiaPrimaryReplicationServices) implementation.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Cannot create " + implementation.getName(), e);
		}
	}
}
