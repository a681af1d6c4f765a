/*
 * Sends requests to the NASS CDL web service. A bounding geometry is reprojected into a fixed
 * Albers equal-area CRS and flattened into a comma-separated list of whole-number coordinates.
 * That list is sent, with a year and a method name, to a base URL that is itself read from a
 * redirect link. The XML reply is unmarshalled into GetCDLCSVStatResponse or GetCDLFileResponse,
 * whose returnURL then leads to the CSV statistics or the TIFF. getDefault hands out one shared
 * NassDownloaderImpl, created on the first call.
 */
package hec2.fia.agriculture.nass.webservice;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

import hec.map.crs.CRS;
import hec.map.crs.CRSException;
import hec.map.crs.CoordinateReferenceSystem;
import hec.map.crs.Transform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.geotools.data.DataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;

/**
 * Client for the NASS Cropland Data Layer (CDL) web service.
 */
public abstract class NassWebService {

	static final Logger LOGGER = Logger.getLogger(NassWebService.class.getName());

	/**
	 * The private constructor means only classes nested here, such as NassDownloaderImpl, can
	 * subclass this type.
	 */
	private NassWebService() {
	}
	// lazily created singleton
	private static NassWebService DL = null;

	/**
	 * The first call creates the instance; later calls return that same object.
	 */
	public static NassWebService getDefault() {
		if (DL == null) {
			DL = new NassDownloaderImpl();
		}
		return DL;
	}

	public abstract GetCDLFileResponse downloadNassCdlFile(Geometry bounds, CoordinateReferenceSystem crs) throws IOException;

	public abstract GetCDLCSVStatResponse downloadNassCdlStats(Geometry bounds, CoordinateReferenceSystem crs) throws IOException;

	/**
	 * Downloads from the CDL service, using a base URL read from a redirect
	 * link.
	 */
	private static class NassDownloaderImpl extends NassWebService {

		/**
		 * Target CRS for all request points; it stays null if the WKT below fails to parse, and
		 * the error is only logged.
		 */
		static CoordinateReferenceSystem CDL_REF = null;

