package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.PrintServerTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.PrintServer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Reads the PrintServer table: the machines whose agents spool print jobs. */
public class PrintServerDataBean extends DataBean {
	public PrintServerDataBean() {
	}

	public PrintServerDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof PrintServer) {
			PrintServer printServer = (PrintServer) dto;
			printServer.setKey(getInt(rs, PrintServerTable.PrintServerKey));
			printServer.setPrintServerName(getString(rs, PrintServerTable.PrintServerName));
			printServer.setSpoolFileDirectory(getString(rs, PrintServerTable.SpoolFileDirectory));
		}
	}

	/** The print server of the name, or null when none has it. */
	public PrintServer getPrintServerByName(String printServerName) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintServerTable.Table, getDbDriver());
		queryDef.addParameter(PrintServerTable.PrintServerName, printServerName);
		return getDTO(PrintServer.class, queryDef.getSelectSQL());
	}

	/** Every print server, the first stored first. */
	public List<PrintServer> getAllPrintServers() throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintServerTable.Table, getDbDriver());
		queryDef.addSortField(PrintServerTable.PrintServerKey);
		return getList(PrintServer.class, queryDef.getSelectSQL());
	}
}
