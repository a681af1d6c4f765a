/*
 * Runs NassTiffImporter end to end on a 3x3 CDL GeoTIFF through importCdl. importCdl starts the
 * worker and waits up to a minute for its finished listener. It checks that the listener ran on
 * the Swing event thread, then calls get so that a background failure surfaces as an
 * ExecutionException. The tests cover keeping selected crops, zeroing cells outside an area,
 * reprojecting into a CRS measured in 0.3048 m units, and two failures: a .prj that cannot be
 * written and a provider that gives no file.
 */
package hec2.fia.agriculture.nass.importer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hec2.fia.agriculture.nass.CdlFiles;
import hec2.fia.agriculture.nass.importer.clipmethod.CropSelectionRecordClipMethod;
import hec2.fia.agriculture.nass.importer.clipmethod.GeometryClipMethod;
import hec2.fia.agriculture.nass.importer.tiffproviders.ExistingFileTiffProvider;
import hec2.fia.agriculture.nass.ui.CropSelectionRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.geometry.jts.JTS;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NassTiffImporterTest
{
	/**
	 * Crop ids of the source grid, mixing 1, 5, 24 and 0 so that every test changes some cells and
	 * keeps others.
	 */
	static final int[][] CELLS = {{1, 5, 24}, {5, 1, 0}, {24, 24, 5}};

	@TempDir
	File mDir;

	/**
	 * Filled by the monitor's setNote override. It is read only after the event queue has been
	 * flushed.
	 */
	List<String> mNotes = new ArrayList<>();
	/**
	 * Written by the finished listener and checked once the latch has opened.
	 */
	boolean mFinishedOnEdt;

	/**
	 * Runs the importer as the host does: execute(), then waits for its Finished listener.
	 */
	File importCdl(TiffProvider provider, List<ClippingMethod> clipping, hec.map.crs.CoordinateReferenceSystem crs) throws Exception
	{
		File target = new File(mDir, "target.tif");
		CountDownLatch finished = new CountDownLatch(1);
		ProgressMonitor monitor = new ProgressMonitor(null, "Importing", "", 0, 100)
		{
			@Override
			public void setNote(String note)
			{
				mNotes.add(note);
			}
		};
		// The last argument is the list of finished listeners. This one records whether it ran on
		// the event dispatch thread and then releases the latch.
		NassTiffImporter importer = new NassTiffImporter(provider, clipping, target, crs, monitor, Collections.singletonList(() ->
		{
			mFinishedOnEdt = SwingUtilities.isEventDispatchThread();
			finished.countDown();
		}));
		importer.execute();
		// The latch is awaited before get, so a listener that never fires fails here within 60 s
		// instead of hanging the test.
		assertTrue(finished.await(60, TimeUnit.SECONDS));
		assertTrue(mFinishedOnEdt);
		// get rethrows any background failure wrapped in ExecutionException, which the failure
		// tests then unwrap.
		importer.get();
		return target;
	}

	@Test
	void keepsOnlyTheSelectedCrops() throws Exception
	{
		CropSelectionRecord corn = new CropSelectionRecord();
		corn.setId(1);
		CropSelectionRecord wheat = new CropSelectionRecord();
		wheat.setId(24);
		File source = CdlFiles.writeTiff(mDir, "cdl", CELLS);

		// Selecting ids 1 and 24 zeroes every 5. For example, row 0 {1,5,24} becomes {1,0,24}, and
		// the existing 0 stays 0.
		File target = importCdl(new ExistingFileTiffProvider(source), Collections.singletonList(new CropSelectionRecordClipMethod(List.of(corn, wheat))), null);

		assertArrayEquals(new int[][] {{1, 0, 24}, {0, 1, 0}, {24, 24, 0}}, CdlFiles.cells(CdlFiles.read(target)));
		assertTrue(new File(mDir, "target.prj").isFile());
		// the last notes reach the monitor through process(), on the EDT
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(mNotes.contains("Clipping Tif File"), mNotes.toString());
		assertTrue(mNotes.contains("Finished"), mNotes.toString());
	}

	@Test
	void zeroesTheCellsOutsideTheGeometry() throws Exception
	{
		File source = CdlFiles.writeTiff(mDir, "cdl", CELLS);
		// the left two columns, top two rows
		ReferencedEnvelope area = new ReferencedEnvelope(CdlFiles.X0, CdlFiles.X0 + 60, CdlFiles.Y0 - 60, CdlFiles.Y0, null);

		// At 30 m per cell, the box keeps columns 0-1 and rows 0-1. Column 2 and row 2 turn to 0,
		// for example the 24 at row 0, column 2.
		File target = importCdl(new ExistingFileTiffProvider(source), Collections.singletonList(new GeometryClipMethod(JTS.toGeometry(area))), null);

		assertArrayEquals(new int[][] {{1, 5, 0}, {5, 1, 0}, {0, 0, 0}}, CdlFiles.cells(CdlFiles.read(target)));
	}

	@Test
	void reprojectsToAnotherTargetCrs() throws Exception
	{
		File source = CdlFiles.writeTiff(mDir, "cdl", CELLS);
		// Albers parameters like those of EPSG:5070, but with a linear unit of 0.3048 m, so
		// reprojected coordinates are the metre values divided by 0.3048.
		hec.map.crs.CoordinateReferenceSystem feet = hec.map.crs.CRS.getDefault().parseWkt("PROJCS[\"Albers Equal-Area Conic (SHG)\", "
			+ "GEOGCS[\"GEOCS\", DATUM[\"GRS 1980(NAD83)\", SPHEROID[\"GRS80\", 6378137.0, 298.257222101]], PRIMEM[\"Greenwich\", 0.0], "
			+ "UNIT[\"degree\", 0.017453292519943295], AXIS[\"Geodetic longitude\", EAST], AXIS[\"Geodetic latitude\", NORTH]], "
			+ "PROJECTION[\"Albers_Conic_Equal_Area\"], PARAMETER[\"central_meridian\", -96.0], PARAMETER[\"latitude_of_origin\", 23.0], "
			+ "PARAMETER[\"standard_parallel_1\", 29.5], PARAMETER[\"false_easting\", 0.0], PARAMETER[\"false_northing\", 0.0], "
			+ "PARAMETER[\"standard_parallel_2\", 45.5], UNIT[\"foot_survey_us\", 0.3048], AXIS[\"X\", EAST], AXIS[\"Y\", NORTH]]");

		File target = importCdl(new ExistingFileTiffProvider(source), null, feet);

		GridCoverage2D result = CdlFiles.read(target);
		// X0 = -2100000 m becomes about -6889763.8 in these units, and Y0 = 2000010 m becomes
		// about 6561712.6. Both checks allow 1 unit of slack.
		assertEquals(CdlFiles.X0 / 0.3048, result.getEnvelope2D().getMinX(), 1);
		assertEquals(CdlFiles.Y0 / 0.3048, result.getEnvelope2D().getMaxY(), 1);
		// The written .prj is expected to name the unit "ft" with 0.3048, not the "foot_survey_us"
		// given in the input WKT.
		assertTrue(Files.readString(new File(mDir, "target.prj").toPath()).contains("UNIT[\"ft\", 0.3048]"));
	}

	@Test
	void failsWhenTheProjectionFileCannotBeWritten() throws Exception
	{
		File source = CdlFiles.writeTiff(mDir, "cdl", CELLS);
		// a full disk
		Files.createSymbolicLink(new File(mDir, "target.prj").toPath(), new File("/dev/full").toPath());

		// target.prj links to /dev/full, a Linux device whose writes fail with ENOSPC, so this
		// test needs a system that has that device. The expected text is the JDK's message for
		// that error.
		ExecutionException failure = assertThrows(ExecutionException.class, () -> importCdl(new ExistingFileTiffProvider(source), null, null));
		assertEquals("No space left on device", failure.getCause().getMessage());
	}

	@Test
	void failsWithoutATiffFile()
	{
		// TiffProvider takes a lambda here, and this one returns no file whatever publisher it is
		// given.
		ExecutionException failure = assertThrows(ExecutionException.class, () -> importCdl(publisher -> null, null, null));
		assertEquals("NASS TIFF file is undefined.", failure.getCause().getMessage());
	}
}
