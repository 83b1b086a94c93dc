/*
 * Declares administration of one server: installing, renaming and uninstalling document bases,
 * locking and unlocking the server, properties, role names, statistics and subscription
 * registration. InstallDocBase answers with the services of the new base. The example's
 * OpenDocBase ignores that result and calls ConnectDocBase afterwards.
 */
package com.rentano.textmlserver;

/**
 * Administration of a server.
 */
public abstract class IxiaServerAdminServices
{
	public abstract void RenameDocBase(String oldDocBaseName, String newDocBaseName);

	/**
	 * newDocBaseFileName is a file path. The example passes an absolute one built from the base
	 * name.
	 */
	public abstract IxiaDocBaseServices InstallDocBase(String newDocBaseName, String newDocBaseFileName, long installType) throws TextmlserverError;

	public abstract IxiaDocBaseServices InstallDocBase(String newDocBaseName, String newDocBaseFileName, String password, long installType) throws TextmlserverError;

	public abstract void UnlockServer();

	public abstract void UninstallDocBase(String docBaseName, boolean deleteFiles);

	public abstract void LockServer();

	public abstract void SetProperties(String xpropertiesXml);

	public abstract String GetProperties();

	public abstract void SetNamesInRole(long securityRole, String[] names);

	public abstract String[] GetNamesInRole(long securityRole);

	public abstract void Release();

	public abstract String GetServerStatistics();

	public abstract void RegisterSubscription(String docBaseName, String masterSub, String targetSub, String filter);
}
