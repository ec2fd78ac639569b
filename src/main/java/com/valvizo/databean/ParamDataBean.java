package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.table.ParamTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.Param;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Reads the Param table: named setting values, one row per section and name. */
public class ParamDataBean extends DataBean {
	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof Param) {
			Param param = (Param) dto;
			param.setSection(getString(rs, ParamTable.Section));
			param.setName(getString(rs, ParamTable.Name));
			param.setValue(getString(rs, ParamTable.Value));
			param.setType(getString(rs, ParamTable.Type));
			param.setDescription(getString(rs, ParamTable.Description));
		}
	}

	/** Every parameter, by section and name. */
	public List<Param> getAllParams() throws DataAccessException {
		// No condition is added for either, so every row is read, still sorted by section then
		// name.
		return getParams(null, null);
	}

	/** The parameters of the section with the name, by section and name; a null section or name leaves that one open. */
	public List<Param> getParams(String section, String name) throws DataAccessException {
		QueryDef queryDef = new QueryDef(ParamTable.Table, getDbDriver());
		// Only null leaves a column open; an empty string still adds a condition and matches only
		// rows whose value equals it.
		if (section != null) {
			queryDef.addParameter(ParamTable.Section, section);
		}
		if (name != null) {
			queryDef.addParameter(ParamTable.Name, name);
		}
		// Section first, so all the names of one section come out together.
		queryDef.addSortField(ParamTable.Section);
		queryDef.addSortField(ParamTable.Name);
		return getList(Param.class, queryDef.getSelectSQL());
	}
}
