package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.sql.UpdateDef;
import com.valvizo.table.CreditCardTranTable;
import com.valvizo.types.CreditCardProcessStatus;
import com.valvizo.value.CreditCardTran;
import com.valvizo.value.DataTransferObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads and writes the live credit card transactions (CreditCardTran) and writes their copies in
 * CreditCardTranHistory, which keeps the live row's key.
 */
public class CreditCardTranDataBean extends DataBean {
	public CreditCardTranDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof CreditCardTran) {
			CreditCardTran tran = (CreditCardTran) dto;
			tran.setKey(getInt(rs, CreditCardTranTable.TranKey));
			tran.setAccountKey(getInt(rs, CreditCardTranTable.AccountKey));
			// getDouble reads a NULL amount as 0.0.
			tran.setAmount(rs.getDouble(CreditCardTranTable.Amount));
			tran.setProcessStatus(CreditCardProcessStatus.findByKey(getInt(rs,
					CreditCardTranTable.ProcessStatus)));
			tran.setCreated(getDate(rs, CreditCardTranTable.Created));
		}
	}

	/** Every live transaction, oldest key first. */
	public List<CreditCardTran> getAllCreditCardTrans() throws DataAccessException {
		QueryDef queryDef = new QueryDef(CreditCardTranTable.Table, getDbDriver());
		queryDef.addSortField(CreditCardTranTable.TranKey);
		return getList(CreditCardTran.class, queryDef.getSelectSQL());
	}

	/**
	 * Inserts, updates or (when deleted) deletes the live row; a new row's key goes into the
	 * transaction.
	 */
	public CreditCardTran persist(CreditCardTran tran) throws DataAccessException {
		// A transaction with key 0 gets its new key here, before any copy goes to history.
		persistDTO(tran, updateDef(CreditCardTranTable.Table, tran), CreditCardTranTable.PK_CreditCardTran);
		return tran;
	}

	/** Writes the transaction, under its live key, into the history table (a new row there unless one has the key). */
	public CreditCardTran persistToHistory(CreditCardTran tran) throws DataAccessException {
		// persistDTO's rules apply here too: a key of 0 inserts under a new history key, and a
		// transaction marked deleted removes its history row. Call this after persist has given
		// the transaction its key.
		persistDTO(tran, updateDef(CreditCardTranTable.HistoryTable, tran), CreditCardTranTable.PK_CreditCardTran);
		return tran;
	}

	/**
	 * Shared by both tables, so the live row and the history row always hold the same columns.
	 */
	private UpdateDef updateDef(String table, CreditCardTran tran) {
		UpdateDef updateDef = new UpdateDef(table, getDbDriver());
		updateDef.addField(CreditCardTranTable.AccountKey, tran.getAccountKey());
		updateDef.addField(CreditCardTranTable.Amount, tran.getAmount());
		updateDef.addField(CreditCardTranTable.ProcessStatus,
				tran.getProcessStatus() == null ? null : tran.getProcessStatus().getKey());
		updateDef.addField(CreditCardTranTable.Created, tran.getCreated());
		return updateDef;
	}
}
