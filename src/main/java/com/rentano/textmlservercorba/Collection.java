/*
 * Wraps one server collection together with the document base it belongs to. Each query or
 * permission call passes the collection's path to the document base and turns a negative status
 * into an ErrorImp carrying that status. Release drops all three references, so the object is not
 * usable after it.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.CollectionArrayHolder;
import com.Ixiasoft.Textml4.CollectionSecurity;
import com.Ixiasoft.Textml4.CollectionSecurityArrayHolder;
import com.Ixiasoft.Textml4.DocumentBase;
import com.Ixiasoft.Textml4.StringArrayHolder;
import com.rentano.textmlserver.CollectionPermission;
import com.rentano.textmlserver.IxiaCollection;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.StringHolder;

class Collection extends IxiaCollection {

	public Collection(DocBaseServices parent, DocumentBase docbase,	com.Ixiasoft.Textml4.Collection collection) 
    {
      m_parent = parent;
      m_docbase = docbase;
      m_collection = collection;
    }

	public String GetName() {
		return m_collection.Name;
	}

	/**
	 * l1 sets bit 0x10000 and l2 sets bit 0x20000, so both true give 0x30000; the result holds the
	 * path of each sub-collection returned.
	 */
	public String[] GetChildCollections(boolean l1, boolean l2)	throws TextmlserverError 
	{
		// access mode flags passed to the document base
		int mode = 0;
		if (l1) mode |= 0x10000;
		if (l2) mode |= 0x20000;

		CollectionArrayHolder   collections = new CollectionArrayHolder();
		StringHolder msg = new StringHolder();

    int status = m_docbase.GetSubCollections(m_collection.Path, mode, collections, msg);
    if (status < 0) { throw new ErrorImp(status, msg.value); }

    String paths[] = new String[collections.value.length];
    for (int i = 0 ; i < collections.value.length; i++) 
    {
      paths[i] = collections.value[i].Path;
    }

    return paths;
	}
	
	public String[] GetDocuments(boolean l1, boolean l2)
			throws TextmlserverError {
		
		// access mode flags passed to the document base
		int mode = 2;
		if (l1) mode |= 0x10000;
		if (l2) mode |= 0x20000;

		StringHolder msg = new StringHolder();
    StringArrayHolder docnames = new StringArrayHolder();

    int status = m_docbase.GetDocumentNames(m_collection.Path, mode, docnames, msg);
    if (status < 0) {
      throw new ErrorImp(status, msg.value); 
    }

    return docnames.value;
	}

	public String GetDocBaseName() {
		return m_parent.GetName();
	}

	public String GetPath()
  {
    return m_collection.Path;
	}

	public String GetProperties() {
		// Prepends an XML declaration naming UTF-16 to the stored properties text.
		return "<?xml version='1.0' encoding='UTF-16' ?>" + m_collection.Properties;
	}

  public void SetPermissions(CollectionPermission[] permissions, boolean propagateToChildren) {
    int status;
    try
    {
      // Copies the account and level of each permission into the server's structure; a null array
      // or element fails here and is wrapped by the catch below.
      CollectionSecurity[] security = new CollectionSecurity[permissions.length];
      for (int i = 0; i < permissions.length; i++)
      {
       security[i] = new CollectionSecurity();
       security[i].UserOrGroup = permissions[i].GetAccount();
       security[i].Level = (int) permissions[i].GetPermissionLevel();
      }

      status = m_docbase.SetCollectionSecurity(m_collection.Path, security, propagateToChildren);
    }
    catch (Exception e)
    {
    	throw new ErrorImp("SetCollectionPermissions", e);
    }
    // The status is checked outside the try, so this ErrorImp is not caught and wrapped again.
    if (status < 0) throw new ErrorImp(status, "SetPermissions failed");
  }

  public CollectionPermission[] GetPermissions()
  {
    try
    {
      CollectionSecurityArrayHolder security = new CollectionSecurityArrayHolder();
      BooleanHolder propagated = new BooleanHolder();
      // The account and level of each entry are copied back; the propagation flag returned by the
      // same call is not used.
      int status = m_docbase.GetCollectionSecurity(m_collection.Path, security, propagated);
      if (status < 0) throw new ErrorImp(status, "GetPermissions failed");

      CollectionPermission[] rv = new CollectionPermission[security.value.length];
      for (int i = 0; i < security.value.length; i++)
      {
        rv[i] = new CollectionPermission();
        rv[i].SetAccount(security.value[i].UserOrGroup.toString());
        rv[i].SetPermissionLevel(security.value[i].Level);
      }

      return rv;
    }
    catch (Exception e)
    {
    	throw new ErrorImp("GetCollectionPermissions", e);
    }
  }

  public boolean IsPermissionsInherited()
  {
    try
    {
      BooleanHolder propagated = new BooleanHolder();
      // Returns the inheritance flag the server reports for this collection's path.
      int status = m_docbase.CollectionSecurityInheritance(m_collection.Path, propagated);
      if (status < 0) throw new ErrorImp(status, "IsPermissionsInherited failed");
      return propagated.value;
    }
    catch (Exception e)
    {
    	throw new ErrorImp("IsPermissionInherited", e);
    }
  }

  public void Release()
  {
    m_parent = null;
    m_docbase = null;
    m_collection = null;
  }

  protected void finalize() throws Throwable
  {
    // Drops the references when the wrapper is collected, just as an explicit Release does.
    Release();
    super.finalize();
  }

  private DocBaseServices	m_parent = null;
  private DocumentBase	m_docbase;
  private com.Ixiasoft.Textml4.Collection		m_collection;
}
