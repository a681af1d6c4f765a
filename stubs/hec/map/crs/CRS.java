/*
 * Stand-in for HEC's own CRS library (hec.map.crs), which is not served: only the members that
 * the NASS importer calls, handing on to GeoTools referencing.
 */
package hec.map.crs;

import org.opengis.referencing.FactoryException;

public class CRS
{
	private static final CRS DEFAULT = new CRS();

	public static CRS getDefault()
	{
		return DEFAULT;
	}

	public CoordinateReferenceSystem parseWkt(String wkt) throws CRSException
	{
		try
		{
			return new CoordinateReferenceSystem(org.geotools.referencing.CRS.parseWKT(wkt));
		}
		catch (FactoryException ex)
		{
			throw new CRSException(ex.getMessage(), ex);
		}
	}

	public Transform findTransform(CoordinateReferenceSystem from, CoordinateReferenceSystem to, boolean lenient) throws CRSException
	{
		try
		{
			return new Transform(org.geotools.referencing.CRS.findMathTransform(from.mCrs, to.mCrs, lenient));
		}
		catch (FactoryException ex)
		{
			throw new CRSException(ex.getMessage(), ex);
		}
	}
}
