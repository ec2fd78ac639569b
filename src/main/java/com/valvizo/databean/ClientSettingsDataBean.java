package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.JoinDef;
import com.valvizo.sql.QueryDef;
import com.valvizo.table.AccountTable;
import com.valvizo.table.ClientSettingsTable;
import com.valvizo.types.ClientPrintJobAuthorityType;
import com.valvizo.value.Account;
import com.valvizo.value.ClientSettings;
import com.valvizo.value.DataTransferObject;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads the ClientSettings table: the settings of web client locations, each with its Account row. */
public class ClientSettingsDataBean extends DataBean {
	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof ClientSettings) {
			ClientSettings clientSettings = (ClientSettings) dto;
			// The key is set before the Account branch below, which looks up the Account row by
			// this key.
			clientSettings.setKey(getInt(rs, ClientSettingsTable.AccountKey));
			clientSettings.setPayPointKey(getInt(rs, ClientSettingsTable.PayPointKey));
			clientSettings.setPrintJobAuthority(ClientPrintJobAuthorityType.findByKey(getInt(rs,
					ClientSettingsTable.PrintJobAuthority)));
		}
		// The account ID (the location ID) comes from the Account row, on this bean's unit of work.
		if (dto instanceof Account) {
			// This runs one more query for every row read.
			AccountDataBean accountData = new AccountDataBean(this);
			accountData.populateAccountInfo((Account) dto);
		}
	}

	/** The settings of the client location whose account ID is the location ID, or null when none has it. */
	public ClientSettings getClientSettingsByLocationId(String locationId) throws DataAccessException {
		QueryDef queryDef = new QueryDef(ClientSettingsTable.Table, "cs", getDbDriver());
		queryDef.addTable(AccountTable.Table, "at");
		JoinDef joinDef = new JoinDef(AccountTable.Table, 0);
		joinDef.addParameter(ClientSettingsTable.AccountKey, AccountTable.AccountKey);
		queryDef.addJoin(joinDef);
		// Prefixed with the alias because AccountID belongs to the joined Account table.
		queryDef.addParameter("at." + AccountTable.AccountID, locationId);
		return getDTO(ClientSettings.class, queryDef.getSelectSQL());
	}

	/** The settings of the client location at the IP address, or null when none has it. */
	public ClientSettings getClientSettingsByIP(String ipAddress) throws DataAccessException {
		QueryDef queryDef = new QueryDef(ClientSettingsTable.Table, getDbDriver());
		queryDef.addParameter(ClientSettingsTable.IPAddress, ipAddress);
		// When several locations share the IP, the lowest account key wins.
		queryDef.addSortField(ClientSettingsTable.AccountKey);
		return getDTO(ClientSettings.class, queryDef.getSelectSQL());
	}

	/** The settings of the client location marked as the default, or null when none is. */
	public ClientSettings getDefaultClientSettings() throws DataAccessException {
		QueryDef queryDef = new QueryDef(ClientSettingsTable.Table, getDbDriver());
		queryDef.addParameter(ClientSettingsTable.DefaultSettings, Boolean.TRUE);
		// When several rows are marked default, the lowest account key wins.
		queryDef.addSortField(ClientSettingsTable.AccountKey);
		return getDTO(ClientSettings.class, queryDef.getSelectSQL());
	}
}
