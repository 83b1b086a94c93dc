/*
 * Declares path-based calls on a base's collections: create, get, copy, move, remove, lock and
 * unlock, with Release to free the service. The example uses CreateCollection for /notes/ before
 * storing documents there.
 */
package com.rentano.textmlserver;

/**
 * Collection operations of a document base.
 */
public interface IxiaCollectionServices
{
	IxiaCollection CreateCollection(String path, long creationMode);

	IxiaCollection GetCollection(String path);

	void CopyCollection(String collectionSrcPath, String collectionDestPath);

	void MoveCollection(String collectionSrcPath, String collectionDestPath);

	void RemoveCollection(String collectionPath);

	void LockCollection(String collectionPath);

	void UnlockCollection(String collectionPath);

	void Release();
}
