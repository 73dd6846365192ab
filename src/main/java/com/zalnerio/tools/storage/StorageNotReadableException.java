package com.zalnerio.tools.storage;

/**
 * Thrown by readFile when external storage is not mounted.
 */
public class StorageNotReadableException extends Exception
{
	private static final long serialVersionUID = 101L;

	/**
	 * Constructs an instance of <code>StorageNotReadableException</code> with the specified detail message.
	 * 
	 * @param msg
	 *            the detail message.
	 */
	StorageNotReadableException(String msg)
	{
		super(msg);
	}
}
