package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.table.SystemPolicyTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.SystemPolicy;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads the SystemPolicy table, which holds the one system-wide policy row. */
public class SystemPolicyDataBean extends DataBean {
	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof SystemPolicy) {
			SystemPolicy policy = (SystemPolicy) dto;
			policy.setKey(getInt(rs, SystemPolicyTable.PolicyKey));
			policy.setNightlyProcessExecutionTime(getDate(rs, SystemPolicyTable.NightlyProcessExecutionTime));
			policy.setSessionHistoryLife(getInt(rs, SystemPolicyTable.SessionHistoryLife));
			policy.setLogLife(getInt(rs, SystemPolicyTable.LogLife));
			policy.setMailHost(getString(rs, SystemPolicyTable.MailHost));
			policy.setMailPort(getInt(rs, SystemPolicyTable.MailPort));
		}
	}

	/** The system policy (the row of the lowest key), or null when the table is empty. */
	public SystemPolicy getSystemPolicy() throws DataAccessException {
		QueryDef queryDef = new QueryDef(SystemPolicyTable.Table, getDbDriver());
		// With more than one row, the sort makes the lowest key the policy, and the other rows are
		// never read.
		queryDef.addSortField(SystemPolicyTable.PolicyKey);
		return getDTO(SystemPolicy.class, queryDef.getSelectSQL());
	}
}
