package com.rentano.textmlserver;

/**
 * One connected document base, handing out its services.
 */
public interface IxiaDocBaseServices
{
	String GetName();

	IxiaDocBaseAdminServices AdminServices();

	IxiaDocumentServices DocumentServices();

	IxiaSearchServices SearchServices();

	IxiaCollectionServices CollectionServices();

	IxiaIndexManagerServices IndexManagerServices();

	void Release();
}
