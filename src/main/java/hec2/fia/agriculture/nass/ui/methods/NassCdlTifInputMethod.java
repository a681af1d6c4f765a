package hec2.fia.agriculture.nass.ui.methods;

import au.com.bytecode.opencsv.CSVReader;

import hec2.fia.agriculture.nass.ui.CropSelectionRecord;
import hec2.fia.agriculture.nass.ui.ImportCropRecordMethod;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFinder;

/**
 * A representation of a Geotiff file used to get the needed information for
 * NASS import records
 *
 */
public class NassCdlTifInputMethod implements ImportCropRecordMethod {
	/**
	 * Only set by the constructor; a null file makes getCropSelectionRecords fail with an
	 * IOException before anything is read.
	 */
	File mFile = null;
	byte[] bytes = new byte[0];

	public NassCdlTifInputMethod(File file) { mFile = file; }

	@Override
	public List<CropSelectionRecord> getCropSelectionRecords() throws IOException {
		if (mFile == null) {
			throw new IOException("NASS TIFF file is undefined.");
		}

		// Read one tile at a time and only keep the tally
		ImageInputStream iis = ImageIO.createImageInputStream(mFile);
		// Checking the header first gives a clear IOException for a non-TIFF file, before the
		// format lookup and coverage read.
		if (!isValidTiffFile(iis)) {
			throw new IOException("Invalid Tiff File: " + mFile.getAbsolutePath());
		}
		iis.close();

		// Let's read this file with GeoTools
		AbstractGridFormat format = GridFormatFinder.findFormat(mFile);
		AbstractGridCoverage2DReader reader = format.getReader(mFile);
		GridCoverage2D read = reader.read(null);

		RenderedImage renderedImage = read.getRenderedImage();
		int numXTiles = renderedImage.getNumXTiles();
		int numYTiles = renderedImage.getNumYTiles();
		int tWidth = renderedImage.getTileWidth();
		int tHeight = renderedImage.getTileHeight();

		// we need to conver the crop category from int to string
		Map<Integer, String> cropIdNameMap = getCropIdNameMap();
		// Keyed by pixel value, so each crop id gets exactly one record however many tiles it
		// appears in.
		Map<Integer, CropSelectionRecord> countMap = new HashMap<>();
		int value[] = new int[1];
		for (int i = 0; i < numXTiles; i++) {
			for (int j = 0; j < numYTiles; j++) {
				Raster tile = renderedImage.getTile(i, j);
				// update our statistics
				for (int x = 0; x < tile.getWidth(); x++) {
					for (int y = 0; y < tile.getHeight(); y++) {
						// Tile rasters use image-wide coordinates, so the tile offset is added.
						// For example, with 256-pixel tiles, x=3 in tile i=2 reads column 515. The
						// same one-element array is reused for every pixel.
						value = tile.getPixel(i * tWidth + x, j * tHeight + y, value);
						if (value[0] == 0) {
							continue; // nodata
						}
						// we have valid data. calculate stats
						CropSelectionRecord csr = countMap.get(value[0]);
						if (csr == null) {
							csr = new CropSelectionRecord();
							csr.setId(value[0]);
							// Acreage is set only after all tiles are counted, from the final
							// count.
							csr.setAcreage(0); // unitless. will be determined at end
							csr.setCount(1);
							String category = cropIdNameMap.get(value[0]);
							// Ids missing from Crops.txt get an empty category instead of null.
							csr.setCategory(category != null ? category.trim() : "");
							countMap.put(value[0], csr);
						} else {
							csr.setCount(csr.getCount() + 1);
						}
					}
				}
			}
		}
		List<CropSelectionRecord> records = new ArrayList<>();

		Iterator<CropSelectionRecord> iterator = countMap.values().iterator();
		while (iterator.hasNext()) {
			CropSelectionRecord next = iterator.next();
			// Acreage is count times a fixed factor. For example, 1000 pixels gives about 222.39.
			next.setAcreage((float) (next.getCount() * 0.222394857553719));
			records.add(next);
		}

		// Disposing the coverage and reader afterward releases the raster data held by GeoTools.
		read.dispose(true);
		reader.dispose();

		return records;
	}

	/**
	 * Loads id-to-name pairs from Crops.txt in this class's package folder on the system class
	 * path. Each row needs a numeric first column and a second column. If an id repeats, the later
	 * row wins.
	 */
	private Map<Integer, String> getCropIdNameMap() throws IOException {
		Map<Integer, String> map = new HashMap<>();
		String packageName = this.getClass().getPackage().getName();
		String resource = packageName.replace('.', '/') + "/Crops.txt";
		InputStream rstream = ClassLoader.getSystemResourceAsStream(resource);
		try (CSVReader cSVReader = new CSVReader(new InputStreamReader(rstream))) {
			List<String[]> readAll = cSVReader.readAll();
			for (int i = 0; i < readAll.size(); i++) {
				String[] strings = readAll.get(i);
				map.put(Integer.valueOf(strings[0]), strings[1]);
			}
		}
		return map;
	}

	/**
	 * determine if this file is a valid tiff by checking its header bytes.
	 */
	private boolean isValidTiffFile(ImageInputStream iis) throws IOException {
		byte[] valid = new byte[4];
		// Mark and reset leave the stream position where it was, so the four-byte check does not
		// consume the header.
		iis.mark();
		iis.readFully(valid);
		iis.reset();
		return (valid[0] == 73 && valid[1] == 73 && valid[2] == 42 && valid[3] == 0) // Valid TIFF header (little endian)
				|| (valid[0] == 77 && valid[1] == 77 && valid[2] == 0 && valid[3] == 42) // Valid TIFF header (big endian)
				|| (valid[0] == 73 && valid[1] == 73 && valid[2] == 43 && valid[3] == 0) // Valid BigTIFF header (little endian)
				|| (valid[0] == 77 && valid[1] == 77 && valid[2] == 0 && valid[3] == 43); // Valid BigTIFF header (big endian)
	}

	/**
	 * Command-line check: prints the tally for the TIFF named by the first argument.
	 */
	public static void main(String args[]) throws IOException {
		for (CropSelectionRecord record : new NassCdlTifInputMethod(new File(args[0])).getCropSelectionRecords()) {
			System.out.printf("%5d\t: %30s\t: %10d\t: %12.2f%n", record.getId(), record.getCategory(), record.getCount(), record.getAcreage());
		}
	}
}
