/*
 * Maps PriceSheetEntry rows to objects and lists one price sheet's entries in entry key order
 * through the base getList.
 */
package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.Price;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.PriceSheetEntryTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.PriceSheetEntry;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Reads the PriceSheetEntry table: the page prices and card prefix multipliers of the price sheets. */
public class PriceSheetEntryDataBean extends DataBean {
	public PriceSheetEntryDataBean() {
	}

	public PriceSheetEntryDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof PriceSheetEntry) {
			PriceSheetEntry entry = (PriceSheetEntry) dto;
			entry.setKey(getInt(rs, PriceSheetEntryTable.EntryKey));
			// Only a stored Y reads as true, so NULL or any other text gives false.
			entry.setColor(getBoolean(rs, PriceSheetEntryTable.Color));
			entry.setDuplex(getBoolean(rs, PriceSheetEntryTable.Duplex));
			// A NULL page price becomes Price.Zero; any other is narrowed to a float, so a value
			// such as 0.10 is held only approximately.
			BigDecimal pagePrice = rs.getBigDecimal(PriceSheetEntryTable.PagePrice);
			entry.setPagePrice(pagePrice == null ? Price.Zero : new Price(pagePrice.floatValue()));
			// Prefix and multiplier stay text; PrintJobDataBean.getPriceSheetMultiplier picks the
			// first entry whose prefix starts the card number.
			entry.setCardPrefix(getString(rs, PriceSheetEntryTable.CardPrefix));
			entry.setMultiplier(getString(rs, PriceSheetEntryTable.Multiplier));
		}
	}

	/** The entries of the price sheet, by key. */
	public List<PriceSheetEntry> getPriceSheetEntries(int priceSheetKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PriceSheetEntryTable.Table, getDbDriver());
		queryDef.addParameter(PriceSheetEntryTable.PriceSheetKey, priceSheetKey);
		queryDef.addSortField(PriceSheetEntryTable.EntryKey);
		return getList(PriceSheetEntry.class, queryDef.getSelectSQL());
	}
}
