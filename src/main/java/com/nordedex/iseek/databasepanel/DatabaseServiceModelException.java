/*
 * Checked exception for database service model failures, built from a message or wrapping another
 * exception.
 */
package com.nordedex.iseek.databasepanel;

public class DatabaseServiceModelException extends Exception
{
  public DatabaseServiceModelException( String message )
  { super( message ); }

  public DatabaseServiceModelException( Exception cause )
  { super( cause ); }
};
