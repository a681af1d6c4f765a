/*
 * Clips crops by location, keeping a point only when it lies inside a JTS geometry that is
 * prepared at construction or later through setGeometry.
 */
package hec2.fia.agriculture.nass.importer.clipmethod;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;

import hec2.fia.agriculture.nass.importer.ClippingMethod;

import java.awt.geom.Point2D;

public class GeometryClipMethod implements ClippingMethod {
	
	public GeometryClipMethod() {
	}
	
	public GeometryClipMethod(Geometry geometry) {
		if(geometry == null)
			throw new IllegalArgumentException("Geometry value cannot be null");
		
		// Preparing the geometry caches structures that speed up the repeated contains tests made
		// for many crop points.
		mGeometry = PreparedGeometryFactory.prepare(geometry);
	}

	public final void setGeometry(Geometry geometry) {
		mGeometry = PreparedGeometryFactory.prepare(geometry);
	}
	PreparedGeometry mGeometry;

	GeometryFactory factory = new GeometryFactory();
	
	@Override
	public boolean clipCrop(long cropId, Point2D cropLocation) {
		// With no geometry or no location nothing is clipped; otherwise a point outside the shape,
		// or on its boundary where contains is false, is clipped.
		return mGeometry != null && cropLocation != null ? !mGeometry.contains(factory.createPoint(new Coordinate(cropLocation.getX(), cropLocation.getY()))) : false;
	}
}
