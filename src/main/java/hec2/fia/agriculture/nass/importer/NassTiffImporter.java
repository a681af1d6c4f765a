/*
 * Reads a NASS GeoTIFF supplied by a TiffProvider on a SwingWorker background thread and zeroes
 * nonzero pixels whose crop id a ClippingMethod asks to clip. It can resample the result into a
 * target coordinate system, then writes a GeoTIFF plus a .prj file holding the WKT. Progress flows
 * from ProgressPublisherImpl through publish to process on the EDT, which forwards it to an
 * optional ProgressMonitor and turns its cancel button into cancel(true). Work is split into two
 * phases tracked by currentProgressPhase: phase 0 while the provider fetches the file, and phase 1
 * for clipping and writing. Finished listeners are called from done once the work ends.
 */
package hec2.fia.agriculture.nass.importer;

import hec.map.crs.CRSException;
import hec.map.crs.CoordinateReferenceSystem;

import hec2.fia.agriculture.nass.ProgressPublisher;
import hec2.fia.agriculture.nass.importer.tiffproviders.ExistingFileTiffProvider;

import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.WritableRenderedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.TiledImage;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFinder;
import org.geotools.coverage.processing.CoverageProcessor;
import org.geotools.util.factory.Hints;
import org.geotools.gce.geotiff.GeoTiffFormat;
import org.geotools.geometry.Envelope2D;
import org.geotools.referencing.CRS;
import org.opengis.coverage.grid.GridCoverageWriter;
import org.opengis.coverage.processing.Operation;
import org.opengis.coverage.processing.OperationNotFoundException;
import org.opengis.geometry.DirectPosition;
import org.opengis.parameter.InvalidParameterValueException;
import org.opengis.parameter.ParameterNotFoundException;
import org.opengis.parameter.ParameterValue;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * Imports a NASS Tiff file.
 */
public class NassTiffImporter extends SwingWorker<Boolean, NassTiffImporter.ProgressChunk>
{

	TiffProvider mTiffFileProvider;
	List<ClippingMethod> mClippingMethods;
	File mTargetFile;
	CoordinateReferenceSystem mTargetCrs;
	ProgressMonitor mProgressMonitor;
	List<Finished> mListeners;

	/**
	 * Null clipping or listeners become empty lists, so later loops need no null checks; targetCrs
	 * and pm may be null, while provider and targetFile are used without checks.
	 */
	public NassTiffImporter(TiffProvider provider, List<ClippingMethod> clipping, File targetFile, CoordinateReferenceSystem targetCrs, ProgressMonitor pm, List<Finished> listeners)
	{
		mTiffFileProvider = provider;

		if(clipping != null)
		{
			mClippingMethods = clipping;
		}
		else
		{
			mClippingMethods = Collections.EMPTY_LIST;
		}

		mTargetFile = targetFile;
		mTargetCrs = targetCrs;
		mProgressMonitor = pm;
		if (listeners != null)
		{
			mListeners = listeners;
		}
		else
		{
			mListeners = Collections.EMPTY_LIST;
		}

	}

	/**
	 * Overall progress is split evenly across these phases; currentProgressPhase is advanced by
	 * doInBackground and read by ProgressPublisherImpl.
	 */
	int progressPhases = 2;
	int currentProgressPhase = 0;
	public static final String OVERRIDE_CRS_SWITCH = "org.geotools.gce.geotiff.override.crs";
	/**
	 * Runs once at class load, so the JAI and GeoTIFF properties are in place before any reader is
	 * created.
	 */
	static
	{
		System.setProperty("com.sun.media.jai.disableMediaLib", "true");
		System.setProperty(OVERRIDE_CRS_SWITCH, "True");
	}

	/**
	 * One progress update carried from publish on the worker thread to process on the EDT.
	 */
	protected class ProgressChunk
	{
		public String message = "";
		public int progress = 0;
	}

	private class ProgressPublisherImpl implements ProgressPublisher
	{
		@Override
		public void setProgress(int progress, String note)
		{
			ProgressChunk pc = new ProgressChunk();
			// Maps a 0-100 value within the current phase onto the whole task, e.g. phase 1 with
			// progress 75 gives 50 + 75/2 = 50 + 37 = 87.
			pc.progress = (int) (currentProgressPhase * 100.0/progressPhases + progress / progressPhases);
			pc.message = note;
			publish(pc);
		}

