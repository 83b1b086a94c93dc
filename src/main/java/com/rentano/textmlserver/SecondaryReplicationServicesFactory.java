package com.rentano.textmlserver;

/**
 * Creates the secondary replication services of a back end, found by name.
 */
public class SecondaryReplicationServicesFactory
{
	/**
	 * Only "CORBA" is known; any other name is an IllegalArgumentException.
	 */
	public static IxiaSecondaryReplicationServices getInstance(String type) throws IllegalArgumentException, ClassNotFoundException
	{
		if (!"CORBA".equals(type))
			throw new IllegalArgumentException("Unknown replication services type: " + type);
		Class<?> implementation = Class.forName("com.rentano.textmlservercorba.SecondaryReplicationServicesImp");
		try
		{
			return (IxiaSecondaryReplicationServices) implementation.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Cannot create " + implementation.getName(), e);
		}
	}
}
