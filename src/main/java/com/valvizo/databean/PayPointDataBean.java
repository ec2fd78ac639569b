package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.JoinDef;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.PayPointTable;
import com.valvizo.table.PayStationTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.PayPoint;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads the PayPoint table, and the PayStation table that names the pay point of each pay station. */
public class PayPointDataBean extends DataBean {
	public PayPointDataBean() {
	}

	public PayPointDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof PayPoint) {
			PayPoint payPoint = (PayPoint) dto;
			// Only the key and the require-client flag are read; other columns of the row do not
			// reach the PayPoint.
			payPoint.setKey(getInt(rs, PayPointTable.PayPointKey));
			payPoint.setRequireClient(getBoolean(rs, PayPointTable.RequireClient));
		}
	}

	/** The pay point of the pay station account, or null when it belongs to none. */
	public PayPoint getPayPointFromPayStation(int payStationAccountKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PayPointTable.Table, "pp", getDbDriver());
		queryDef.addTable(PayStationTable.Table, "ps");
		// Joining on PayPointKey means a pay station with no pay point matches no row, which gives
		// null.
		JoinDef joinDef = new JoinDef(PayStationTable.Table, 0);
		joinDef.addParameter(PayPointTable.PayPointKey, PayStationTable.PayPointKey);
		queryDef.addJoin(joinDef);
		// Qualified by the pay station's alias, so the condition is on the pay station's account
		// and not on the pay point.
		queryDef.addParameter("ps." + PayStationTable.AccountKey, payStationAccountKey);
		return getDTO(PayPoint.class, queryDef.getSelectSQL());
	}
}
