/*
 * Builds small GeoTIFF and shapefile fixtures for the tests and reads GeoTIFFs back into grids.
 * writeTiff paints an int grid into an 8-bit grey image, places it in EPSG:5070 with x as easting,
 * and writes it to disk. read and cells reverse that, so cells(read(writeTiff(...))) gives back
 * the grid that was written. writeShapefile packs the shapefile parts for one rectangle by hand,
 * and the .shp and .shx files share the 100-byte header that shapefileHeader builds.
 */
package hec2.fia.agriculture.nass;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.gce.geotiff.GeoTiffWriter;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;

/**
 * Writes and reads the small CDL GeoTIFFs of the tests: CDL Albers, 30 m cells, top left corner at
 * (X0, Y0), cells[row][column] holding crop ids; and shapefiles of one box.
 */
public final class CdlFiles
{
	/**
	 * With CELL = 30, a grid of r rows and c columns spans x from X0 to X0 + 30c and y from Y0 -
	 * 30r to Y0. For example, a 3x3 grid covers x -2100000..-2099910 and y 1999920..2000010.
	 */
	public static final double X0 = -2100000, Y0 = 2000010, CELL = 30;

	public static File writeTiff(File dir, String name, int[][] cells) throws Exception
	{
		// TYPE_BYTE_GRAY holds one band of 0..255, so crop ids must fit in that range. The width
		// is taken from row 0, so every row must be as long as the first.
		BufferedImage image = new BufferedImage(cells[0].length, cells.length, BufferedImage.TYPE_BYTE_GRAY);
		for (int row = 0; row < cells.length; row++)
		{
			image.getRaster().setPixels(0, row, cells[row].length, 1, cells[row]);
		}
		// The true flag forces longitude-first order, so x is easting. Y0 is the top edge, and row
		// 0 is the northernmost row.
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
			// The raster from getData need not start at (0,0), so rows are read from getMinX and
			// getMinY rather than from 0.
			raster.getPixels(raster.getMinX(), raster.getMinY() + row, cells[row].length, 1, cells[row]);
		}
		return cells;
	}

	/**
	 * Writes a shapefile (.shp, .shx, .dbf, .prj) of one polygon, the box, in the box's CRS.
	 */
	public static File writeShapefile(File dir, String name, ReferencedEnvelope box) throws IOException
	{
		// Record 1 has 64 words (128 bytes) of content: shape type 5, its box, one part, five
		// points and a part start of 0. The record header is big-endian and the content
		// little-endian. The point list begins and ends at the lower left corner, which closes the
		// ring, so the file is 100 + 8 + 128 = 236 bytes.
		ByteBuffer shp = shapefileHeader(236, box).putInt(1).putInt(64).order(ByteOrder.LITTLE_ENDIAN).putInt(5)
			.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY()).putInt(1).putInt(5).putInt(0);
		for (double coordinate : new double[] {box.getMinX(), box.getMinY(), box.getMinX(), box.getMaxY(), box.getMaxX(), box.getMaxY(),
			box.getMaxX(), box.getMinY(), box.getMinX(), box.getMinY()})
		{
			shp.putDouble(coordinate);
		}
		// The index holds one entry: offset 50 words (byte 100, where record 1 starts) and length
		// 64 words, giving 100 + 8 = 108 bytes.
		ByteBuffer shx = shapefileHeader(108, box).putInt(50).putInt(64);
		// dBase III: one record of one numeric field ID
		ByteBuffer dbf = ByteBuffer.allocate(71).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {3, 126, 1, 1}).putInt(1).putShort((short) 65).putShort((short) 5)
			.position(32).put("ID".getBytes()).position(43).put((byte) 'N').position(48).put((byte) 4).position(64).put((byte) 0x0D).put("    1".getBytes()).put((byte) 0x1A);
		Files.write(new File(dir, name + ".shx").toPath(), shx.array());
		Files.write(new File(dir, name + ".dbf").toPath(), dbf.array());
		Files.writeString(new File(dir, name + ".prj").toPath(), box.getCoordinateReferenceSystem().toWKT());
		return Files.write(new File(dir, name + ".shp").toPath(), shp.array()).toFile();
	}

	/**
	 * Builds the shared 100-byte header. File code 9994 and the file length in 16-bit words (236
	 * gives 118) are written big-endian at bytes 0 and 24. Version 1000, shape type 5 and the box
	 * are written little-endian from byte 28, and the Z and M ranges stay zero. The buffer is
	 * returned at byte 100 in big-endian order, ready for a record header.
	 */
	private static ByteBuffer shapefileHeader(int length, ReferencedEnvelope box)
	{
		ByteBuffer header = ByteBuffer.allocate(length).putInt(9994).position(24).putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(5)
			.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
		return header.position(100).order(ByteOrder.BIG_ENDIAN);
	}
}
