/*
 * Supplies a TIFF file that already exists as the crop raster source, returning the file set
 * through the constructor or setmFile.
 */
package hec2.fia.agriculture.nass.importer.tiffproviders;

import hec2.fia.agriculture.nass.ProgressPublisher;
import hec2.fia.agriculture.nass.importer.TiffProvider;

import java.io.File;
import java.io.IOException;

public class ExistingFileTiffProvider implements TiffProvider {

    public ExistingFileTiffProvider(File tiffFile) {
        mFile = tiffFile;
    }
    
    private File mFile = null;

    public File getmFile() {
        return mFile;
    }

    public void setmFile(File mFile) {
        this.mFile = mFile;
    }
    
    @Override
    public File getTiffFile(ProgressPublisher publisher) throws IOException {
        if (publisher != null) {
            // When a publisher is given, the file must be non-null because its path is formatted
            // into the message; %S prints that path in upper case.
            publisher.setProgress(100, String.format("Returning file %S.", mFile.getAbsolutePath()));
        }
        
        return mFile;
    }
}
