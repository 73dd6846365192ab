package com.zalnerio.tools.storage;

/**
 * Thrown by write, rename and delete operations when storage is unmounted or mounted read-only.
 */
public class StorageNotWritableException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an instance of <code>StorageNotWritableException</code> with the specified detail message.
	 * 
	 * @param msg
	 *            the detail message.
	 */
	StorageNotWritableException(String msg)
	{
		super(msg);
	}
}
