/*
 * Stand-in for gt-shapefile's ShapefileDataStoreFactory, which is not served. It opens a .shp as a
 * read-only store of one feature: the bounding box of the .shp header, in the CRS of the .prj beside
 * it (none without one), under the file's base name. That is all the NASS importer reads of a study area.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;

import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureWriter;
import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFactorySpi;
import org.geotools.data.Query;
import org.geotools.data.Transaction;
import org.geotools.data.memory.MemoryDataStore;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.JTS;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.geotools.util.URLs;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Unlike gt-shapefile's factory, getParametersInfo lists no parameters, createDataStore(Map) reads
 * only the "url" entry, and createNewDataStore throws instead of creating a shapefile, so this
 * stub can open existing files but never write new ones.
 */
public class ShapefileDataStoreFactory implements FileDataStoreFactorySpi
{
	@Override
	public String[] getFileExtensions()
	{
		return new String[] {".shp"};
	}

	@Override
	public boolean canProcess(URL url)
	{
		return url.getPath().toLowerCase().endsWith(".shp");
	}

	@Override
	public FileDataStore createDataStore(URL url) throws IOException
	{
		return new ShapefileStore(url);
	}

	@Override
	public String getTypeName(URL url)
	{
		String name = URLs.urlToFile(url).getName();
		return name.substring(0, name.length() - 4);
	}

	@Override
	public FileDataStore createDataStore(Map<String, ?> params) throws IOException
	{
		return createDataStore((URL) params.get("url"));
	}

	@Override
	public FileDataStore createNewDataStore(Map<String, ?> params)
	{
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public String getDisplayName()
	{
		return "Shapefile";
	}

	@Override
	public String getDescription()
	{
		return "The bounding box of an ESRI(tm) Shapefile";
	}

	@Override
	public Param[] getParametersInfo()
	{
		return new Param[0];
	}

	@Override
	public boolean isAvailable()
	{
		return true;
	}

	private class ShapefileStore extends MemoryDataStore implements FileDataStore
	{
		ShapefileStore(URL url) throws IOException
		{
			File shp = URLs.urlToFile(url);
			String name = getTypeName(url);
			File prj = new File(shp.getParentFile(), name + ".prj");
			CoordinateReferenceSystem crs;
			try
			{
				crs = prj.exists() ? CRS.parseWKT(new String(Files.readAllBytes(prj.toPath()))) : null;
			}
			catch (FactoryException ex)
			{
				throw new IOException(ex.getMessage(), ex);
			}
			// the header holds xmin, ymin, xmax, ymax from byte 36
			ByteBuffer header;
			try (InputStream in = Files.newInputStream(shp.toPath()))
			{
				header = ByteBuffer.wrap(in.readNBytes(68), 36, 32).order(ByteOrder.LITTLE_ENDIAN);
			}
			double xmin = header.getDouble(), ymin = header.getDouble(), xmax = header.getDouble(), ymax = header.getDouble();

			SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
			builder.setName(name);
			builder.setCRS(crs);
			builder.add("the_geom", Polygon.class);
			SimpleFeatureType type = builder.buildFeatureType();
			addFeature(SimpleFeatureBuilder.build(type, new Object[] {JTS.toGeometry(new ReferencedEnvelope(xmin, xmax, ymin, ymax, crs))}, null));
		}

		@Override
		public SimpleFeatureType getSchema() throws IOException
		{
			return getSchema(getTypeNames()[0]);
		}

		@Override
		public void updateSchema(SimpleFeatureType featureType) throws IOException
		{
			updateSchema(getTypeNames()[0], featureType);
		}

		@Override
		public SimpleFeatureSource getFeatureSource() throws IOException
		{
			return getFeatureSource(getTypeNames()[0]);
		}

		@Override
		public FeatureReader<SimpleFeatureType, SimpleFeature> getFeatureReader() throws IOException
		{
			return getFeatureReader(new Query(getTypeNames()[0]), Transaction.AUTO_COMMIT);
		}

		@Override
		public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(Filter filter, Transaction transaction) throws IOException
		{
			return getFeatureWriter(getTypeNames()[0], filter, transaction);
		}

		@Override
		public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(Transaction transaction) throws IOException
		{
			return getFeatureWriter(getTypeNames()[0], transaction);
		}

		@Override
		public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(Transaction transaction) throws IOException
		{
			return getFeatureWriterAppend(getTypeNames()[0], transaction);
		}
	}
}
