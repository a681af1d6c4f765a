/*
 * Stand-in for the USDA NASS CDL web service (CropScape's CDLService), which can't be reached here:
 * an HTTP server on 127.0.0.1 with one CDL GeoTIFF layer, whatever year is asked. It answers the
 * redirect link with its own base URL; GetCDLStat with a CSV of the crops of the cells inside the
 * bounding box of the points (CDL Albers x,y pairs); GetCDLFile with that box cut out of its layer
 * as a GeoTIFF; both through a returnURL to a file that it serves too.
 */
package edu.gmu.csiss.cropscape;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hec2.fia.agriculture.nass.ui.CropSelectionRecord;
import hec2.fia.agriculture.nass.ui.methods.NassCdlTifInputMethod;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.processing.Operations;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.gce.geotiff.GeoTiffWriter;
import org.geotools.geometry.Envelope2D;

public class CDLService
{
	private static final double SQUARE_METERS_PER_ACRE = 4046.8564224;

	private final GridCoverage2D mLayer;
	private final double mAcresPerCell;
	private final File mDir;
	private final HttpServer mServer;
	private int mFileCount = 0;

	/**
	 * Starts the service on the layer
	 * @param layer a CDL GeoTIFF
	 * @param port the port, 0 for a free one
	 */
	public CDLService(File layer, int port) throws IOException
	{
		mLayer = new GeoTiffReader(layer).read(null);
		mAcresPerCell = mLayer.getEnvelope2D().getWidth() / mLayer.getGridGeometry().getGridRange2D().getWidth()
			* mLayer.getEnvelope2D().getHeight() / mLayer.getGridGeometry().getGridRange2D().getHeight() / SQUARE_METERS_PER_ACRE;
		mDir = Files.createTempDirectory("cdlservice").toFile();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/**
	 * @return the redirect link, whose body is the service's base URL: the value of nass.redirect.url
	 */
	public String getRedirectUrl()
	{
		return getUrl("redirect");
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private String getUrl(String path)
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + path;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		try
		{
			switch (path)
			{
				case "/redirect":
					body = getUrl("CDLService/").getBytes(StandardCharsets.UTF_8);
					break;
				case "/CDLService/GetCDLStat":
					body = response("GetCDLStatResponse", getStat(cut(exchange)));
					break;
				case "/CDLService/GetCDLFile":
					body = response("GetCDLFileResponse", getUrl("files/" + cut(exchange).getName()));
					break;
				default:
					body = Files.readAllBytes(new File(mDir, new File(path).getName()).toPath());
			}
		}
		catch (Exception ex)
		{
			Logger.getLogger(CDLService.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			body = String.valueOf(ex).getBytes(StandardCharsets.UTF_8);
			status = 500;
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static byte[] response(String element, String returnUrl)
	{
		return ("<ns1:" + element + " xmlns:ns1=\"http://cropscape.csiss.gmu.edu/CDLService/\"><returnURL>" + returnUrl
			+ "</returnURL></ns1:" + element + ">").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Cuts the cells whose centres lie in the bounding box of the request's points out of the layer.
	 */
	private File cut(HttpExchange exchange) throws Exception
	{
		String points = "";
		for (String parameter : exchange.getRequestURI().getRawQuery().split("&"))
		{
			if (parameter.startsWith("points="))
			{
				points = URLDecoder.decode(parameter.substring(7), StandardCharsets.UTF_8);
			}
		}
		String[] values = points.split(",");
		Envelope2D box = new Envelope2D(mLayer.getCoordinateReferenceSystem(), Double.parseDouble(values[0]), Double.parseDouble(values[1]), 0, 0);
		for (int i = 2; i + 1 < values.length; i += 2)
		{
			box.add(Double.parseDouble(values[i]), Double.parseDouble(values[i + 1]));
		}
		GridEnvelope2D cells = mLayer.getGridGeometry().worldToGrid(box);
		GridCoverage2D cut = (GridCoverage2D) Operations.DEFAULT.crop(mLayer, mLayer.getGridGeometry().gridToWorld(cells));
		File file = new File(mDir, "CDL_" + (++mFileCount) + ".tif");
		GeoTiffWriter writer = new GeoTiffWriter(file);
		writer.write(cut, null);
		writer.dispose();
		return file;
	}

	/**
	 * Writes the CSV of the crops of the GeoTIFF, names from Crops.txt, acreage from the cell size.
	 * @return its URL
	 */
	private String getStat(File tif) throws IOException
	{
		File csv = new File(mDir, tif.getName().replace(".tif", ".csv"));
		try (PrintWriter out = new PrintWriter(csv, StandardCharsets.UTF_8))
		{
			out.println("Value,Category,Count,Acreage");
			for (CropSelectionRecord record : new NassCdlTifInputMethod(tif).getCropSelectionRecords())
			{
				out.println(record.getId() + "," + record.getCategory() + "," + record.getCount() + "," + record.getCount() * mAcresPerCell);
			}
		}
		return getUrl("files/" + csv.getName());
	}

	public static void main(String[] args) throws IOException
	{
		CDLService service = new CDLService(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("CDL service stand-in on " + args[0] + ": run with -Dnass.redirect.url=" + service.getRedirectUrl());
	}
}
