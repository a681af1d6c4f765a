/*
 * Stand-in for HEC's own CRS library (hec.map.crs), which is not served: a coordinate transform,
 * handing on to a GeoTools MathTransform.
 */
package hec.map.crs;

import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public class Transform
{
	private final MathTransform mTransform;

	Transform(MathTransform transform)
	{
		mTransform = transform;
	}

	/**
	 * Transforms count points, their x and y in separate arrays.
	 */
	public void transform(double[] xs, double[] ys, int srcOffset, double[] xsOut, double[] ysOut, int dstOffset, int count) throws CRSException
	{
		double[] points = new double[count * 2];
		for (int i = 0; i < count; i++)
		{
			points[2 * i] = xs[srcOffset + i];
			points[2 * i + 1] = ys[srcOffset + i];
		}
		try
		{
			mTransform.transform(points, 0, points, 0, count);
		}
		catch (TransformException ex)
		{
			throw new CRSException(ex.getMessage(), ex);
		}
		for (int i = 0; i < count; i++)
		{
			xsOut[dstOffset + i] = points[2 * i];
			ysOut[dstOffset + i] = points[2 * i + 1];
		}
	}
}
