package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.table.QRuleTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.QRule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Reads the QRule table: the queue rules of the print servers. */
public class QRuleDataBean extends DataBean {
	public QRuleDataBean() {
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof QRule) {
			// This reads only the key from each row.
			dto.setKey(getInt(rs, QRuleTable.QRuleKey));
		}
	}

	/** The rules of the print server, by key. */
	public List<QRule> getQRulesByPrintServer(int printServerKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(QRuleTable.Table, getDbDriver());
		queryDef.addParameter(QRuleTable.PrintServerKey, printServerKey);
		// Sorting by key gives the same order on every call.
		queryDef.addSortField(QRuleTable.QRuleKey);
		return getList(QRule.class, queryDef.getSelectSQL());
	}
}
