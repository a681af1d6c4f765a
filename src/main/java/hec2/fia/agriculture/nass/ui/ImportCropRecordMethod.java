/*
 * Supplies crop selection records, and getting them may throw IOException.
 */
package hec2.fia.agriculture.nass.ui;

import java.io.IOException;
import java.util.List;

public interface ImportCropRecordMethod {
	public List<CropSelectionRecord> getCropSelectionRecords()throws IOException;
}