		static {
			try {
				 CDL_REF = hec.map.crs.CRS.getDefault().parseWkt("PROJCS[\"USA_Contiguous_Albers_Equal_Area_Conic_USGS_version\",GEOGCS[\"GCS_North_American_1983\",DATUM[\"D_North_American_1983\",SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.017453292519943295]],PROJECTION[\"Albers\"],PARAMETER[\"False_Easting\",0.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",-96.0],PARAMETER[\"Standard_Parallel_1\",29.5],PARAMETER[\"Standard_Parallel_2\",45.5],PARAMETER[\"Latitude_Of_Origin\",23.0],UNIT[\"Meter\",1.0]]");
			} catch (CRSException ex) {
				Logger.getLogger(NassWebService.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		public NassDownloaderImpl() {
		}

		/**
		 *
		 * @param bounds The geometry of the shape file used to a number of tasks
		 * on the server size such as determine crop area and cell counts of
		 * crop types
		 */
		@Override
		public GetCDLCSVStatResponse downloadNassCdlStats(Geometry bounds, CoordinateReferenceSystem crs) throws IOException {
			// convert geometry to points
			String points = geometryToPoints(bounds, crs);

			// HashMap iteration order decides the order of the query parameters in the URL, not
			// the order of these puts.
			Map<String, String> parameters = new HashMap<>();
			parameters.put("points", points);
			// The data year comes from the nass.data.year system property, falling back to 2011.
			parameters.put("year", System.getProperty("nass.data.year", "2011"));
			parameters.put("format", "csv");
			return downloadFromNass("GetCDLStat", parameters, GetCDLCSVStatResponse.class);
		}

		/**
		 *
		 * @param bounds The geometry of the shape file used to a number of tasks
		 * on the server size such as determine crop area and cell counts of
		 * crop types
		 */
		@Override
		public GetCDLFileResponse downloadNassCdlFile(Geometry bounds, CoordinateReferenceSystem crs) throws IOException {
			// convert geometry to points
			String points = geometryToPoints(bounds, crs);

			Map<String, String> parameters = new HashMap<>();
			parameters.put("points", points);
			parameters.put("year", System.getProperty("nass.data.year", "2011"));
			// Same request as the stats call but without the format parameter, and aimed at the
			// GetCDLFile method.
			return downloadFromNass("GetCDLFile", parameters, GetCDLFileResponse.class);

		}

		/**
		 * The whole body of the redirect response is read as text and used unchanged as the
		 * service base URL.
		 */
		private String downloadUrlBase() throws IOException {
			// read the file and bring the string
			String redirectUrlStr = System.getProperty("nass.redirect.url", "https://www.redirect.example/fwlink/?linkid=3&type=string");

			URL redirectUrl = new URL(redirectUrlStr);
			URLConnection conn = redirectUrl.openConnection();
			InputStream inputStream = conn.getInputStream();

			Reader r = new InputStreamReader(inputStream);
			StringBuilder sb = new StringBuilder();
			char[] buff = new char[250];
			int bytesRead = 0;
			// read returns -1 at end of stream, which ends the loop; each chunk of up to 250 chars
			// is appended.
			while ((bytesRead = r.read(buff)) >= 0) {
				sb.append(buff, 0, bytesRead);
			}
			r.close();

			return sb.toString();
		}

		protected <T> T downloadFromNass(String method, Map<String, String> parameters, Class<T> responseClass) throws IOException {

			String urlBase = downloadUrlBase();

			// The method name is appended directly to the base text, so any path separator must
			// already end the base.
			StringBuilder urlBuilder = new StringBuilder(urlBase + method + "?");
			Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				// Each pair is followed by '&', so the URL ends with a trailing '&'; values are
				// appended without further encoding.
				urlBuilder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
			}
			String url = urlBuilder.toString();

			try {
				String msg = ResourceBundle.getBundle("hec2/fia/agriculture/nass/downloader/bundle").getString("NassDownloader.url.message.label");
				msg = msg + url;
				System.out.println(msg);
				URL u = new URL(url);
				InputStream is = u.openConnection().getInputStream();
				// The reply body is XML, unmarshalled into the caller's response class.
				T response = unmarshall(is, responseClass);
				is.close();
				return response;
			} catch (ConnectException ce) {
				String message = ResourceBundle.getBundle("hec2/fia/agriculture/nass/downloader/bundle").getString("NassDownloader.unabletoconnect.error.label");
				message = message + url;
				throw new IOException(message, ce);
			} catch (Exception ex) {
				// Every other failure, including unmarshalling errors, is logged and rewrapped as
				// an IOException.
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				throw new IOException(ex);
			}
		}

		private <T> T unmarshall(InputStream reader, Class<T> clazz) throws IOException {
			try {
				JAXBContext jaxbContext = JAXBContext.newInstance(clazz);

				Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
				// parse without DTDs or external entities
				XMLInputFactory xif = XMLInputFactory.newFactory();
				// The parser neither processes DTDs nor resolves external entities in the service
				// reply.
				xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				XMLStreamReader xsr = xif.createXMLStreamReader(reader);
				return (T) unmarshaller.unmarshal(xsr);
			} catch (JAXBException | XMLStreamException ex) {
				throw new IOException(ex);
			}
		}

		/**
		 * Transforms the coordinates of the geometry into the CDL projection
		 * and joins them into a URL encoded, comma separated point list.
		 */
		protected String geometryToPoints(Geometry bounds, CoordinateReferenceSystem crs) {
			Transform xform;
			try {
				// Finds the transform from the caller's CRS into CDL_REF; if none can be found,
				// the error is logged and an empty point list is returned.
				xform = CRS.getDefault().findTransform(crs, CDL_REF, true);
			} catch (CRSException ex) {
				Logger.getLogger(NassWebService.class.getName()).log(Level.SEVERE, null, ex);
				return "";
			}

			try {
				Coordinate[] coordinates = bounds.getCoordinates();

				// An empty geometry yields null rather than an empty string.
				if (coordinates == null || coordinates.length == 0) {
					return null;
				}

				double[] xpoints = new double[coordinates.length];
				double[] ypoints = new double[coordinates.length];
				for (int i = 0; i < coordinates.length; i++) {
					xpoints[i] = coordinates[i].x;
					ypoints[i] = coordinates[i].y;
				}

				// transfor to CDL CRS Projected coordinate system
				xform.transform(xpoints, ypoints, 0, xpoints, ypoints, 0, xpoints.length);
				// Each coordinate is truncated toward zero by the long cast, so 1234.9 becomes
				// 1234 and -5.7 becomes -5. %2C is the URL-encoded comma, giving x0,y0,x1,y1 and
				// so on.
				StringBuilder pointBuilder = new StringBuilder()
					.append((long) xpoints[0])
					.append("%2C")
					.append((long) ypoints[0]);

				for (int i = 1; i < xpoints.length; i++) {
					pointBuilder.append("%2C");
					pointBuilder.append((long) xpoints[i]);
					pointBuilder.append("%2C");
					pointBuilder.append((long) ypoints[i]);
				}
				return pointBuilder.toString();

			} catch (Exception e) {
				// Any failure during the transform or while building the list is logged and yields
				// an empty string.
				Logger.getLogger(NassWebService.class.getName()).log(Level.SEVERE, null, e);
				return "";
			}

		}
	}

	/**
	 * Command-line check: requests stats and the CDL file for the shapefile given as the first
	 * argument, then prints each CSV row and the downloaded file path.
	 */
	public static void main(String[] args) throws IOException {

		String shapeFile = args[0];
		DataStore data = FileDataStoreFinder.getDataStore(new File(shapeFile));
		// Only the first feature type in the data store is used.
		SimpleFeatureSource featureSource = data.getFeatureSource(data.getTypeNames()[0]);
		SimpleFeatureCollection features = featureSource.getFeatures();

		org.opengis.referencing.crs.CoordinateReferenceSystem gtCrs = featureSource.getSchema().getCoordinateReferenceSystem();
		CoordinateReferenceSystem hecCrs = null;

		// Without a CRS in the shapefile, a null CRS is passed on to the transform lookup.
		if (gtCrs != null) {
			try {
				hecCrs = hec.map.crs.CRS.getDefault().parseWkt(gtCrs.toWKT());
			} catch (CRSException ex) {
				Logger.getLogger(NassWebService.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		Geometry defaultGeometry = new GeometryFactory().toGeometry(features.getBounds());
		GetCDLCSVStatResponse stats = new NassDownloaderImpl().downloadNassCdlStats(defaultGeometry, hecCrs);
		Iterator<String[]> parseReturnValues = stats.parseReturnValues();
		while (parseReturnValues.hasNext()) {
			String[] items = parseReturnValues.next();
			System.out.printf("%5s\t: %20s\t: %10s\t: %10s%n", items[0], items[1], items[2], items[3]);
		}

		GetCDLFileResponse fileResponse = new NassDownloaderImpl().downloadNassCdlFile(defaultGeometry, hecCrs);
		// With a null publisher the download cannot be cancelled, so a temp file path is returned.
		File cdlFile = fileResponse.getCDLFile(null);
		System.out.println(cdlFile.getAbsolutePath());
		System.out.println("");
	}
}
