/*
 * Exercises the web-service paths against a CDLService started once on a 4x4 layer at a free local
 * port. Its redirect URL is placed in the nass.redirect.url system property for the whole class.
 * Study-area statistics come from a shapefile through StudyAreaInputMethod, and the GeoTIFF comes
 * from NassWebServiceTiffProvider and is tallied by NassCdlTifInputMethod; both must show the same
 * two crops. Further tests cover a cancelled download, a reply that is an HTML page, and the
 * nass.data.year property reaching the GetCDLFile request.
 */
package hec2.fia.agriculture.nass.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.gmu.csiss.cropscape.CDLService;

import hec2.fia.agriculture.nass.CdlFiles;
import hec2.fia.agriculture.nass.ProgressPublisher;
import hec2.fia.agriculture.nass.importer.NassTiffImporter;
import hec2.fia.agriculture.nass.importer.tiffproviders.NassWebServiceTiffProvider;
import hec2.fia.agriculture.nass.ui.CropSelectionRecord;
import hec2.fia.agriculture.nass.ui.methods.NassCdlTifInputMethod;
import hec2.fia.agriculture.nass.ui.methods.StudyAreaInputMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.geotools.geometry.jts.JTS;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 3 and 4 against the CDL service stand-in, on a study area of the middle four cells:
 * three of corn (1), one of soybeans (5).
 */
class NassWebServiceTest
{
	@TempDir
	static File sDir;
	static CDLService sService;
	static ReferencedEnvelope sStudyArea;

	@BeforeAll
	static void startService() throws Exception
	{
		// The study area's middle 2x2 block is {5,1} over {1,1}, which gives three corn cells and
		// one soybean cell.
		File layer = CdlFiles.writeTiff(sDir, "layer", new int[][] {{1, 5, 24, 36}, {5, 5, 1, 36}, {24, 1, 1, 0}, {36, 36, 5, 1}});
		sService = new CDLService(layer, 0);
		System.setProperty("nass.redirect.url", sService.getRedirectUrl());
		// With 30 m cells, x from X0+30 to X0+90 and y from Y0-90 to Y0-30 select columns 1-2 and
		// rows 1-2.
		sStudyArea = new ReferencedEnvelope(CdlFiles.X0 + 30, CdlFiles.X0 + 90, CdlFiles.Y0 - 90, CdlFiles.Y0 - 30, CRS.decode("EPSG:5070", true));
	}

	@AfterAll
	static void stopService()
	{
		System.clearProperty("nass.redirect.url");
		sService.stop();
	}

	/**
	 * Records are keyed by id, so a duplicate id makes toMap throw IllegalStateException. Only ids
	 * 1 and 5 may appear.
	 */
	static void assertStudyAreaCrops(List<CropSelectionRecord> records)
	{
		Map<Long, CropSelectionRecord> crops = records.stream().collect(Collectors.toMap(CropSelectionRecord::getId, Function.identity()));
		assertEquals(2, crops.size(), crops.keySet().toString());
		assertEquals(3, crops.get(1L).getCount());
		assertEquals("Corn", crops.get(1L).getCategory());
		assertEquals(1, crops.get(5L).getCount());
		assertEquals("Soybeans", crops.get(5L).getCategory());
		// 3 corn cells × 0.222394857553719 acres per cell ≈ 0.667185 acres, checked to within
		// 1e-5.
		assertEquals(3 * 0.222394857553719, crops.get(1L).getAcreage(), 1e-5);
	}

	@Test
	void cropStatisticsOfAStudyArea() throws Exception
	{
		File shapefile = CdlFiles.writeShapefile(sDir, "studyArea", sStudyArea);

		assertStudyAreaCrops(new StudyAreaInputMethod(shapefile).getCropSelectionRecords());
	}

	@Test
	void geoTiffOfAStudyArea() throws Exception
	{
		List<String> notes = new ArrayList<>();
		// The provider takes the study polygon and the hec.map.crs form of EPSG:5070, which is
		// made by passing the GeoTools CRS through WKT.
		NassWebServiceTiffProvider provider = new NassWebServiceTiffProvider(JTS.toGeometry(sStudyArea),
			hec.map.crs.CRS.getDefault().parseWkt(sStudyArea.getCoordinateReferenceSystem().toWKT()));

		File tiff = provider.getTiffFile(new Publisher(notes, false));

		assertStudyAreaCrops(new NassCdlTifInputMethod(tiff).getCropSelectionRecords());
		assertTrue(notes.stream().anyMatch(note -> note.startsWith("Total Number of Bytes Downloaded")), notes.toString());

		// cancelled
		assertNull(provider.getTiffFile(new Publisher(notes, true)));
		// The lambda ignores the importer's publisher and passes a cancelled one, so getTiffFile
		// returns null. doInBackground is called directly on this thread, so its IOException
		// arrives unwrapped. The monitor and listener list are null here.
		NassTiffImporter importer = new NassTiffImporter(publisher -> provider.getTiffFile(new Publisher(notes, true)), null, new File(sDir, "t.tif"), null, null, null);
		assertEquals("NASS TIFF file is undefined.", assertThrows(IOException.class, importer::doInBackground).getMessage());
	}

	@Test
	void failsOnAReplyThatIsNoResponse() throws Exception
	{
		File shapefile = CdlFiles.writeShapefile(sDir, "studyArea", sStudyArea);
		// a service that answers GetCDLStat with a page
		File service = new File(sDir, "service");
		service.mkdir();
		// The redirect body is this directory's file: URI, and the file named GetCDLStat in it
		// holds the HTML reply.
		Files.writeString(new File(service, "redirect").toPath(), service.toURI().toString());
		Files.writeString(new File(service, "GetCDLStat").toPath(), "<html><body>Service unavailable</body></html>");
		System.setProperty("nass.redirect.url", new File(service, "redirect").toURI().toString());
		try
		{
			assertThrows(IOException.class, new StudyAreaInputMethod(shapefile)::getCropSelectionRecords);
		}
		finally
		{
			// The property is reset to the running service's URL rather than cleared, because the
			// other tests in the class still rely on it.
			System.setProperty("nass.redirect.url", sService.getRedirectUrl());
		}
	}

	@Test
	void geoTiffOfTheConfiguredYear() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The year property is set and System.out captured before the call, which passes a null
		// publisher. Both are restored in the finally block.
		System.setProperty("nass.data.year", "2015");
		System.setOut(new PrintStream(printed, true));
		try
		{
			new NassWebServiceTiffProvider(JTS.toGeometry(sStudyArea), hec.map.crs.CRS.getDefault().parseWkt(sStudyArea.getCoordinateReferenceSystem().toWKT())).getTiffFile(null);
		}
		finally
		{
			System.setOut(out);
			System.clearProperty("nass.data.year");
		}
		// the requests, as the web service prints them
		assertTrue(printed.toString().matches("(?s).*GetCDLFile\\?[^\\n]*year=2015.*"), printed.toString());
	}

	/**
	 * Adds every note given to setProgress to the shared list, ignoring the progress value, and
	 * answers isCanceled with the flag fixed at construction.
	 */
	static class Publisher implements ProgressPublisher
	{
		final List<String> mNotes;
		final boolean mCanceled;

		Publisher(List<String> notes, boolean canceled)
		{
			mNotes = notes;
			mCanceled = canceled;
		}

		@Override
		public void setProgress(int progress, String note)
		{
			mNotes.add(note);
		}

		@Override
		public boolean isCanceled()
		{
			return mCanceled;
		}
	}
}
