/*
 * Declares replication calls on a primary server, most addressed by subscription id. They create
 * or invalidate a replica, add or remove subscriptions, ping a secondary, and read statistics and
 * user log ids. Most of the calls answer with an int status.
 */
package com.rentano.textmlserver;

/**
 * Replication calls on a primary server. setServer comes first.
 */
public interface IxiaPrimaryReplicationServices
{
	/**
	 * Picks the server that the later calls go to, so it is called before any of them.
	 */
	void setServer(String serverName, boolean useSecureConnection);

	int createReplica(String subscriptionId);

	int invalidateReplica(String subscriptionId);

	String getStatistics();

	int addSubscription(String subscriptionId);

	int removeSubscription(String subscriptionId);

	int setMaintainActivityLog(String subscriptionId, boolean enabled);

	int pingSecondary(String subscriptionId) throws TextmlserverError;

	String getSecondaryStatistics(String subscriptionId) throws TextmlserverError;

	String getCurrentUserLogId(String docbase) throws TextmlserverError;

	void SetUserCommandLogStartId(String docbase, String userlogid) throws TextmlserverError;
}
