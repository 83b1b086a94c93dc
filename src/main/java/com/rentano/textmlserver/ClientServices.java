package com.rentano.textmlserver;

/**
 * Entry point of the client API. Each public call hands on to the back end's Internal twin.
 */
public abstract class ClientServices
{
	/**
	 * Connects to a server, after Login.
	 */
	public IxiaServerServices ConnectServer(String serverName, boolean isSecure) throws TextmlserverError
	{
		return InternalConnectServer(serverName, isSecure);
	}

	/**
	 * Connects to a server with a client id, after Login.
	 */
	public IxiaServerServices ConnectServer(String serverName, byte[] userClientId, boolean isSecure) throws TextmlserverError
	{
		return InternalConnectServer(serverName, userClientId, isSecure);
	}

	/**
	 * Gives the start/stop controls of a server.
	 */
	public IxiaPowerServices GetPowerServices(String serverName, boolean isSecure) throws TextmlserverError
	{
		return InternalGetPowerServices(serverName, isSecure);
	}

	/**
	 * Gives the meta services of a server.
	 */
	public IxiaMetaServices GetMetaServices(String serverName, boolean isSecure) throws TextmlserverError
	{
		return InternalGetMetaServices(serverName, isSecure);
	}

	/**
	 * Records the credentials used by the connect calls.
	 */
	public abstract void Login(String domain, String user, String password);

	/**
	 * Drops every connection and clears the login flag, so ConnectServer, GetPowerServices and
	 * GetMetaServices ask for Login again.
	 */
	public abstract void Logout();

	protected abstract IxiaServerServices InternalConnectServer(String serverName, boolean isSecure) throws TextmlserverError;

	protected abstract IxiaServerServices InternalConnectServer(String serverName, byte[] userClientId, boolean isSecure) throws TextmlserverError;

	protected abstract IxiaPowerServices InternalGetPowerServices(String serverName, boolean isSecure) throws TextmlserverError;

	protected abstract IxiaMetaServices InternalGetMetaServices(String serverName, boolean isSecure);
}
