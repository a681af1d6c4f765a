/*
 * Adapts a list of crop selection records to a Swing table with two columns, category and acreage,
 * whose headings come from a resource bundle. setData swaps in the backing list and notifies
 * listeners, and each cell is then read from that list on request.
 */
package hec2.fia.agriculture.nass.ui;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class CropSelectionTableModel extends AbstractTableModel {

	List<CropSelectionRecord> mList = Collections.EMPTY_LIST;
		
	String[] mColumnNames = {
				ResourceBundle.getBundle("hec2/fia/agriculture/nass/ui/bundle").getString("CropSelectionTable.Column.Category.label"),
				ResourceBundle.getBundle("hec2/fia/agriculture/nass/ui/bundle").getString("CropSelectionTable.Column.Acreage.label")
			};
			
	public void setData(List<CropSelectionRecord> data) {
		// A null list becomes the shared empty list, so row counts and lookups need no null
		// checks.
		mList = data != null ? data : Collections.EMPTY_LIST;

		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return mList.size();
	}

	@Override
	public int getColumnCount() {
		return mColumnNames.length;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch(columnIndex) {
			case 0:
				return String.class;
			case 1:
				return Float.class;
			default:
				return String.class;
		}
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A row past the end or a null record gives an empty cell, as does any column other than 0
		// or 1.
		if(rowIndex >= mList.size()) {
			return null;
		}
		CropSelectionRecord record = mList.get(rowIndex);

		if(record == null) {
			return null;
		} else {
			switch(columnIndex) {
				case 0:
					return record.getCategory();
				case 1:
					return record.getAcreage();
			}
		}
		
		return null;
	}

	
	@Override
	public String getColumnName(int column) {
		return mColumnNames[column];
	}

	public CropSelectionRecord getCropSelectionRecord(int row) {
		// Unlike getValueAt, this also rejects negative rows, returning null for any index outside
		// the list.
		if(row >= 0 && row < this.getRowCount())
			return mList.get(row);
		
		return null;		
	}
}
