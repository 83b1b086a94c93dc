/*
 * Splits a version encoded as major*100+minor, so 402 gives 4 and 2.
 */
package com.rentano.textmlservercorba;

class Utils
{
    public static int MAJOR_IDL_VERSION(int version) 
    { 
    	return  (version / 100) ; 
    }
    public static int MINOR_IDL_VERSION(int version) 
    {
       return (version % 100);
    }
}
