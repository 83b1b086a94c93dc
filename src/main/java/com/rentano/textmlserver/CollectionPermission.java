/*
 * Holds one account and its permission level as a plain pair of get/set properties, the unit that
 * IxiaCollection's permission calls read and write.
 */
package com.rentano.textmlserver;

/**
 * The permission level of one account on a collection.
 */
public class CollectionPermission
{
	public String GetAccount()
	{
		return m_account;
	}

	public void SetAccount(String account)
	{
		m_account = account;
	}

	public long GetPermissionLevel()
	{
		return m_permissionLevel;
	}

	public void SetPermissionLevel(long permissionLevel)
	{
		m_permissionLevel = permissionLevel;
	}

	/**
	 * Both fields stay null and 0 until set, and no value is checked.
	 */
	private String m_account = null;
	private long m_permissionLevel = 0;
}
