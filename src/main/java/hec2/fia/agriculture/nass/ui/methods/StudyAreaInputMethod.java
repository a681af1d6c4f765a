/*
 * Reads a shapefile's features and takes their combined bounding envelope in the shapefile's own
 * CRS. It asks the NASS web service for CDL statistics inside that rectangle, then fetches the CSV
 * the reply points to. Each data row after the header becomes one CropSelectionRecord.
 */
package hec2.fia.agriculture.nass.ui.methods;

import org.locationtech.jts.geom.GeometryFactory;

import hec.map.crs.CRS;
import hec.map.crs.CRSException;

import hec2.fia.agriculture.nass.ui.CropSelectionRecord;
import hec2.fia.agriculture.nass.ui.ImportCropRecordMethod;
import hec2.fia.agriculture.nass.webservice.GetCDLCSVStatResponse;
import hec2.fia.agriculture.nass.webservice.NassWebService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.FileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A representation of a shapefile used to get the needed information for
 * NASS import records
 *
 */
public class StudyAreaInputMethod implements ImportCropRecordMethod {
	/**
	 * A null path fails with a NullPointerException at toURI when records are requested.
	 */
	File mShapeFile = null;

	public StudyAreaInputMethod(File cropShapeFile) {
		this.mShapeFile = cropShapeFile;
	}

	@Override
	public List<CropSelectionRecord> getCropSelectionRecords() throws IOException {
		// Assume this shape file exists and is avalid shapefile
		FileDataStore data = new ShapefileDataStoreFactory().createDataStore(mShapeFile.toURI().toURL());
		CoordinateReferenceSystem geoToolsCrs = data.getSchema().getCoordinateReferenceSystem();

		SimpleFeatureSource featureSource = data.getFeatureSource();
		SimpleFeatureCollection features = featureSource.getFeatures();
		// Only the envelope of all features is used, so the request covers that rectangle, not the
		// feature shapes themselves.
		ReferencedEnvelope bounds = features.getBounds();

		hec.map.crs.CoordinateReferenceSystem crs;
		try {
			// Converts the GeoTools CRS to the hec CRS by round-tripping its WKT text; a missing
			// CRS is passed on as null.
			crs = geoToolsCrs != null ? CRS.getDefault().parseWkt(geoToolsCrs.toWKT()) : null;
		} catch (CRSException ex) {
			Logger.getLogger(StudyAreaInputMethod.class.getName()).log(Level.SEVERE, ex.getMessage());
			throw new IOException(ex.getMessage(), ex);
		}
		// toGeometry turns the envelope into a rectangular polygon whose corner coordinates become
		// the request points.
		GetCDLCSVStatResponse stats = NassWebService.getDefault().downloadNassCdlStats(new GeometryFactory().toGeometry(bounds), crs);

		Iterator<String[]> parseReturnValues = stats.parseReturnValues();
		int cnt = 0;

		List<CropSelectionRecord> list = new ArrayList<>();
		while (parseReturnValues.hasNext()) {
			String[] next = parseReturnValues.next();
			// The first CSV row holds column titles, so it is skipped and only counted.
			if (cnt == 0) { // header line
				cnt++;
				continue;
			} else {
				cnt++;
			}

			CropSelectionRecord csr = new CropSelectionRecord();
			// Columns are read as id, category, cell count and acreage. Numeric fields are trimmed
			// before parsing and throw NumberFormatException if not numeric; the category is kept
			// untrimmed.
			csr.setId(Long.valueOf(next[0].trim()));
			csr.setCategory(next[1]);
			csr.setCount(Integer.valueOf(next[2].trim()));
			csr.setAcreage(Float.valueOf(next[3].trim()));
			list.add(csr);
		}

		return list;
	}

	public void test() {
	}

}
