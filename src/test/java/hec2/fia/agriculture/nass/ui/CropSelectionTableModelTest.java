/*
 * Binds a CropSelectionTableModel to a JTable and checks that one record shows as its category and
 * acreage columns. It also checks that getCropSelectionRecord returns that same record for row 0
 * and null for rows out of range on either side.
 */
package hec2.fia.agriculture.nass.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class CropSelectionTableModelTest
{
	@Test
	void showsTheRecordsInATable()
	{
		CropSelectionRecord corn = new CropSelectionRecord();
		corn.setId(1);
		corn.setCategory("Corn");
		corn.setAcreage(2.5f);
		CropSelectionTableModel model = new CropSelectionTableModel();
		JTable table = new JTable(model);

		model.setData(List.of(corn));

		assertEquals("Category", table.getColumnName(0));
		assertEquals("Acreage", table.getColumnName(1));
		assertEquals(1, table.getRowCount());
		assertEquals("Corn", table.getValueAt(0, 0));
		// The float 2.5f is boxed, so this compares Float objects with the value the table
		// returns.
		assertEquals(2.5f, table.getValueAt(0, 1));
		assertSame(corn, model.getCropSelectionRecord(0));
		assertNull(model.getCropSelectionRecord(1));
		assertNull(model.getCropSelectionRecord(-1));
	}
}
