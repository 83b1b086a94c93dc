/*
 * Declares the administration of one document base. Backups, purge, repair and index update runs
 * each have a start call and a stop or cancel call. It also covers replicas, locks, role names and
 * properties, and undoing locks on documents or collections. Documents whose locks are undone can
 * be named by path or passed as an IxiaDocument list.
 */
package com.rentano.textmlserver;

import java.util.List;

/**
 * Administration of a document base.
 */
public abstract class IxiaDocBaseAdminServices
{
	public abstract void StartBackup();

	public abstract void EndBackup(String path);

	public abstract void Backup(String path, int mode);

	public abstract void CancelBackup();

	public abstract void CreateReplica(String backupPath) throws TextmlserverError;

	public abstract void InvalidateReplica() throws TextmlserverError;

	public abstract void UndoLockDocuments(String[] documentPaths, long offset);

	/**
	 * Takes a List, so a result space or a subList of one can be passed directly instead of an
	 * array of paths.
	 */
	public abstract void UndoLockDocuments(List<IxiaDocument> documentList, long offset);

	public abstract void StartPurge(int phase1, int phase2, int phase3, int undoLocks);

	public abstract void StopPurge();

	public abstract void StartRepair(boolean UseProperties);

	public abstract void StopRepair();

	public abstract void SetUser(String user);

	public abstract void SetNamesInRole(long securityRole, String[] names);

	public abstract String[] GetNamesInRole(long securityRole);

	public abstract void UndoLockCollections(String[] collections, long offset);

	public abstract void StartUpdate(long tiOffset);

	public abstract void StopUpdate();

	public abstract void SetProperties(String properties);

	public abstract void LockDocBase();

	public abstract void UnlockDocBase();

	public abstract String GetProperties();

	public abstract void Release();
}
