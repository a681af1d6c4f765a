/*
 * Gets the crop raster by asking the NASS web service for a CDL file that covers the stored bounds
 * in the stored coordinate reference system, then has the response produce the local file.
 */
package hec2.fia.agriculture.nass.importer.tiffproviders;

import org.locationtech.jts.geom.Geometry;

import hec.map.crs.CoordinateReferenceSystem;

import hec2.fia.agriculture.nass.ProgressPublisher;
import hec2.fia.agriculture.nass.importer.TiffProvider;
import hec2.fia.agriculture.nass.webservice.GetCDLFileResponse;
import hec2.fia.agriculture.nass.webservice.NassWebService;

import java.io.File;
import java.io.IOException;

public class NassWebServiceTiffProvider implements TiffProvider {
    Geometry mBounds;
    CoordinateReferenceSystem mCrs;
    
    public NassWebServiceTiffProvider(Geometry bounds,CoordinateReferenceSystem crs){
        mBounds = bounds;
        mCrs = crs;
    }
    
    @Override
    public File getTiffFile(ProgressPublisher publisher) throws IOException {
        try {
			if (publisher != null) {
				publisher.setProgress(0, "Downloading Crop Information Specification");
			}
            // Progress at 0 and 100 brackets the download; the publisher is passed to getCDLFile
            // so the response can report the steps in between.
            GetCDLFileResponse response = NassWebService.getDefault().downloadNassCdlFile(mBounds, mCrs);
			return response.getCDLFile(publisher);
        }finally{
			if(publisher != null) {
				publisher.setProgress(100,"Finished downloading Crop Information Specification");
			}
		}
    }
}
