package com.rentano.textmlserver;

/**
 * Index management of a document base.
 */
public abstract class IxiaIndexManagerServices
{
	/**
	 * One index as the server lists it, "name|mode".
	 */
	public static class Index
	{
		/**
		 * parts[0] is the name and parts[1] the mode; a mode that is not a number reads as -1.
		 */
		public Index(String[] parts)
		{
			m_name = parts[0];
			try
			{
				m_mode = Integer.parseInt(parts[1].trim());
			}
			catch (NumberFormatException e)
			{
				m_mode = -1;
			}
		}

		public String GetName()
		{
			return m_name;
		}

		public int GetMode()
		{
			return m_mode;
		}

		private String m_name;
		private int m_mode;
	}

	public abstract void RebuildIndex(String indexName, int mode);

	public abstract Index[] getIndexes();

	public abstract void Release();
}
