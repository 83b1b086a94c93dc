/*
 * Implements document-base administration on top of a DocumentBase and its owning DocBaseServices:
 * backup, replicas, undoing locks, purge, repair, roles, updates, properties and locking. Most
 * methods forward to one DocumentBase call and turn a negative int status into ErrorImp. The error
 * text is either the call's message holder or the method name. The replica methods instead build a
 * semicolon-separated key=value string, send it to a CORBA primary-replication service on the
 * owner's server, and wrap any failure in Error. The List overload of UndoLockDocuments maps a
 * ResultSpace, or a sub-list of one, to offset/count ranges that are sent with the result space
 * id.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.DocumentBase;
import com.Ixiasoft.Textml4.StringArrayHolder;
import com.Ixiasoft.Textml4.SubListData;
import com.Ixiasoft.Textml4.TEXTML_DOCBASE_USER_TYPE_e;
import com.Ixiasoft.Textml4.TEXTML_UPDATE_TYPE_e;
import com.rentano.textmlserver.IxiaDocBaseAdminServices;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaPrimaryReplicationServices;
import com.rentano.textmlserver.IxiaSubList;
import com.rentano.textmlserver.PrimaryReplicationServicesFactory;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;
import com.rentano.textmlservercorba.exceptions.MethodNotImplementedException;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import org.omg.CORBA.StringHolder;

class DocBaseAdminServices
extends IxiaDocBaseAdminServices {
    /**
     * Used only by the replica methods, which read the base name and the owning server's name
     * through it.
     */
    private DocBaseServices m_dbsrv;
    private DocumentBase m_dbs;

    public DocBaseAdminServices(final DocBaseServices dbsrv,
            final DocumentBase dbs) {
        this.m_dbsrv = dbsrv;
        this.m_dbs = dbs;
    }

    @Override
    public void StartBackup() {
        throw new MethodNotImplementedException("Method has been replaced by Backup");
    }

    @Override
    public void EndBackup(final String path) {
        throw new MethodNotImplementedException("Method has been replaced by Backup");
    }

    @Override
    public void Backup(final String path, int mode) {
        final StringHolder errorMessage = new StringHolder();

        final int error = this.m_dbs.Backup(path, mode, errorMessage);

        if (error < 0) {
            throw new ErrorImp(error, errorMessage.value);
        }
    }

    @Override
    public void CancelBackup() {
        final StringHolder errorMessage = new StringHolder();

        final int error = this.m_dbs.CancelBackup(errorMessage);

        if (error < 0) {
            throw new ErrorImp(error, errorMessage.value);
        }
    }

    @Override
    public void CreateReplica(String backupPath) throws TextmlserverError {

        try {
            int error = 0;

            IxiaPrimaryReplicationServices replicator = ConnectToPrimaryReplicationServer(this.m_dbsrv.getOwner().GetServerName());

            // Example: a base named Docs with backupPath /bk gives
            // DocumentBaseName=Docs;BackupPath=/bk;ExecutionMode=Sync.
            String executionParams = "DocumentBaseName=" + this.m_dbsrv.GetName();

            executionParams += ";BackupPath=";
            executionParams += backupPath;
            executionParams += ";ExecutionMode=Sync";

            error = replicator.createReplica(executionParams);

            // Here only zero counts as success, unlike the negative-status rule used by the other
            // methods.
            if (error != 0) {
                throw new Exception(String.format("Create replica failed with the following error code (%d)", error));
            }
        }
        catch (final Exception e) {
            // Every failure, including the checked exceptions declared by
            // ConnectToPrimaryReplicationServer, is rethrown as Error with the original exception
            // as its cause.
            throw new Error("replc failed !",e);
        }
    }


    @Override
    public void InvalidateReplica() throws TextmlserverError {
        try {
            int error = 0;

            IxiaPrimaryReplicationServices replicator = ConnectToPrimaryReplicationServer(this.m_dbsrv.getOwner().GetServerName());

            String executionParams = "DocumentBaseName=" + this.m_dbsrv.GetName();


            // Only the base name is sent; no backup path is involved here.
            error = replicator.invalidateReplica(executionParams);

            if (error != 0) {
                switch (error) {
                case -631: throw new Exception("Create Replica still running for the primary document base.");
                case -608: throw new Exception("Document base not a primary document base.");
                default: throw new Exception(String.format("Create replica failed with the following error code (%d)", error));
                }
            }
        }
        catch (final Exception e) {
            throw new Error("repli failed !",e);
        }
    }

    IxiaPrimaryReplicationServices ConnectToPrimaryReplicationServer(final String serverName) throws IllegalArgumentException, ClassNotFoundException {
    	// A new replicator is obtained and pointed at the server on every call; nothing is cached
    	// between replica operations.
    	IxiaPrimaryReplicationServices replicator = PrimaryReplicationServicesFactory.getInstance("CORBA");
        replicator.setServer(serverName, false);
        return replicator;
    }


    @Override
    public void UndoLockDocuments(String[] documentPaths, long offset) {
        ErrorImp.ValidateArray(documentPaths, "docNames", true);

        StringHolder errorMessage = new StringHolder();
        int error = 0;

        // offset selects the kind of document: 1 for ordinary documents, 2 for a single system
        // document; any other value is rejected.
        switch((int)offset) {
        case 1: //TEXTML_DOCUMENT
            // A null array widens the request to every locked document in the base.
            if(documentPaths == null) {
                error = this.m_dbs.UnlockAllDocuments(errorMessage);
            }
            else {
                error = this.m_dbs.UndoLockDocuments(documentPaths, errorMessage);
            }
            break;
        case 2: //TEXTML_SYSTEM_DOCUMENT
            // System documents are unlocked one at a time, so exactly one path is required.
            if(documentPaths.length != 1) {
                throw new IllegalArgumentException("UndoLockDocuments - docNames can only contain one TEXTML_SYSTEM_DOCUMENT");
            }
            error = this.m_dbs.UndoLockSystemDocument(documentPaths[0], errorMessage);
            break;
        default:
            throw new IllegalArgumentException("UndoLockDocuments - docType(" + offset + ") is invalid");
        }

        if (error < 0) {
            throw new ErrorImp(error, errorMessage.value);
        }

    }

    @Override
    public void UndoLockDocuments(List<IxiaDocument> documentList, long offset) {
        // Null is forwarded to the array overload, which unlocks all documents when offset is 1.
        if(documentList == null) {
            UndoLockDocuments((String[])null, offset);
            return;
        }
        if(documentList.isEmpty()) {
            return;
        }

        ResultSpace resultSpace = null;
        IxiaSubList subList = null;

        // Only lists backed by a ResultSpace, directly or through an IxiaSubList, are handled. Any
        // other list type, or an empty result space, returns without a call.
        if(documentList instanceof ResultSpace) {
            resultSpace = (ResultSpace) documentList;
        }

        if(resultSpace == null) {
            if(documentList instanceof IxiaSubList) {
                subList = (IxiaSubList) documentList;

                if(subList.getBaseList() instanceof ResultSpace) {
                    resultSpace = (ResultSpace) subList.getBaseList();
                }
            }
        }

        if((resultSpace == null) || resultSpace.size() == 0) {
            return;
        }

        SubListData[] subListData;
        // A plain ResultSpace is sent as a single range that starts at offset 0 and covers Count()
        // elements.
        if(subList == null) { //the whole result space
            subListData = new SubListData[1];
            subListData[0] = new SubListData(0, resultSpace.Count());
        }
        else {
            // Each marked range of the sub-list becomes one SubListData.
            Vector data = subList.getData().GetMarkedElements();
            subListData = new SubListData[data.size()];
            for(int t = 0; t < subListData.length; t++) {
                IxiaSubList.IxiaSubListData.Data element = (IxiaSubList.IxiaSubListData.Data) data.get(t);
                subListData[t] = new SubListData();
                // The count is one more than nbElems. For example, a marked range with startElem
                // 10 and nbElems 4 is sent as offset 10, count 5.
                subListData[t].count = element.nbElems + 1;
                subListData[t].startOffset = element.startElem;
            }
        }

        StringHolder errorMsg = new StringHolder();
        // The server works from the result space id and these ranges, not from the documents held
        // in the Java list.
        int error = this.m_dbs.UndoLockDocumentsResSpace(resultSpace.m_rs.resSpaceId, subListData, errorMsg);
        if(error < 0) {
            throw new ErrorImp(error, errorMsg.value);
        }

    }

    @Override
    public void StartPurge(int phase1,int phase2,int phase3,int undoLocks){
        int error = this.m_dbs.StartPurge(); //the phase parameters are not passed on
        if(error < 0) {
            throw new ErrorImp(error, "StartPurge");
        }
    }

    @Override
    public void StopPurge(){
        int error = this.m_dbs.StopPurge();
        if(error < 0) {
            throw new ErrorImp(error, "StopPurge");
        }
    }

    @Override
    public void StartRepair(boolean UseProperties){
        int error = this.m_dbs.StartRepair();
        if(error < 0) {
            throw new ErrorImp(error, "StartRepair");
        }
    }

    @Override
    public void StopRepair(){
        int error = this.m_dbs.StopRepair();
        if(error < 0) {
            throw new ErrorImp(error, "StopRepair");
        }
    }

    @Override
    public void SetUser(String user){
        int error = this.m_dbs.SetUser(user);
        if(error < 0) {
            throw new ErrorImp(error, "SetUser");
        }
    }


    @Override
    public void SetNamesInRole(long securityRole, String[] names){
        ErrorImp.ValidateArray(names, "users", true);

        StringHolder errMsg = new StringHolder();
        int error = 0;

        // An IllegalArgumentException for a bad role is caught here as well and rethrown as
        // ErrorImp, together with anything SetPermissions throws.
        try {
            switch((int)securityRole) {
            case 1: //TEXTML_DOCBASE_ADMIN_ROLE
                error = this.m_dbs.SetPermissions(TEXTML_DOCBASE_USER_TYPE_e.TEXTML_DOCBASE_ADMIN_ROLE, names, errMsg);
                break;
            case 2: //TEXTML_DOCBASE_USER_ROLE
                error = this.m_dbs.SetPermissions(TEXTML_DOCBASE_USER_TYPE_e.TEXTML_DOCBASE_USER_ROLE, names, errMsg);
                break;
            default:
                throw new IllegalArgumentException("SetNamesInRole - securityRole(" + securityRole + ") is invalid");
            }
        }
        catch(Exception e) {
            throw new ErrorImp("SetNamesInRole", e);
        }
        // The status is checked after the try, and a negative result is reported with the method
        // name rather than the text in errMsg.
        if(error < 0) {
            throw new ErrorImp(error, "SetNamesInRole");
        }
    }


    @Override
    public String[] GetNamesInRole(long securityRole){
        StringArrayHolder names = new StringArrayHolder();
        StringHolder errorMessage = new StringHolder();
        int error = 0;

        try {
            switch((int)securityRole) {
            case 1: //TEXTML_DOCBASE_ADMIN_ROLE
                error = this.m_dbs.GetPermissions(TEXTML_DOCBASE_USER_TYPE_e.TEXTML_DOCBASE_ADMIN_ROLE, names, errorMessage);
                break;
            case 2: //TEXTML_DOCBASE_USER_ROLE
                error = this.m_dbs.GetPermissions(TEXTML_DOCBASE_USER_TYPE_e.TEXTML_DOCBASE_USER_ROLE, names, errorMessage);
                break;
            default:
                throw new IllegalArgumentException("GetNamesInRole - securityRole(" + securityRole + ") is invalid");
            }
        }
        catch(Exception e) {
            throw new ErrorImp("GetNamesInRole", e);
        }
        if(error < 0) {
            throw new ErrorImp(error, "GetNamesInRole");
        }

        // Returns whatever GetPermissions placed in the holder.
        return names.value;
    }

    @Override
    public void UndoLockCollections(String[] collections, long offset) {
        ErrorImp.ValidateArray(collections, "collectionList", true);

        StringHolder errorMessage = new StringHolder();
        int error = 0;
        // Null unlocks every collection; otherwise only the listed ones are unlocked.
        if(collections == null) {
            error = this.m_dbs.UnlockAllCollections(errorMessage);
        }
        else{
            error = this.m_dbs.UndoLockCollections(collections, errorMessage);
        }
        if (error < 0) {
            throw new ErrorImp(error, errorMessage.value);
        }
    }

    @Override
    public void StartUpdate(long tiOffset) {
        // tiOffset is 1-based while the enum is 0-based: tiOffset 1 maps to from_int(0), and 2
        // maps to from_int(1).
        int error = this.m_dbs.StartUpdate(TEXTML_UPDATE_TYPE_e.from_int((int) tiOffset -1));
        if (error < 0) {
            throw new ErrorImp(error, "StartUpdate");
        }
    }

    @Override
    public void StopUpdate() {
        int error = this.m_dbs.StopUpdate();
        if (error < 0) {
            throw new ErrorImp(error, "StopUpdate");
        }
    }

    @Override
    public void SetProperties(String properties) {
        StringHolder errorMessage = new StringHolder();
        int error = 0;
        try {
            // Properties are sent as UTF-16 little-endian bytes; for example, 'A' becomes 0x41
            // 0x00. A null properties string throws NullPointerException here.
            error = this.m_dbs.put_Properties(properties.getBytes("UTF-16LE"), errorMessage);
        }
        catch (UnsupportedEncodingException e) {
            throw new ErrorImp("DocBaseAdminservices.SetProperties", e);
        }
        if (error < 0) {
            throw new ErrorImp(error, errorMessage.value);
        }
    }

    @Override
    public void LockDocBase() {
        StringHolder errMsg = new StringHolder();
        int error = this.m_dbs.Lock(errMsg);
        if(error < 0) {
            throw new ErrorImp(error, errMsg.value);
        }
    }

    @Override
    public void UnlockDocBase() {
        StringHolder errMsg = new StringHolder();
        int error = this.m_dbs.Unlock(errMsg);
        if(error < 0) {
            throw new ErrorImp(error, errMsg.value);
        }
    }

    @Override
    public String GetProperties() {
        StringHolder properties = new StringHolder();
        // get_Properties takes no message holder, so the failure text is just the method name.
        int error = this.m_dbs.get_Properties(properties);
        if(error < 0) {
            throw new ErrorImp(error, "GetProperties");
        }
        return properties.value;
    }

    @Override
    public void Release() {
        // Only the DocumentBase reference is dropped; m_dbsrv stays referenced.
        this.m_dbs = null;
    }

    @Override
    protected void finalize() throws Throwable {
        Release();
        super.finalize();
    }
}
