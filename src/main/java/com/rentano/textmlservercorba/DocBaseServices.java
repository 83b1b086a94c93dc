/*
 * Holds one connected DocumentBase for a named base and hands out service objects that all share
 * it. The first constructor connects through Server.ConnectDocBase and fails with ErrorImp on a
 * negative status. The second wraps a base that is already connected and takes the ORB from the
 * owner. Each accessor builds a new service object per call and passes this instance, so the
 * services can reach the base name and the owner. SearchServices also receives the ORB.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.DocumentBase;
import com.Ixiasoft.Textml4.DocumentBaseHolder;
import com.Ixiasoft.Textml4.Server;
import com.rentano.textmlserver.IxiaCollectionServices;
import com.rentano.textmlserver.IxiaDocBaseAdminServices;
import com.rentano.textmlserver.IxiaDocBaseServices;
import com.rentano.textmlserver.IxiaDocumentServices;
import com.rentano.textmlserver.IxiaIndexManagerServices;
import com.rentano.textmlserver.IxiaSearchServices;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;

class DocBaseServices
implements IxiaDocBaseServices {
    private static Logger logger =
            Logger.getLogger(DocBaseServices.class.getName());
    //The document base
    private DocumentBase m_dbs = null;
    /**
     * Read by DocBaseAdminServices to find the server name for replica requests.
     */
    private ServerServices m_Owner = null;

    private String m_name;
    /**
     * Only SearchServices receives it.
     */
    private ORB m_orb;


    public DocBaseServices(final ServerServices owner, final Server server,
            final String docBaseName, final ORB orb) {
        logger.trace("DocBaseServices");
        logger.trace("\tServer [" + server + "]");
        logger.trace("\tdocBaseName [" + docBaseName + "]");
        logger.trace("\tORB [" + orb + "]");

        this.m_orb = orb;
        this.m_Owner = owner;
        this.m_name = docBaseName;

        try {
            DocumentBaseHolder docbaseHolder =
                    new DocumentBaseHolder();
            StringHolder errorMessage = new StringHolder();

            int error = server.ConnectDocBase(docBaseName, docbaseHolder,
                    errorMessage);

            // On failure the constructor throws, so no instance with a null m_dbs is ever
            // returned.
            if (error < 0) {
                throw new ErrorImp(error, errorMessage.value);
            }

            logger.trace("Connection to docbase result [" + error + "]");

            this.m_dbs = docbaseHolder.value;
            logger.trace("DocumentBase [" + this.m_dbs + "]");
        }
        catch (final ErrorImp e) {
            throw e;
        }
        catch (final Exception e) {
            throw new ErrorImp("DocBaseServices.constructor", e);
        }
    }

    /**
     * Wraps an already connected document base; no connect call is made, and the owner's ORB is kept.
     */
    public DocBaseServices(final ServerServices owner,
            final DocumentBase docbase,
            final String docBaseName) {
        this.m_Owner = owner;
        this.m_name = docBaseName;
        this.m_dbs = docbase;
        this.m_orb = owner.m_orb;
    }

    public String GetName() {
        return this.m_name;
    }

    @Override
    public IxiaDocBaseAdminServices AdminServices() {
        return new DocBaseAdminServices(this, this.m_dbs);
    }

    @Override
    public IxiaDocumentServices DocumentServices() {
        logger.trace("Retrieving DocumentServices [" + this.m_dbs + "]");
        return new DocumentServices(this, this.m_dbs);
    }

    @Override
    public IxiaSearchServices SearchServices() {
        try {
            return new SearchServices(this, this.m_dbs, this.m_orb);
        }
        catch (final ErrorImp e) {
            throw e;
        }
        catch (final Exception e) {
            throw new ErrorImp("DocBaseServices.SearchServices", e);
        }
    }

    @Override
    public IxiaCollectionServices CollectionServices() {
        return new CollectionServices(this, this.m_dbs);
    }

    @Override
    public IxiaIndexManagerServices IndexManagerServices() {
        return new IndexManagerServices(this, this.m_dbs);
    }

    /**
     * Service objects already handed out keep their own reference to the DocumentBase, so clearing
     * it here does not affect them.
     */
    public void Release() {
        this.m_dbs = null;
        this.m_Owner = null;
    }

    @Override
    protected void finalize() throws Throwable {
        Release();
        super.finalize();
    }

    public ServerServices getOwner() {
        return this.m_Owner;
    }
}
