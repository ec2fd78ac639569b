/*
 * Turns CreditCardGateway rows into gateway settings and picks the active gateway. The settings
 * carry the gateway class name, the deposit limits and the user fee that calculateUserFee charges.
 */
package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.Price;
import com.valvizo.sql.QueryDef;
import com.valvizo.table.CreditCardGatewayTable;
import com.valvizo.value.CreditCardGateway;
import com.valvizo.value.DataTransferObject;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads the CreditCardGateway table: the settings of the credit card payment gateways. */
public class CreditCardGatewayDataBean extends DataBean {
	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof CreditCardGateway) {
			CreditCardGateway gateway = (CreditCardGateway) dto;
			gateway.setKey(getInt(rs, CreditCardGatewayTable.GatewayKey));
			gateway.setGatewayClassName(getString(rs, CreditCardGatewayTable.GatewayClass));
			// getFloat reads SQL NULL as 0, so a missing amount becomes a Price of 0 rather than
			// null, and calculateUserFee then adds a zero fixed fee.
			gateway.setMinimumDepositAmount(new Price(rs.getFloat(CreditCardGatewayTable.MinimumDepositAmount)));
			gateway.setMaximumDepositAmount(new Price(rs.getFloat(CreditCardGatewayTable.MaximumDepositAmount)));
			gateway.setUserAgreementURL(getString(rs, CreditCardGatewayTable.UserAgreementURL));
			gateway.setUserFeeAmount(new Price(rs.getFloat(CreditCardGatewayTable.UserFeeAmount)));
			// A whole percent: calculateUserFee divides it by 100, so 2.5 on a deposit of 40 gives
			// 1.00 plus the fixed fee.
			gateway.setUserFeePercent(rs.getFloat(CreditCardGatewayTable.UserFeePercent));
		}
	}

	/** The active gateway (the first by key when several are marked active), or null when none is. */
	public CreditCardGateway getActiveGateway() throws DataAccessException {
		QueryDef queryDef = new QueryDef(CreditCardGatewayTable.Table, getDbDriver());
		queryDef.addParameter(CreditCardGatewayTable.Active, Boolean.TRUE);
		// getDTO keeps only the first row, so this order makes the lowest key win when several
		// gateways are active.
		queryDef.addSortField(CreditCardGatewayTable.GatewayKey);
		return getDTO(CreditCardGateway.class, queryDef.getSelectSQL());
	}
}
