/*
 * Supplies the TIFF file to import, reporting progress and cancellation through a
 * ProgressPublisher.
 */
package hec2.fia.agriculture.nass.importer;

import hec2.fia.agriculture.nass.ProgressPublisher;

import java.io.File;
import java.io.IOException;

public interface TiffProvider
{
	public File getTiffFile(ProgressPublisher pp) throws IOException;
}
