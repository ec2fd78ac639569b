package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.table.CommMessageTable;
import com.valvizo.value.CommMessage;
import com.valvizo.value.DataTransferObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Reads the CommMessage table: the communication message texts, one row per message and language. */
public class CommMessageDataBean extends DataBean {
	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof CommMessage) {
			CommMessage message = (CommMessage) dto;
			message.setMessageID(getInt(rs, CommMessageTable.MessageID));
			message.setLanguage(getInt(rs, CommMessageTable.LanguageID));
			message.setDefaultMessage(getString(rs, CommMessageTable.DefaultMessage));
			message.setCustomMessage(getString(rs, CommMessageTable.CustomMessage));
			message.setMessageLineLenght(getInt(rs, CommMessageTable.MessageLineLenght));
			message.setUseCustom(getBoolean(rs, CommMessageTable.UseCustom));
			message.setMsgGroup(getInt(rs, CommMessageTable.MsgGroup));
			message.setMsgType(getInt(rs, CommMessageTable.MsgType));
			message.setDscr(getString(rs, CommMessageTable.DSCR));
			// getDouble reads a NULL code as 0.0.
			message.setCode(rs.getDouble(CommMessageTable.Code));
		}
	}

	/** Every message in every language, by message ID and language. */
	public List<CommMessage> getAllCommMessages() throws DataAccessException {
		// Passing -1 for both leaves both filters open.
		return getCommMessages(-1, -1);
	}

	/**
	 * The messages of the message ID in the language, by message ID and language; a negative
	 * message ID or language (the caller's "ALL") leaves that one open.
	 */
	public List<CommMessage> getCommMessages(int messageID, int languageID) throws DataAccessException {
		QueryDef queryDef = new QueryDef(CommMessageTable.Table, getDbDriver());
		// 0 is matched as a real ID or language; only negative values leave the filter off.
		if (messageID >= 0) {
			queryDef.addParameter(CommMessageTable.MessageID, messageID);
		}
		if (languageID >= 0) {
			queryDef.addParameter(CommMessageTable.LanguageID, languageID);
		}
		// Sorted by message and then language, so rows come in a fixed order.
		queryDef.addSortField(CommMessageTable.MessageID);
		queryDef.addSortField(CommMessageTable.LanguageID);
		return getList(CommMessage.class, queryDef.getSelectSQL());
	}
}
