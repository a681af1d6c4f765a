/*
 * Checks that NassCdlTifInputMethod tallies a CDL GeoTIFF into one record per crop id, with count,
 * category name and acreage. It also checks that a null file or a file that is not a TIFF gives an
 * IOException.
 */
package hec2.fia.agriculture.nass.ui.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hec2.fia.agriculture.nass.CdlFiles;
import hec2.fia.agriculture.nass.ui.CropSelectionRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NassCdlTifInputMethodTest
{
	@TempDir
	File mDir;

	@Test
	void talliesEachCropOfTheGeoTiff() throws Exception
	{
		// The grid holds id 1 in 4 cells, 5 in 2 and 24 in 1, plus two 0 cells. The map is
		// expected to hold 3 entries, so id 0 must yield no record.
		File tiff = CdlFiles.writeTiff(mDir, "cdl", new int[][] {{1, 1, 5}, {0, 1, 5}, {24, 0, 1}});

		Map<Long, CropSelectionRecord> records = new NassCdlTifInputMethod(tiff).getCropSelectionRecords().stream()
			.collect(Collectors.toMap(CropSelectionRecord::getId, Function.identity()));

		assertEquals(3, records.size());
		assertEquals(4, records.get(1L).getCount());
		assertEquals("Corn", records.get(1L).getCategory());
		assertEquals(2, records.get(5L).getCount());
		assertEquals("Soybeans", records.get(5L).getCategory());
		assertEquals("Winter Wheat", records.get(24L).getCategory());
		// Each 30 m cell is 900 m², and 900 / 4046.8564224 ≈ 0.2223949 acres, so 4 corn cells come
		// to about 0.8895794 acres.
		assertEquals(4 * 0.222394857553719, records.get(1L).getAcreage(), 1e-6);
	}

	@Test
	void aMissingOrNonTiffFileIsAnIOException() throws Exception
	{
		File text = new File(mDir, "not.tif");
		Files.writeString(text.toPath(), "not a tiff");

		assertThrows(IOException.class, () -> new NassCdlTifInputMethod(null).getCropSelectionRecords());
		assertThrows(IOException.class, () -> new NassCdlTifInputMethod(text).getCropSelectionRecords());
	}
}
