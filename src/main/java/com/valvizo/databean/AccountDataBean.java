package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlStatement;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.sql.UpdateDef;
import com.valvizo.table.AccountTable;
import com.valvizo.value.Account;
import com.valvizo.value.DataTransferObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/** Reads and writes the Account table: the account row behind users and mobile services. */
public class AccountDataBean extends DataBean {
	public AccountDataBean() {
	}

	public AccountDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	/**
	 * Shares the other accessor's unit of work; ClientSettingsDataBean uses this to fill the
	 * account ID while it reads its own rows.
	 */
	public AccountDataBean(DatabaseAccessor other) {
		super(other);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof Account) {
			// Only the key and account ID go into the value; RefNo and Balance are read by their
			// own queries.
			dto.setKey(getInt(rs, AccountTable.AccountKey));
			((Account) dto).setAccountID(getString(rs, AccountTable.AccountID));
		}
	}

	/** Fills the account fields of the value from the Account row of its key. */
	public void populateAccountInfo(Account account) throws SQLException {
		try {
			Account stored = getDTO(Account.class, byKey(account.getKey()));
			// An account with no row keeps the fields it already had.
			if (stored != null) {
				account.setAccountID(stored.getAccountID());
			}
		} catch (DataAccessException e) {
			// Rethrown as SQLException because makeDTO, which calls this for every row it reads,
			// may only throw that.
			throw new SQLException(e.getMessage(), e);
		}
	}

	/** Inserts, updates or (when deleted) deletes the account's row; a new row's key goes into the account. */
	public Account persist(Account account) throws DataAccessException {
		UpdateDef updateDef = new UpdateDef(AccountTable.Table, getDbDriver());
		updateDef.addField(AccountTable.AccountID, account.getAccountID());
		persistDTO(account, updateDef, AccountTable.PK_Account);
		return account;
	}

	/** The account ID of the key, or null when no account has it. */
	public String getAccountID(int accountKey) throws DataAccessException {
		Account account = getDTO(Account.class, byKey(accountKey));
		return account == null ? null : account.getAccountID();
	}

	/** The key of the account ID, or null when no account has it. */
	public Integer getAccountKey(String accountID) throws DataAccessException {
		QueryDef queryDef = new QueryDef(AccountTable.Table, getDbDriver());
		queryDef.addParameter(AccountTable.AccountID, accountID);
		// No sort is set, so when several rows share the ID, the first row the database returns
		// wins.
		Account account = getDTO(Account.class, queryDef.getSelectSQL());
		return account == null ? null : account.getKey();
	}

	/** The reference number of the account, or null when the account or its number is missing. */
	public String getAccountRefNo(int accountKey) throws DataAccessException {
		return query(byKey(accountKey), rs -> rs.next() ? getString(rs, AccountTable.RefNo) : null);
	}

	/** The balance of the account; zero when the account has none stored. */
	public BigDecimal getBalance(int accountKey) throws DataAccessException {
		// Both a missing account and a NULL balance column reach here as null.
		BigDecimal balance = query(byKey(accountKey), rs -> rs.next() ? rs.getBigDecimal(AccountTable.Balance) : null);
		return balance == null ? BigDecimal.ZERO : balance;
	}

	/** Adds the amount (taken off when negative) to the balance of the account. */
	public void addToBalance(int accountKey, BigDecimal amount) throws DataAccessException {
		// This is done as one UPDATE rather than a read followed by a write, so two additions at
		// once both count. COALESCE turns a NULL balance into 0, so NULL + 5.00 gives 5.00 rather
		// than NULL. An unknown key changes no row and raises nothing.
		update(new SqlStatement("UPDATE " + AccountTable.Table + " SET " + AccountTable.Balance
				+ " = COALESCE(" + AccountTable.Balance + ", 0) + ? WHERE " + AccountTable.AccountKey + " = ?",
				Arrays.<Object>asList(amount, accountKey)));
	}

	private SqlStatement byKey(int accountKey) {
		QueryDef queryDef = new QueryDef(AccountTable.Table, getDbDriver());
		queryDef.addParameter(AccountTable.AccountKey, accountKey);
		return queryDef.getSelectSQL();
	}
}
