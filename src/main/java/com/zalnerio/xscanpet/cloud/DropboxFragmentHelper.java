/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalnerio.xscanpet.cloud;

public class DropboxFragmentHelper
{
}
