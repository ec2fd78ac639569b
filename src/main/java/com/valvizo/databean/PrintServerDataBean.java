package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.sql.UpdateDef;
import com.valvizo.table.PrintServerTable;
import com.valvizo.types.PrintSpoolerType;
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
		// Only the key, the name and the spool directory are read; the agent fields written by
		// updateAgentInfo are not read back here.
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
		// "First stored first" holds only as far as keys grow with each insert.
		queryDef.addSortField(PrintServerTable.PrintServerKey);
		return getList(PrintServer.class, queryDef.getSelectSQL());
	}

	/** The print server of the key, or null when there is none. */
	public PrintServer getPrintServer(int printServerKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintServerTable.Table, getDbDriver());
		queryDef.addParameter(PrintServerTable.PrintServerKey, printServerKey);
		return getDTO(PrintServer.class, queryDef.getSelectSQL());
	}

	/** Stores what the print server's agent reported as it registered: its spooler, OS and Java. */
	public void updateAgentInfo(int printServerKey, PrintSpoolerType spoolerType, String osName, String osVersion,
			String javaVersion) throws DataAccessException {
		UpdateDef updateDef = new UpdateDef(PrintServerTable.Table, getDbDriver());
		// A null spooler type stores NULL instead of calling getKey on null.
		updateDef.addField(PrintServerTable.SpoolerType, spoolerType == null ? null : spoolerType.getKey());
		updateDef.addField(PrintServerTable.OsName, osName);
		updateDef.addField(PrintServerTable.OsVersion, osVersion);
		updateDef.addField(PrintServerTable.JavaVersion, javaVersion);
		// The row count is not returned, so a key that matches no row goes unnoticed.
		update(updateDef.getUpdateSQL(PrintServerTable.PrintServerKey, printServerKey));
	}
}
