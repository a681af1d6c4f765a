/*
 * Stand-in for HEC's own CRS library (hec.map.crs), which is not served: a coordinate reference
 * system, held as a GeoTools one.
 */
package hec.map.crs;

public class CoordinateReferenceSystem
{
	final org.opengis.referencing.crs.CoordinateReferenceSystem mCrs;

	CoordinateReferenceSystem(org.opengis.referencing.crs.CoordinateReferenceSystem crs)
	{
		mCrs = crs;
	}

	public String toWKT()
	{
		return mCrs.toWKT();
	}
}