		@Override
		public boolean isCanceled()
		{
			return NassTiffImporter.this.isCancelled();
		}
	}


	/**
	 * SwingWorker calls this on the EDT after doInBackground ends, whether it returned, threw or
	 * was cancelled; null entries in the listener list are skipped.
	 */
	@Override
	protected void done()
	{
		for (int i = 0; i < mListeners.size(); i++)
		{
			Finished finished = mListeners.get(i);
			if(finished != null)
			{
				finished.finished();
			}

		}
	}



	@Override
	public Boolean doInBackground() throws Exception
	{
		ProgressPublisher pp = new ProgressPublisherImpl();
		// Runs in phase 0, so the provider's own 0-100 progress shows as 0-50 overall.
		File inputTiffFile = mTiffFileProvider.getTiffFile(pp);

		if (inputTiffFile == null)
		{
			throw new IOException("NASS TIFF file is undefined.");
		}

		// The stream is only used for the header check and is closed before GeoTools opens the
		// file itself.
		try (ImageInputStream iis = ImageIO.createImageInputStream(inputTiffFile))
		{
			if (!isValidTiffFile(iis))
			{
				throw new IOException("Invalid Tiff File: " + inputTiffFile.getAbsolutePath());
			}
		}
		currentProgressPhase = 1;

        // Read the NASS Raster Layer.
		int progress=0;
        final AbstractGridFormat format = GridFormatFinder.findFormat(inputTiffFile);
        AbstractGridCoverage2DReader reader = format.getReader(inputTiffFile);

        // Read the input coverage
        final GridCoverage2D read = reader.read(null);
		final RenderedImage renderedImage = read.getRenderedImage();
        final int numXTiles = renderedImage.getNumXTiles();
		final int numYTiles = renderedImage.getNumYTiles();
		int tWidth = renderedImage.getTileWidth();
		int tHeight = renderedImage.getTileHeight();
		final Point2D cropLocation = new Point2D.Double();
		int[] value = new int[1];
		final GridCoordinates2D gridCoordinate = new GridCoordinates2D();
		WritableRenderedImage image = new TiledImage(renderedImage, true);

		for (int xtile = 0; xtile < numXTiles; xtile++)
		{
			// Clipping takes the first half of phase 1, e.g. 10 x-tiles at xtile 5 gives 25, shown
			// as 50 + 12 = 62 overall.
			progress = xtile * 100 / (numXTiles * 2);
			pp.setProgress(progress,"Clipping Tif File");
			for (int ytile = 0; ytile < numYTiles; ytile++ )
			{
				WritableRaster tile = image.getWritableTile(xtile, ytile);
				for (int x = 0; x < tile.getWidth(); x++ )
				{
					for (int y = 0; y < tile.getHeight(); y++)
					{
						// Tile-local x and y are offset by the tile origin to get image pixel
						// coordinates.
						int xTarget = xtile * tWidth + x;
						int yTarget = ytile * tHeight + y;
						value = tile.getPixel(xTarget,yTarget,value);
						// Pixels with value 0 are not passed to the clipping methods.
						if (value[0] != 0)
						{
							gridCoordinate.x = xTarget;
							gridCoordinate.y = yTarget;

							DirectPosition gridToWorld;
							try
							{
								gridToWorld = read.getGridGeometry().gridToWorld(gridCoordinate);
							}
							catch (TransformException ex)
							{
								Logger.getLogger(NassTiffImporter.class.getName()).log(Level.SEVERE, null, ex);
								// A pixel whose location cannot be transformed is logged and left
								// unchanged.
								continue;
							}
							cropLocation.setLocation(gridToWorld.getOrdinate(0),gridToWorld.getOrdinate(1));
							// The world location of the pixel is passed with its crop id, e.g. a
							// pixel of value 5 that any method clips is written back as 0.
							value[0] = isClipped(value[0],cropLocation)  ? 0 : value[0];
							tile.setPixel(xTarget, yTarget, value);
						}
					}
				}
			}
		}

		GridCoverageWriter writer = new GeoTiffFormat().getWriter(mTargetFile);

		// Write tiff file
		GridCoverageFactory factory =  new GridCoverageFactory();
		GridCoverage2D cd = null;
		// With no target CRS the clipped image keeps the source grid geometry.
		if (mTargetCrs != null)
		{
			try
			{
				org.opengis.referencing.crs.CoordinateReferenceSystem crs = CRS.parseWKT(mTargetCrs.toWKT());
				// The lenient flag lets a transform be found even when datum shift information is
				// missing.
				MathTransform mathTransform = CRS.findMathTransform(read.getCoordinateReferenceSystem(), crs, true);

				// An identity transform means the CRSs match, so resampling is skipped.
				if (!mathTransform.isIdentity())
				{
					final Envelope2D extent = read.getEnvelope2D();
					progress =  75;
					pp.setProgress(progress,"Running Coordinate Transform");

					GridCoverage2D coverage = factory.create("", image, new Envelope2D(read.getCoordinateReferenceSystem(),
							extent.getMinX(), extent.getMinY(), extent.getWidth(), extent.getHeight()));
					CoverageProcessor processor = CoverageProcessor.getInstance();

					final Operation ops = processor.getOperation("Resample");
					final ParameterValueGroup parameters = ops.getParameters();
					parameters.parameter("Source").setValue(coverage);
					parameters.parameter("CoordinateReferenceSystem").setValue(crs);
					Hints hints = new Hints(Hints.LENIENT_DATUM_SHIFT,Boolean.TRUE);
					// Resample reprojects the clipped coverage, and LENIENT_DATUM_SHIFT lets it
					// proceed without exact datum shift data.
					cd = (GridCoverage2D) processor.doOperation(parameters, hints);
				}
				else
				{
					cd = factory.create("", image, read.getGridGeometry(), read.getSampleDimensions(),
							null, new HashMap<>());
				}
			}
			catch (FactoryException | OperationNotFoundException |  ParameterNotFoundException | InvalidParameterValueException ex)
			{
				Logger.getLogger(NassTiffImporter.class.getName()).log(Level.SEVERE,ex.getMessage(),ex);
				// CRS and operation failures are rethrown as IOException, so the worker ends with
				// that exception.
				throw new IOException(ex.getMessage(),ex);

			}
		}
		else
		{
			 cd = factory.create("", image, read.getGridGeometry(), read.getSampleDimensions(),
						null, new HashMap<>());

		}

		progress =  90;
		// The source coverage and reader are released only after cd has been built from the
		// clipped image.
		read.dispose(true);
		reader.dispose();
		pp.setProgress(progress, "Writing Tif Data");

		try
		{
			 // The WRITE_TFW parameter is passed at its default value.
			 ParameterValue<Boolean> createValue = GeoTiffFormat.WRITE_TFW.createValue();
			 writer.write(cd, new ParameterValue[] {createValue});

			 // The .prj name replaces "tif" in the target name, e.g. "out.tif" becomes "out.prj",
			 // and is placed in the same directory.
			 File prj = new File(mTargetFile.getParent(), mTargetFile.getName().replace("tif", "prj"));
			 BufferedWriter outW = new BufferedWriter(new FileWriter(prj));
			 try
			 {
				outW.write(cd.getCoordinateReferenceSystem().toWKT());
			 }

			 finally
			 {
				 outW.close();
			 }


		}
		finally
		{
			try
			{
				// Errors from dispose are swallowed, so an exception from the write itself is the
				// one that propagates.
				writer.dispose();
			}
			catch(Throwable ignore){}

		}
		pp.setProgress(100, "Finished");

        return null;

    }

