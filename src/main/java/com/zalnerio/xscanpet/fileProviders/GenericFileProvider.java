/*
 * An empty subclass of the AndroidX FileProvider that inherits all of its content-URI sharing
 * behaviour unchanged.
 */
package com.zalnerio.xscanpet.fileProviders;

import androidx.core.content.FileProvider;


public class GenericFileProvider extends FileProvider {
}
