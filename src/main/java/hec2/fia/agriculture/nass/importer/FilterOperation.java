package hec2.fia.agriculture.nass.importer;

import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.List;

import org.geotools.coverage.processing.OperationJAI;
import org.geotools.util.NumberRange;
import org.opengis.parameter.ParameterValueGroup;

public class FilterOperation  extends OperationJAI
{
	List<ClippingMethod> mClippingMethods;
	/**
	 * Create a new filter operation (for filtering NASS Tiff Files)
	 * @param clippingMethods the clipping methods, may be null
	 */
    public FilterOperation(List<ClippingMethod> clippingMethods)
    {
        // The name must match a registered JAI operation that accepts the "ClippingMethods"
        // parameter set in getParameters.
        super("CropIdFiltering");
		if (clippingMethods != null)
		{
			mClippingMethods = clippingMethods;
		}
		else
		{
			// With an empty list, isClipped always returns false, so no range bound is changed.
			mClippingMethods = Collections.EMPTY_LIST;
		}

    }

    /**
     * The parameters, with this operation's clipping methods handed on to "CropIdFiltering"
     */
    @Override
    public ParameterValueGroup getParameters()
    {
        ParameterValueGroup parameters = super.getParameters();
        parameters.parameter("ClippingMethods").setValue(mClippingMethods);
        return parameters;
    }

    /**
     * Derive the range of the data
     *
     * @param ranges the source ranges
     * @param parameters The parameters used by the operation
     * @return the range with clipped bounds replaced by 0
     */
    @Override
    protected NumberRange deriveRange(NumberRange[] ranges, Parameters parameters)
    {
        // Only the first source's range is used, and bounds are cut to long crop ids (3.7 is
        // checked as 3). The location is null, so clipping methods must handle it.
        final NumberRange range = ranges[0];

        // A bound whose crop id is clipped becomes 0
        final double minimum = isClipped((long) range.getMinimum(),null) ? 0 : range.getMinimum();
        final double maximum = isClipped((long) range.getMaximum(),null) ? 0 : range.getMaximum();

        return NumberRange.create(minimum, maximum);
    }


    /**
     * True when any clipping method accepts the crop; checking stops at the first match.
     */
    private boolean isClipped(long cropId, Point2D location)
    {

        for (int i = 0; i < mClippingMethods.size(); i++)
        {
            ClippingMethod clippingMethod = mClippingMethods.get(i);
            if (clippingMethod.clipCrop(cropId, location))
            {
                return true;
            }
        }
        return false;

    }
}
