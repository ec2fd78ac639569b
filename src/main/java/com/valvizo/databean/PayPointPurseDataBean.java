package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.table.PayPointPurseTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.PayPointPurse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads the PayPointPurse table: the purses that each pay point accepts deposits into. */
public class PayPointPurseDataBean extends DataBean {
	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof PayPointPurse) {
			PayPointPurse purse = (PayPointPurse) dto;
			// Only the purse key is read, since it is both the map key and all the value carries.
			purse.setPurseKey(getInt(rs, PayPointPurseTable.PurseKey));
		}
	}

	/** The purses of the pay point by their purse key, in purse key order. */
	public Map<Integer, PayPointPurse> getPayPointPursesAsMap(int payPointKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PayPointPurseTable.Table, getDbDriver());
		queryDef.addParameter(PayPointPurseTable.PayPointKey, payPointKey);
		queryDef.addSortField(PayPointPurseTable.PurseKey);
		// LinkedHashMap keeps the purse key order of the query. Should two rows share a purse key,
		// the later one replaces the earlier but keeps the earlier position.
		Map<Integer, PayPointPurse> purses = new LinkedHashMap<>();
		for (PayPointPurse purse : getList(PayPointPurse.class, queryDef.getSelectSQL())) {
			purses.put(purse.getPurseKey(), purse);
		}
		return purses;
	}
}
