package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.sql.UpdateDef;
import com.valvizo.table.MobileUserLinkTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.MobileUserLink;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the MobileUserLink table: mobile print user names and the accounts they are
 * linked to.
 */
public class MobileUserLinkDataBean extends DataBean {
	public MobileUserLinkDataBean() {
	}

	public MobileUserLinkDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof MobileUserLink) {
			MobileUserLink link = (MobileUserLink) dto;
			link.setKey(getInt(rs, MobileUserLinkTable.LinkKey));
			link.setMobileUsername(getString(rs, MobileUserLinkTable.MobileUsername));
			// getObject with Integer.class keeps a NULL account key as null, so a link to no
			// account is not read back as account 0.
			link.setAccountKey(rs.getObject(MobileUserLinkTable.AccountKey, Integer.class));
		}
	}

	/** The link of the mobile user name, or null when the name has none. */
	public MobileUserLink getMobileUserLink(String mobileUsername) throws DataAccessException {
		QueryDef queryDef = new QueryDef(MobileUserLinkTable.Table, getDbDriver());
		queryDef.addParameter(MobileUserLinkTable.MobileUsername, mobileUsername);
		return getDTO(MobileUserLink.class, queryDef.getSelectSQL());
	}

	/** The link of the mobile user name; a name without one gets a new link to no account. */
	public MobileUserLink getOrCreateMobileUserLink(String mobileUsername) throws DataAccessException {
		// begin and end pair up through finally, so end runs on the found, the created and the
		// failing path alike.
		begin();
		try {
			MobileUserLink link = getMobileUserLink(mobileUsername);
			if (link == null) {
				link = new MobileUserLink();
				link.setMobileUsername(mobileUsername);
				// A new link is written with only its name; its account key stays unset until one
				// of the update methods links it.
				persist(link);
			}
			return link;
		} finally {
			end();
		}
	}

	/**
	 * Links the link of the key to the account of the ID; returns the link key, or null (and changes
	 * nothing) when there is no such link or account.
	 */
	public Integer updateMobileUserLinkForAccountID(int linkKey, String accountID) throws DataAccessException {
		begin();
		try {
			QueryDef queryDef = new QueryDef(MobileUserLinkTable.Table, getDbDriver());
			queryDef.addParameter(MobileUserLinkTable.LinkKey, linkKey);
			MobileUserLink link = getDTO(MobileUserLink.class, queryDef.getSelectSQL());
			Integer accountKey = new AccountDataBean(this).getAccountKey(accountID);
			// Both lookups run before anything is written, so a missing link or account leaves the
			// row as it was.
			if (link == null || accountKey == null) {
				return null;
			}
			link.setAccountKey(accountKey);
			return persist(link).getKey();
		} finally {
			end();
		}
	}

	/** Links the mobile user name (given a link first when it has none) to the account of the key. */
	public MobileUserLink updateMobileNameWithAccountID(String mobileUsername, int accountKey)
			throws DataAccessException {
		begin();
		try {
			// For a name without a link this writes twice: first the new link with no account,
			// then the same link with the account.
			MobileUserLink link = getOrCreateMobileUserLink(mobileUsername);
			link.setAccountKey(accountKey);
			return persist(link);
		} finally {
			end();
		}
	}

	/**
	 * Only the name and account key are written; the link key is left to persistDTO and the
	 * primary key.
	 */
	private MobileUserLink persist(MobileUserLink link) throws DataAccessException {
		UpdateDef updateDef = new UpdateDef(MobileUserLinkTable.Table, getDbDriver());
		updateDef.addField(MobileUserLinkTable.MobileUsername, link.getMobileUsername());
		updateDef.addField(MobileUserLinkTable.AccountKey, link.getAccountKey());
		persistDTO(link, updateDef, MobileUserLinkTable.PK_MobileUserLink);
		return link;
	}
}
