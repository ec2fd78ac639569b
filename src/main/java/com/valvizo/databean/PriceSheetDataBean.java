package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.PriceSheetTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.PriceSheet;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads the PriceSheet table: the price sheets that print queues price their jobs by. */
public class PriceSheetDataBean extends DataBean {
	/**
	 * There is no constructor without a work unit, so this bean is only built for one.
	 */
	public PriceSheetDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof PriceSheet) {
			// Only the key is read; the prices of the sheet come from PriceSheetEntryDataBean.
			dto.setKey(getInt(rs, PriceSheetTable.PriceSheetKey));
		}
	}

	/** The price sheet of the key, or null when there is none. */
	public PriceSheet getPriceSheet(int priceSheetKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PriceSheetTable.Table, getDbDriver());
		queryDef.addParameter(PriceSheetTable.PriceSheetKey, priceSheetKey);
		return getDTO(PriceSheet.class, queryDef.getSelectSQL());
	}
}
