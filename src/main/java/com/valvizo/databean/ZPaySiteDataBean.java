package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.table.ZPaySiteTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.ZPaySite;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads the ZPaySite table: the NetZcorePay sites, found by key or by name (the site code). */
public class ZPaySiteDataBean extends DataBean {
	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof ZPaySite) {
			// Only the key is read from the row, so a site found by name does not carry that name
			// back.
			dto.setKey(getInt(rs, ZPaySiteTable.SiteKey));
		}
	}

	/** The site of the key, or null when there is none. */
	public ZPaySite getZPaySite(int siteKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(ZPaySiteTable.Table, getDbDriver());
		queryDef.addParameter(ZPaySiteTable.SiteKey, siteKey);
		return getDTO(ZPaySite.class, queryDef.getSelectSQL());
	}

	/** The site of the name, or null when there is none. */
	public ZPaySite getZPaySiteByName(String name) throws DataAccessException {
		QueryDef queryDef = new QueryDef(ZPaySiteTable.Table, getDbDriver());
		queryDef.addParameter(ZPaySiteTable.Name, name);
		return getDTO(ZPaySite.class, queryDef.getSelectSQL());
	}
}