	/**
	 * Returns true as soon as any clipping method clips the crop; with an empty list nothing is
	 * clipped.
	 */
	private boolean isClipped(long cropId, Point2D location)
	{

		for (int i = 0; i < mClippingMethods.size(); i++)
		{
			ClippingMethod clippingMethod = mClippingMethods.get(i);
			if(clippingMethod.clipCrop(cropId,location))
			{
				return true;
			}
		}
		return false;

	}

	/**
	 * Checks the first four bytes for the TIFF byte-order marks "II" or "MM" followed by 42
	 * (classic TIFF) or 43 (BigTIFF); mark and reset leave the stream position unchanged, and a
	 * file shorter than four bytes makes readFully throw.
	 */
	private boolean isValidTiffFile(ImageInputStream stream) throws IOException
	{
		byte[] b = new byte[4];
		stream.mark();
		stream.readFully(b);
		stream.reset();
		return (b[0] == (byte) 'I' && b[1] == (byte) 'I' && b[2] == (byte) 42 && b[3] == 0) ||
			(b[0] == (byte) 'M' && b[1] == (byte) 'M' && b[2] == 0 && b[3] == (byte) 42) ||
			(b[0] == (byte) 'I' && b[1] == (byte) 'I' && b[2] == (byte) 43 && b[3] == 0) ||
			(b[0] == (byte) 'M' && b[1] == (byte) 'M' && b[2] == 0 && b[3] == (byte) 43);
	}

