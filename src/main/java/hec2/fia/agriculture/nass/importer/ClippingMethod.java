package hec2.fia.agriculture.nass.importer;

import java.awt.geom.Point2D;

/**
 * A rule for dropping crops; callers clip a crop when any one rule returns true.
 */
public interface ClippingMethod
{
	/**
	 * Used to determine if a crop should be clipped
	 * Implementers of this method should check for null location
	 * @param cropId the crop Id ( > 0)
	 * @param location (the crop window) may be null
	 * @return true if the crop should be clipped
	 */
	public boolean clipCrop(long cropId, Point2D location);
}
