/*
 * Declares replication calls on a secondary server. They register and unregister subscriptions,
 * switch a subscription's activity log, read local and primary statistics, and set or read a
 * subscription's user command log start id.
 */
package com.rentano.textmlserver;

/**
 * Replication calls on a secondary server. setServer comes first.
 */
public interface IxiaSecondaryReplicationServices
{
	/**
	 * Chooses the server that the other calls reach, so it is called before them.
	 */
	void setServer(String serverName, boolean bUseSecureConnection);

	int RegisterSubscription(String name, String source, String target, String filter, String options);

	int UnregisterSubscription(String subId);

	int setMaintainActivityLog(String subscriptionName, Boolean bActivityLog);

	String GetStatistics() throws TextmlserverError;

	String GetPrimaryStatistics(String subscriptionName) throws TextmlserverError;

	void SetUserCommandLogStartId(String subscriptionName, String usrCmdLogId) throws TextmlserverError;

	String GetUserCommandLogStartId(String subscriptionName) throws TextmlserverError;
}
