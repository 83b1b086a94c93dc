/*
 * Declares one connected server. It lists its base names through an iterator, connects to a base
 * by name, and gives its admin services, which is how the example finds or installs its base.
 */
package com.rentano.textmlserver;

import java.util.Iterator;

/**
 * One connected server.
 */
public interface IxiaServerServices
{
	String GetServerName();

	IxiaDocBaseServices ConnectDocBase(String docBaseName);

	IxiaServerAdminServices AdminServices();

	Iterator<String> GetDocBaseNamesEnum();

	void Release();
}
