/*
 * Loads and stores mobile service accounts, each tied to an account row that AccountDataBean
 * handles. Query methods build a QueryDef on the mobile service table, joined to the account table
 * in one case. Rows come back through makeDTO, which fills the mobile fields and then hands the
 * same object to a linked AccountDataBean for its account fields. persist writes both rows inside
 * one begin/end bracket and passes the result through putCachedEntity. The Prod flag is stored as
 * Y or N text, and two lookups return only Y rows.
 */
package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.JoinDef;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.sql.UpdateDef;
import com.valvizo.table.AccountTable;
import com.valvizo.table.MobileServiceAccountTable;
import com.valvizo.types.MobileServiceType;
import com.valvizo.util.StrUtil;
import com.valvizo.value.Account;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.MobileServiceAccount;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileServiceDataBean extends DataBean {
	private static final Logger log = LoggerFactory.getLogger(MobileServiceDataBean.class);

	public MobileServiceDataBean() {
	}

	public MobileServiceDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	public MobileServiceDataBean(DatabaseAccessor other) {
		super(other);
	}

	/**
	 * The two instanceof checks are independent, so an object that is both a MobileServiceAccount
	 * and an Account receives both sets of fields from the same row. The DTO key is taken from
	 * AccountKey.
	 */
	@Override
	public void makeDTO(DataTransferObject dto, ResultSet resultSet)
			throws SQLException {
		if (dto instanceof MobileServiceAccount) {

			MobileServiceAccount mobileServiceAccount = (MobileServiceAccount) dto;

			mobileServiceAccount.setKey(getInt(resultSet,
					MobileServiceAccountTable.AccountKey));

			mobileServiceAccount.setMobileServiceType(MobileServiceType
					.findByKey(getInt(resultSet,
							MobileServiceAccountTable.MobileService)));

			mobileServiceAccount.setServiceUsername(getString(resultSet,
					MobileServiceAccountTable.ServiceUsername));

			mobileServiceAccount.setServicePassword(getString(resultSet,
					MobileServiceAccountTable.ServicePassword));

			mobileServiceAccount.setClientID(getString(resultSet,
					MobileServiceAccountTable.ClientID));

			mobileServiceAccount.setAuthBasic(getString(resultSet,
					MobileServiceAccountTable.AuthBasic));

			mobileServiceAccount.setOrgSubdomain(getString(resultSet,
					MobileServiceAccountTable.OrgSubDomain));

			mobileServiceAccount.setCreatedDate(getDate(resultSet,
					MobileServiceAccountTable.Created));

			mobileServiceAccount.setDeviceID(getString(resultSet,
					MobileServiceAccountTable.DeviceID));

			mobileServiceAccount.setSiteID(getString(resultSet,
					MobileServiceAccountTable.SiteID));

			mobileServiceAccount.setBaseURL(getString(resultSet,
					MobileServiceAccountTable.BaseURL));

			mobileServiceAccount.setLastJobKey(getInt(resultSet,
					MobileServiceAccountTable.LastJobKey));

			mobileServiceAccount.setMobileServiceQueueNo(getInt(resultSet,
					MobileServiceAccountTable.MobileQueueNo));

			mobileServiceAccount.setMobileQueueServerNo(getInt(resultSet,
					MobileServiceAccountTable.MobileQueueServerNo));

			mobileServiceAccount.setSecondServiceQueueNo(getInt(resultSet,
					MobileServiceAccountTable.SecondQueueNo));

			mobileServiceAccount.setSecondQueueServerNo(getInt(resultSet,
					MobileServiceAccountTable.SecondQueueServerNo));

			// An empty Prod column maps straight to false without calling getBoolean. Only
			// non-empty text is passed to getBoolean.
			if (StrUtil.isEmpty(getString(resultSet,
					MobileServiceAccountTable.Prod))) {
				mobileServiceAccount.setProd(false);
			} else {
				mobileServiceAccount.setProd(getBoolean(resultSet,
						MobileServiceAccountTable.Prod));
			}

		}

		if (dto instanceof Account) {
			// The new AccountDataBean is linked to this bean before populateAccountInfo fills the
			// account fields on the same object.
			AccountDataBean accountData = new AccountDataBean();

			accountData.link(this);

			accountData.populateAccountInfo((Account) dto);
		}
	}

	/**
	 * The two rows are written in opposite orders depending on deletion. For a live account the
	 * account row is persisted before the mobile service row. For a deleted account the mobile row
	 * is handled first and the account row last. All of it runs between begin and the end in the
	 * finally, and each nested AccountDataBean is constructed from this bean.
	 */
	public MobileServiceAccount persist(MobileServiceAccount account)
			throws DataAccessException {
		try {
			begin();

			if (!account.isDeleted()) {
				AccountDataBean accountData = new AccountDataBean(this);

				accountData.persist(account);
			}

			if (account instanceof MobileServiceAccount) {

				UpdateDef updateDef = new UpdateDef(
						MobileServiceAccountTable.Table, getDbDriver());

				// getMobileServiceType() must be non-null because its key is read directly.
				updateDef.addField(MobileServiceAccountTable.MobileService,
						account.getMobileServiceType().getKey());

				updateDef.addField(
						MobileServiceAccountTable.ServiceUsername,
						account.getServiceUsername());

				updateDef.addField(
						MobileServiceAccountTable.ServicePassword,
						account.getServicePassword());

				updateDef.addField(MobileServiceAccountTable.ClientID,
						account.getClientID());

				updateDef.addField(MobileServiceAccountTable.AuthBasic,
						account.getAuthBasic());

				updateDef.addField(MobileServiceAccountTable.OrgSubDomain,
						account.getOrgSubdomain());

				updateDef.addField(MobileServiceAccountTable.Created,
						account.getCreatedDate());

				updateDef.addField(MobileServiceAccountTable.DeviceID,
						account.getDeviceID());

				updateDef.addField(MobileServiceAccountTable.SiteID,
						account.getSiteID());

				updateDef.addField(MobileServiceAccountTable.BaseURL,
						account.getBaseURL());

				updateDef.addField(MobileServiceAccountTable.LastJobKey,
						account.getLastJobKey());

				updateDef.addField(MobileServiceAccountTable.MobileQueueNo,
						account.getMobileServiceQueueNo());

				updateDef.addField(
						MobileServiceAccountTable.MobileQueueServerNo,
						account.getMobileQueueServerNo());

				updateDef.addField(MobileServiceAccountTable.SecondQueueNo,
						account.getSecondServiceQueueNo());

				updateDef.addField(
						MobileServiceAccountTable.SecondQueueServerNo,
						account.getSecondQueueServerNo());

				// A null Prod leaves the column out of the update entirely. true writes Y and
				// false writes N, which is the text the Prod filters in the lookups below compare
				// against.
				if (account.isProd() != null) {
					if (account.isProd()) {
						updateDef.addField(MobileServiceAccountTable.Prod, "Y");
					} else {
						updateDef.addField(MobileServiceAccountTable.Prod, "N");
					}
				}

				persistDTO(account, updateDef,
						MobileServiceAccountTable.PK_MOBILESERVICE);
			}

			if (account.isDeleted()) {
				AccountDataBean accountData = new AccountDataBean(this);

				accountData.persist(account);
			}

		} finally {
			end();
		}

		// The caller receives the value returned by putCachedEntity, cast back to
		// MobileServiceAccount.
		return (MobileServiceAccount) putCachedEntity(account);
	}

	public MobileServiceAccount getMobileServiceAccount(int accountKey)
			throws DataAccessException {
		QueryDef queryDef = new QueryDef(MobileServiceAccountTable.Table,
				getDbDriver());

		queryDef.addParameter(MobileServiceAccountTable.AccountKey, accountKey);

		return getDTO(MobileServiceAccount.class,
				queryDef.getSelectSQL());
	}

	/**
	 * Takes the raw service type key rather than a MobileServiceType, and orders the results by
	 * service username.
	 */
	public List<MobileServiceAccount> getAllMobileServiceAccountsByType(
			int ServiceTypeKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(MobileServiceAccountTable.Table,
				getDbDriver());

		queryDef.addParameter(MobileServiceAccountTable.MobileService,
				ServiceTypeKey);

		queryDef.addSortField(MobileServiceAccountTable.ServiceUsername);

		return getList(MobileServiceAccount.class, queryDef.getSelectSQL());
	}

	/**
	 * Reads every mobile service row joined to its account through AccountKey, with aliases msa
	 * and at, ordered by AccountID. No filter is applied.
	 */
	public List<MobileServiceAccount> getAllMobileServiceAccounts()
			throws DataAccessException {
		QueryDef queryDef = new QueryDef(MobileServiceAccountTable.Table, "msa",
				getDbDriver());

		queryDef.addTable(AccountTable.Table, "at");

		JoinDef joinDef = new JoinDef(AccountTable.Table, 0);

		joinDef.addParameter(MobileServiceAccountTable.AccountKey,
				AccountTable.AccountKey);

		queryDef.addJoin(joinDef);

		queryDef.addSortField(AccountTable.AccountID);

		return getList(MobileServiceAccount.class, queryDef.getSelectSQL());
	}

	/**
	 * Matches on the main mobile queue server column, not the second one. Only rows whose Prod
	 * column holds Y are returned, so rows with N or an empty Prod are left out.
	 */
	public List<MobileServiceAccount> getAllMobileServiceForServer(int serverKey)
			throws DataAccessException {
		QueryDef queryDef = new QueryDef(MobileServiceAccountTable.Table,
				getDbDriver());

		queryDef.addParameter(MobileServiceAccountTable.MobileQueueServerNo,
				serverKey);

		queryDef.addParameter(MobileServiceAccountTable.Prod, "Y");

		queryDef.addSortField(MobileServiceAccountTable.ServiceUsername);

		return getList(MobileServiceAccount.class, queryDef.getSelectSQL());
	}

	/**
	 * Returns null when no row matches. When several Y rows share the device ID, the first list
	 * entry is returned, and no sort field is set to decide which one comes first.
	 */
	public MobileServiceAccount getActiveCloudConnector(String deviceID)
			throws DataAccessException {
		QueryDef queryDef = new QueryDef(MobileServiceAccountTable.Table,
				getDbDriver());

		queryDef.addParameter(MobileServiceAccountTable.DeviceID, deviceID);

		queryDef.addParameter(MobileServiceAccountTable.Prod, "Y");

		List<MobileServiceAccount> mobileServiceAccounts = this.getList(
				MobileServiceAccount.class, queryDef.getSelectSQL());

		if (mobileServiceAccounts == null || mobileServiceAccounts.size() == 0) {
			return null;
		}

		return mobileServiceAccounts.get(0);
	}
}
