/*
 * Declares what one collection offers: its name, path and base, the names of its child collections
 * and documents, and its properties. It also reads and sets account permissions as
 * CollectionPermission pairs, with Release to free it.
 */
package com.rentano.textmlserver;

/**
 * One collection of a document base.
 */
public abstract class IxiaCollection
{
	public abstract String GetName();

	public abstract String[] GetChildCollections(boolean l1, boolean l2) throws TextmlserverError;

	public abstract String[] GetDocuments(boolean l1, boolean l2) throws TextmlserverError;

	public abstract String GetDocBaseName();

	public abstract String GetPath();

	public abstract String GetProperties();

	public abstract void SetPermissions(CollectionPermission[] permissions, boolean propagateToChildren);

	public abstract CollectionPermission[] GetPermissions();

	public abstract boolean IsPermissionsInherited();

	public abstract void Release();
}
