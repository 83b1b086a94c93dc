package com.rentano.textmlservercorba;

public class ByteReader extends java.io.Reader {

   public ByteReader(java.io.InputStream is)
   {
      super();
      m_is = is;
   }

   /**
    * Packs each pair of stream bytes into one char, high byte first while isLittleEndian is false.
    * A read that gives one byte is completed from the stream; only a last odd byte is paired with 0.
    * Returns the number of chars stored, or -1 if the stream ended before the first one.
    */
   public int read(char[] cbuf, int off, int len) throws java.io.IOException {
      byte[] in = new byte[2];
      int count = -1;
      int used = off;

      while(len != 0)
      {
         int r = m_is.read(in);

         if (r == -1) break;

         if (r == 1)
         {
            int second = m_is.read();
            in[1] = (second == -1) ? 0 : (byte)second;
         }

         if (count == -1) count = 1;
         else count++;

         if (isLittleEndian)
            cbuf[used] = (char)((in[1] << 8) + (in[0] & 0xff));
         else
            cbuf[used] = (char)((in[0] << 8) + (in[1] & 0xff));

         used++;
         len--;
      }

      return count;
   }

   public void close()  throws java.io.IOException {
      m_is.close();
   }

   private java.io.InputStream	m_is;
   private boolean isLittleEndian = false;
}
