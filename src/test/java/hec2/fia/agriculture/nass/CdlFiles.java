package hec2.fia.agriculture.nass;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.gce.geotiff.GeoTiffWriter;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;

/**
 * Writes and reads the small CDL GeoTIFFs of the tests: CDL Albers, 30 m cells, top left corner at
 * (X0, Y0), cells[row][column] holding crop ids.
 */
public final class CdlFiles
{
	public static final double X0 = -2100000, Y0 = 2000010, CELL = 30;

	public static File writeTiff(File dir, String name, int[][] cells) throws Exception
	{
		BufferedImage image = new BufferedImage(cells[0].length, cells.length, BufferedImage.TYPE_BYTE_GRAY);
		for (int row = 0; row < cells.length; row++)
		{
			image.getRaster().setPixels(0, row, cells[row].length, 1, cells[row]);
		}
		ReferencedEnvelope envelope = new ReferencedEnvelope(X0, X0 + CELL * cells[0].length, Y0 - CELL * cells.length, Y0, CRS.decode("EPSG:5070", true));
		GridCoverage2D coverage = new GridCoverageFactory().create(name, image, envelope);
		File file = new File(dir, name + ".tif");
		GeoTiffWriter writer = new GeoTiffWriter(file);
		writer.write(coverage, null);
		writer.dispose();
		return file;
	}

	public static GridCoverage2D read(File tiff) throws IOException
	{
		return new GeoTiffReader(tiff).read(null);
	}

	public static int[][] cells(GridCoverage2D coverage)
	{
		Raster raster = coverage.getRenderedImage().getData();
		int[][] cells = new int[raster.getHeight()][raster.getWidth()];
		for (int row = 0; row < cells.length; row++)
		{
			raster.getPixels(raster.getMinX(), raster.getMinY() + row, cells[row].length, 1, cells[row]);
		}
		return cells;
	}
}
