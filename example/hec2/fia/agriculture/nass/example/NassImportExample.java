/*
 * Reads the crop records of a CDL GeoTIFF or of a shapefile study area, shows them in a table for
 * the user to pick from, then runs a NassTiffImporter that writes the raster clipped to the picked
 * crops to the target file. The records and the tiff provider are built on the main thread; the
 * dialog, the selection, the importer and its finish listener are set up on the Swing event
 * thread. The finish listener goes into the listener list after the importer is constructed,
 * because it refers to the importer, and before execute() starts the work.
 */
package hec2.fia.agriculture.nass.example;

import hec.map.crs.CRS;

import hec2.fia.agriculture.nass.importer.NassTiffImporter;
import hec2.fia.agriculture.nass.importer.TiffProvider;
import hec2.fia.agriculture.nass.importer.clipmethod.CropSelectionRecordClipMethod;
import hec2.fia.agriculture.nass.importer.tiffproviders.ExistingFileTiffProvider;
import hec2.fia.agriculture.nass.importer.tiffproviders.NassWebServiceTiffProvider;
import hec2.fia.agriculture.nass.ui.CropSelectionRecord;
import hec2.fia.agriculture.nass.ui.CropSelectionTableModel;
import hec2.fia.agriculture.nass.ui.ImportCropRecordMethod;
import hec2.fia.agriculture.nass.ui.methods.NassCdlTifInputMethod;
import hec2.fia.agriculture.nass.ui.methods.StudyAreaInputMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.locationtech.jts.geom.GeometryFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * The host's part, in short: the crops of a CDL GeoTIFF (.tif) or of a study area (.shp) shown in a
 * table, the user's pick of them, then the import of the CDL raster clipped to those crops.
 * Arguments: the input (.tif or .shp) and the target .tif
 */
public class NassImportExample
{
	public static void main(String[] args) throws Exception
	{
		File input = new File(args[0]);
		File target = new File(args[1]);
		// A .shp suffix in any letter case selects the study-area path; any other name, whatever
		// its extension, is read as a CDL GeoTIFF.
		boolean studyArea = input.getName().toLowerCase().endsWith(".shp");
		ImportCropRecordMethod method = studyArea ? new StudyAreaInputMethod(input) : new NassCdlTifInputMethod(input);
		List<CropSelectionRecord> records = method.getCropSelectionRecords();
		// For a study area the raster comes from the CDL web service for the shapefile's bounds,
		// while a GeoTIFF input is itself the raster.
		TiffProvider provider = studyArea ? studyAreaTiffProvider(input) : new ExistingFileTiffProvider(input);

		SwingUtilities.invokeLater(() ->
		{
			CropSelectionTableModel model = new CropSelectionTableModel();
			model.setData(records);
			JTable table = new JTable(model);
			// Cancelling or closing the dialog ends the program with status 0 before anything is
			// imported.
			if (JOptionPane.showConfirmDialog(null, new JScrollPane(table), "Select the crops to import",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			{
				System.exit(0);
			}
			List<CropSelectionRecord> selected = new ArrayList<>();
			// View rows are turned into model indexes so that the right record is taken even if
			// the table view is sorted or filtered.
			for (int row : table.getSelectedRows())
			{
				selected.add(model.getCropSelectionRecord(table.convertRowIndexToModel(row)));
			}
			// The monitor's range is 0 to 100, so the importer's progress is expected as a
			// percentage.
			ProgressMonitor monitor = new ProgressMonitor(null, "Importing the CDL", "", 0, 100);
			List<NassTiffImporter.Finished> listeners = new ArrayList<>();
			NassTiffImporter importer = new NassTiffImporter(provider, Collections.singletonList(new CropSelectionRecordClipMethod(selected)),
				target, null, monitor, listeners);
			listeners.add(() ->
			{
				try
				{
					// get() gives the outcome of the import, and an exception from it is printed
					// with its message; either way the program then exits.
					importer.get();
					System.out.println("Imported the selected crops to " + target.getAbsolutePath());
				}
				catch (Exception ex)
				{
					System.out.println("The import failed: " + ex.getMessage());
				}
				System.exit(0);
			});
			importer.execute();
		});
	}

	/**
	 * The CDL GeoTIFF of the study area's bounds, from the CDL service
	 */
	private static TiffProvider studyAreaTiffProvider(File shapefile) throws Exception
	{
		FileDataStore store = FileDataStoreFinder.getDataStore(shapefile);
		CoordinateReferenceSystem crs = store.getSchema().getCoordinateReferenceSystem();
		// The bounds of all features become one rectangle polygon, and the shapefile's CRS is
		// carried into the hec.map CRS type through its WKT, or passed as null when the shapefile
		// has none.
		return new NassWebServiceTiffProvider(new GeometryFactory().toGeometry(store.getFeatureSource().getFeatures().getBounds()),
			crs != null ? CRS.getDefault().parseWkt(crs.toWKT()) : null);
	}
}