	/**
	 * Get the extension (e.g. "office" from "FILE.office") from a path
	 *
	 * @param path the path
	 * @return the extension or the empty String
	 */
	public String getExtension(String path)
	{
		// Uses the last dot anywhere in the path, e.g. "a.b/c" gives "b/c".
		int idx = path.lastIndexOf('.');
		if (idx < 0)
		{
			return "";
		}
		return path.substring(idx + 1);
	}

	/**
	 * Runs on the EDT with all chunks published since the previous call; with no ProgressMonitor
	 * the updates are dropped.
	 */
	@Override
	protected void process(List<ProgressChunk> chunks)
	{

		for (int i = 0; i < chunks.size(); i++)
		{
			ProgressChunk progressChunk = chunks.get(i);
			if (mProgressMonitor != null)
			{
				mProgressMonitor.setProgress(progressChunk.progress);
				mProgressMonitor.setNote(progressChunk.message);
			}
		}

		if (mProgressMonitor != null && mProgressMonitor.isCanceled())
		{
			// Cancelling interrupts the worker, and ProgressPublisherImpl.isCanceled then reports
			// true to the provider.
			cancel(true);
		}

	}

	/**
	 * Implementers of this method will be informed by {@link NassTiffImporter} of completion
	 */
	public interface Finished
	{
		/**
		 * Finished method will be invoked on the <b>EDT</b> thread when {@link NassTiffImporter} has completed.
		 */
		void finished();
	}

	/**
	 * Imports args[0] into args[1] with no clipping, reprojecting into an Albers Equal-Area CRS,
	 * then prints the written file's envelope and CRS.
	 */
	public static void main(String[] args) throws Exception, CRSException
	{
		File source = new File(args[0]);
		File target = new File(args[1]);
		List<ClippingMethod> cms = Collections.EMPTY_LIST;
		CoordinateReferenceSystem crs = hec.map.crs.CRS.getDefault().parseWkt("PROJCS[\"Albers Equal-Area Conic (SHG)\", \n" +
"  GEOGCS[\"GEOCS\", \n" +
"    DATUM[\"GRS 1980(NAD83)\", \n" +
"      SPHEROID[\"GRS80\", 6378137.0, 298.257222101]], \n" +
"    PRIMEM[\"Greenwich\", 0.0], \n" +
"    UNIT[\"degree\", 0.017453292519943295], \n" +
"    AXIS[\"Geodetic longitude\", EAST], \n" +
"    AXIS[\"Geodetic latitude\", NORTH]], \n" +
"  PROJECTION[\"Albers_Conic_Equal_Area\"], \n" +
"  PARAMETER[\"central_meridian\", -96.0], \n" +
"  PARAMETER[\"latitude_of_origin\", 23.0], \n" +
"  PARAMETER[\"standard_parallel_1\", 29.5], \n" +
"  PARAMETER[\"false_easting\", 0.0], \n" +
"  PARAMETER[\"false_northing\", 0.0], \n" +
"  PARAMETER[\"standard_parallel_2\", 45.5], \n" +
"  UNIT[\"foot_survey_us\", 0.3048], \n" +
"  AXIS[\"X\", EAST], \n" +
"  AXIS[\"Y\", NORTH]]");
		NassTiffImporter importer = new NassTiffImporter(new ExistingFileTiffProvider(source),cms,target,crs, null,null);

		// Calls doInBackground directly on this thread instead of executing the worker, so done
		// and the listeners are not invoked.
		importer.doInBackground();

		AbstractGridFormat format = GridFormatFinder.findFormat(target);
		AbstractGridCoverage2DReader reader = format.getReader(target);
		GridCoverage2D read = reader.read(null);
		System.out.println(read.getEnvelope());
		System.out.println(read.getCoordinateReferenceSystem().toWKT());
	}


}
