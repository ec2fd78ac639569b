/*
 * Turns rows of the ZPayDevice table into ZPayDevice objects: makeDTO copies the key, customer,
 * site, queue number, notes and two flags from the current row, and the lookup builds a one-column
 * equality query with QueryDef and passes its SQL to getDTO.
 */
package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.ZPayDeviceTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.ZPayDevice;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads the ZPayDevice table: the NetZcorePay devices (cloud printers). */
public class ZPayDeviceDataBean extends DataBean {
	public ZPayDeviceDataBean() {
	}

	/**
	 * Hands the work unit to the base class; the no-argument constructor above passes none.
	 */
	public ZPayDeviceDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		// Any other DTO type, or a null one, fails the instanceof test and is left unchanged.
		if (dto instanceof ZPayDevice) {
			ZPayDevice device = (ZPayDevice) dto;
			device.setKey(getInt(rs, ZPayDeviceTable.DeviceKey));
			device.setCustomerKey(getInt(rs, ZPayDeviceTable.CustomerKey));
			device.setSiteKey(getInt(rs, ZPayDeviceTable.SiteKey));
			device.setMobileServiceQueueNo(getInt(rs, ZPayDeviceTable.MobileServiceQueueNo));
			device.setNotes(getString(rs, ZPayDeviceTable.Notes));
			device.setPdfOutputOnly(getBoolean(rs, ZPayDeviceTable.PdfOutputOnly));
			device.setPrintVendor(getBoolean(rs, ZPayDeviceTable.PrintVendor));
		}
	}

	/** The device of the name, or null when none has it. */
	public ZPayDevice getZPayDeviceByName(String deviceName) throws DataAccessException {
		QueryDef queryDef = new QueryDef(ZPayDeviceTable.Table, getDbDriver());
		// The name only filters here; makeDTO reads no name column into the device.
		queryDef.addParameter(ZPayDeviceTable.DeviceName, deviceName);
		return getDTO(ZPayDevice.class, queryDef.getSelectSQL());
	}
}
