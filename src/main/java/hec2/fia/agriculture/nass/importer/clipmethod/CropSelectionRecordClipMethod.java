/*
 * Filters imported crops by id against a selection list, which the constructor indexes once so
 * that each clipCrop call is a single map lookup.
 */
package hec2.fia.agriculture.nass.importer.clipmethod;

import hec2.fia.agriculture.nass.importer.ClippingMethod;
import hec2.fia.agriculture.nass.ui.CropSelectionRecord;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CropSelectionRecordClipMethod implements ClippingMethod {

	Map<Long, CropSelectionRecord> mCropMap = new HashMap<>();
	
	public CropSelectionRecordClipMethod(List<CropSelectionRecord> list) {
		if(list != null) {
			for(int i = 0; i < list.size(); i++) {
				CropSelectionRecord record = list.get(i);

				// When two records share an id, the later one replaces the earlier in the map.
				mCropMap.put(record.getId(), record);
			}
		}
	}	
	
	@Override
	public boolean clipCrop(long cropId, Point2D cropLocation) {
		// Clips any id absent from the list and ignores the location, so a null or empty list
		// clips every crop.
		return !mCropMap.containsKey(cropId);
	}
}
