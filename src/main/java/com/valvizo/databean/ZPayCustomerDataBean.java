package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.table.ZPayCustomerTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.ZPayCustomer;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads the ZPayCustomer table: the NetZcorePay customers, found by key or by name (the credential). */
public class ZPayCustomerDataBean extends DataBean {
	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof ZPayCustomer) {
			// Only the key and the password are read from the row. The name that
			// getZPayCustomerByName matches on is not read back.
			dto.setKey(getInt(rs, ZPayCustomerTable.CustomerKey));
			((ZPayCustomer) dto).setPassword(getString(rs, ZPayCustomerTable.Password));
		}
	}

	/** The customer of the key, or null when there is none. */
	public ZPayCustomer getZPayCustomer(int customerKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(ZPayCustomerTable.Table, getDbDriver());
		queryDef.addParameter(ZPayCustomerTable.CustomerKey, customerKey);
		return getDTO(ZPayCustomer.class, queryDef.getSelectSQL());
	}

	/** The customer of the name, or null when there is none. */
	public ZPayCustomer getZPayCustomerByName(String name) throws DataAccessException {
		QueryDef queryDef = new QueryDef(ZPayCustomerTable.Table, getDbDriver());
		queryDef.addParameter(ZPayCustomerTable.Name, name);
		return getDTO(ZPayCustomer.class, queryDef.getSelectSQL());
	}
}
