/*
 * Defines a JAI operation with one rendered source and one parameter, a list of clipping methods.
 * The factory copies the source, zeroes every cell whose crop id any method clips, and returns the
 * result in a tiled image laid out like the source.
 */
package hec2.fia.agriculture.nass.importer;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;
import java.util.Collections;
import java.util.List;

import javax.media.jai.OperationDescriptorImpl;
import javax.media.jai.TiledImage;
import javax.media.jai.registry.RenderedRegistryMode;

/**
 * The JAI operation "CropIdFiltering" that {@link FilterOperation} runs, and its rendered image factory:
 * the source, with every cell whose crop id one of the clipping methods clips set to 0.
 * Registered in META-INF/registryFile.jai.
 */
public class CropIdFilteringDescriptor extends OperationDescriptorImpl implements RenderedImageFactory
{
	public CropIdFilteringDescriptor()
	{
		// With no parameter given, the clipping-method list defaults to the empty list, so every
		// cell keeps its value.
		super(new String[][] {
				{"GlobalName", "CropIdFiltering"},
				{"LocalName", "CropIdFiltering"},
				{"Vendor", "org.geotools"},
				{"Description", "Sets the cells of clipped crop ids to 0"},
				{"DocURL", ""},
				{"Version", "1.0"},
				{"arg0Desc", "The clipping methods (List<ClippingMethod>)"}},
			new String[] {RenderedRegistryMode.MODE_NAME}, 1,
			new String[] {"ClippingMethods"}, new Class[] {List.class}, new Object[] {Collections.EMPTY_LIST}, null);
	}

	@Override
	public RenderedImage create(ParameterBlock parameters, RenderingHints hints)
	{
		RenderedImage source = parameters.getRenderedSource(0);
		List<ClippingMethod> clippingMethods = (List<ClippingMethod>) parameters.getObjectParameter(0);
		// copyData(null) copies the whole source into a new raster, so the zeroing below never
		// touches the source image.
		WritableRaster raster = source.copyData(null);
		// The one-element array is reused for every pixel read, so the loop allocates nothing per
		// cell.
		int[] value = new int[1];
		for (int y = raster.getMinY(); y < raster.getMinY() + raster.getHeight(); y++)
		{
			for (int x = raster.getMinX(); x < raster.getMinX() + raster.getWidth(); x++)
			{
				// Only band 0 is read, since the crop id is a single sample.
				long cropId = raster.getPixel(x, y, value)[0];
				// as in FilterOperation.deriveRange, the crop has no location
				if (cropId != 0 && clippingMethods.stream().anyMatch(clippingMethod -> clippingMethod.clipCrop(cropId, null)))
				{
					// For example, a cell holding 24 becomes 0 when any method clips 24; cells
					// that already hold 0 are skipped without asking any method.
					raster.setSample(x, y, 0, 0);
				}
			}
		}
		// The new image takes the source's bounds and tile size and is then filled with the
		// filtered raster.
		TiledImage image = new TiledImage(source, source.getTileWidth(), source.getTileHeight());
		image.setData(raster);
		return image;
	}
}
