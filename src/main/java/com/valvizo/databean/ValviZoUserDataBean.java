package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.JoinDef;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlStatement;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.AccountTable;
import com.valvizo.table.PrintJobTable;
import com.valvizo.table.ValviZoUserTable;
import com.valvizo.types.DequeueActionType;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.ValviZoUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the ValviZoUser table: the users, each the owner of the Account row of the same key.
 * Passwords are compared in their stored (RC4-encoded) form.
 */
public class ValviZoUserDataBean extends DataBean {
	public ValviZoUserDataBean() {
	}

	public ValviZoUserDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof ValviZoUser) {
			ValviZoUser user = (ValviZoUser) dto;
			// A user's key is its account key, the same value as the Account row it owns.
			user.setKey(getInt(rs, ValviZoUserTable.AccountKey));
			user.setFirstName(getString(rs, ValviZoUserTable.FirstName));
			user.setLastName(getString(rs, ValviZoUserTable.LastName));
			user.setCardNo(getString(rs, ValviZoUserTable.CardNo));
			user.setEmail(getString(rs, ValviZoUserTable.Email));
			// This runs for every row read, including each row of a list, and fills the account
			// fields through a bean built on this one.
			new AccountDataBean(this).populateAccountInfo(user);
		}
	}

	/** The user of the account ID, or null when there is none. */
	public ValviZoUser getUserByAccountID(String accountID) throws DataAccessException {
		return getDTO(ValviZoUser.class, byAccountID(accountID).getSelectSQL());
	}

	/** The user of the account ID whose stored password is the encoded password, or null. */
	public ValviZoUser getUserByAccountIDAndPassword(String accountID, String encodedPassword)
			throws DataAccessException {
		QueryDef queryDef = byAccountID(accountID);
		// The stored form is matched exactly, so the caller must encode the password the same way.
		// A wrong password and an unknown account both give null.
		queryDef.addParameter(ValviZoUserTable.Password, encodedPassword);
		return getDTO(ValviZoUser.class, queryDef.getSelectSQL());
	}

	/** The user of the card number, or null when there is none. */
	public ValviZoUser getUserByCardNo(String cardNo) throws DataAccessException {
		QueryDef queryDef = new QueryDef(ValviZoUserTable.Table, getDbDriver());
		queryDef.addParameter(ValviZoUserTable.CardNo, cardNo);
		return getDTO(ValviZoUser.class, queryDef.getSelectSQL());
	}

	/** The user of the e-mail address, or null when there is none. */
	public ValviZoUser getUserByEmail(String email) throws DataAccessException {
		QueryDef queryDef = new QueryDef(ValviZoUserTable.Table, getDbDriver());
		queryDef.addParameter(ValviZoUserTable.Email, email);
		return getDTO(ValviZoUser.class, queryDef.getSelectSQL());
	}

	/** The user of the account key when the user is active, else null. */
	public ValviZoUser getActiveUserByAccountKey(int accountKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(ValviZoUserTable.Table, getDbDriver());
		queryDef.addParameter(ValviZoUserTable.AccountKey, accountKey);
		// An inactive user gives null, just as a missing one does.
		queryDef.addParameter(ValviZoUserTable.Active, Boolean.TRUE);
		return getDTO(ValviZoUser.class, queryDef.getSelectSQL());
	}

	/** The active users with an e-mail address who have print jobs waiting on a queue, by account key. */
	public List<ValviZoUser> getUsersWithWaitingJobs() throws DataAccessException {
		// Jobs are matched by their username against the account ID, not by key, and a job counts
		// as waiting while its dequeue action is None. EXISTS returns each user once, however many
		// jobs wait. Email <> '' leaves out both empty and NULL addresses. The boolean goes
		// through the driver's toSqlValue because this SQL binds its values as given.
		return getList(ValviZoUser.class, new SqlStatement("SELECT u.* FROM " + ValviZoUserTable.Table + " u JOIN "
				+ AccountTable.Table + " a ON a." + AccountTable.AccountKey + " = u." + ValviZoUserTable.AccountKey
				+ " WHERE u." + ValviZoUserTable.Active + " = ? AND u." + ValviZoUserTable.Email + " <> '' AND EXISTS (SELECT 1 FROM "
				+ PrintJobTable.Table + " j WHERE j." + PrintJobTable.ValviZoUsername + " = a." + AccountTable.AccountID
				+ " AND j." + PrintJobTable.DequeAction + " = ?) ORDER BY u." + ValviZoUserTable.AccountKey,
				Arrays.<Object>asList(getDbDriver().toSqlValue(Boolean.TRUE), DequeueActionType.None.getKey())));
	}

	private QueryDef byAccountID(String accountID) {
		// The aliases u and a let the account table's AccountID be named as a.AccountID.
		QueryDef queryDef = new QueryDef(ValviZoUserTable.Table, "u", getDbDriver());
		queryDef.addTable(AccountTable.Table, "a");
		JoinDef joinDef = new JoinDef(AccountTable.Table, 0);
		joinDef.addParameter(ValviZoUserTable.AccountKey, AccountTable.AccountKey);
		queryDef.addJoin(joinDef);
		// The column is qualified because AccountID is on the account table, not the user table.
		queryDef.addParameter("a." + AccountTable.AccountID, accountID);
		return queryDef;
	}
}
