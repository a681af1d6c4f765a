/*
 * Checks that FilterOperation, built from a crop selection clip and a geometry clip, zeroes the
 * cells of unselected crops in a 2x2 CDL coverage. Only soybeans (5) are selected, so the 1 and 24
 * cells become 0 and both 5 cells remain.
 */
package hec2.fia.agriculture.nass.importer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import hec2.fia.agriculture.nass.CdlFiles;
import hec2.fia.agriculture.nass.importer.clipmethod.CropSelectionRecordClipMethod;
import hec2.fia.agriculture.nass.importer.clipmethod.GeometryClipMethod;
import hec2.fia.agriculture.nass.ui.CropSelectionRecord;

import java.io.File;
import java.util.List;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.geometry.jts.JTS;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opengis.parameter.ParameterValueGroup;

class FilterOperationTest
{
	@TempDir
	File mDir;

	@Test
	void setsTheClippedCropIdsToZero() throws Exception
	{
		CropSelectionRecord soybeans = new CropSelectionRecord();
		soybeans.setId(5);
		GridCoverage2D coverage = CdlFiles.read(CdlFiles.writeTiff(mDir, "cdl", new int[][] {{1, 5}, {24, 5}}));
		// a crop without a location is not clipped by a geometry
		GeometryClipMethod nowhere = new GeometryClipMethod(JTS.toGeometry(new ReferencedEnvelope(0, 1, 0, 1, null)));
		// The geometry box (0,0)-(1,1) lies far from the grid at X0, Y0, yet the expected grid
		// still keeps both 5 cells.
		FilterOperation operation = new FilterOperation(List.of(new CropSelectionRecordClipMethod(List.of(soybeans)), nowhere));
		ParameterValueGroup parameters = operation.getParameters();
		// The coverage reaches the operation only through its "Source" parameter, which is taken
		// from the group that getParameters returns.
		parameters.parameter("Source").setValue(coverage);

		GridCoverage2D filtered = (GridCoverage2D) operation.doOperation(parameters, null);

		assertArrayEquals(new int[][] {{0, 5}, {0, 5}}, CdlFiles.cells(filtered));
	}
}
