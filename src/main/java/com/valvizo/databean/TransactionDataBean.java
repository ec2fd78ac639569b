/*
 * Maps TransactionHistory rows to Transaction objects and back through the inherited DataBean
 * helpers: getTranHistory builds a sorted select with QueryDef and lets getList fill each
 * Transaction via makeDTO, while persistToHistory gathers the row's fields in an UpdateDef and
 * hands them to persistDTO.
 */
package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.sql.UpdateDef;
import com.valvizo.table.TransactionHistoryTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.Transaction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Reads and writes the account transactions kept in the TransactionHistory table. */
public class TransactionDataBean extends DataBean {
	/**
	 * The only constructor, so every instance is built on a work unit passed up to DataBean.
	 */
	public TransactionDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		// Any other DTO type is left unfilled.
		if (dto instanceof Transaction) {
			Transaction tran = (Transaction) dto;
			tran.setKey(getInt(rs, TransactionHistoryTable.TranKey));
			tran.setAccountKey(getInt(rs, TransactionHistoryTable.AccountKey));
			tran.setUpdateByAccountID(getString(rs, TransactionHistoryTable.UpdateByAccountID));
			tran.setNote(getString(rs, TransactionHistoryTable.Note));
		}
	}

	/** Every transaction in the history, oldest key first. */
	public List<Transaction> getTranHistory() throws DataAccessException {
		QueryDef queryDef = new QueryDef(TransactionHistoryTable.Table, getDbDriver());
		queryDef.addSortField(TransactionHistoryTable.TranKey);
		return getList(Transaction.class, queryDef.getSelectSQL());
	}

	/** Inserts, updates or (when deleted) deletes the transaction's history row; a new row's key goes into it. */
	public Transaction persistToHistory(Transaction tran) throws DataAccessException {
		UpdateDef updateDef = new UpdateDef(TransactionHistoryTable.Table, getDbDriver());
		// The key is not added as a field; persistDTO gets PK_TransactionHistory alongside the
		// fields instead.
		updateDef.addField(TransactionHistoryTable.AccountKey, tran.getAccountKey());
		updateDef.addField(TransactionHistoryTable.UpdateByAccountID, tran.getUpdateByAccountID());
		updateDef.addField(TransactionHistoryTable.Note, tran.getNote());
		persistDTO(tran, updateDef, TransactionHistoryTable.PK_TransactionHistory);
		// Returns the same object passed in, so the caller sees a new key through either
		// reference.
		return tran;
	}
}
