package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.ListStringData;
import com.valvizo.extended.Price;
import com.valvizo.extended.PrintJobExtended;
import com.valvizo.extended.PrintJobRedirectData;
import com.valvizo.extended.ServerQueue;
import com.valvizo.sql.JoinDef;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.QueryParameter;
import com.valvizo.sql.SqlStatement;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.sql.UpdateDef;
import com.valvizo.table.DequeuedJobTable;
import com.valvizo.table.PayStationQueuesTable;
import com.valvizo.table.PrintJobDiscountTable;
import com.valvizo.table.PrintJobTable;
import com.valvizo.types.ClaimedByUserType;
import com.valvizo.types.DequeueActionType;
import com.valvizo.types.MessageIdentifierType;
import com.valvizo.util.StrUtil;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.NameSelection;
import com.valvizo.value.PriceSheetEntry;
import com.valvizo.value.PrintJob;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the PrintJob table: the print jobs on their queues, waiting (dequeue action
 * None) or given the action the agent carries out. Archiving moves a job's row to the DequeuedJob
 * table, which {@link DequeuedJobDataBean} reads.
 */
public class PrintJobDataBean extends DataBean {
	private static final Logger log = LoggerFactory.getLogger(PrintJobDataBean.class);

	/** The columns of a print job row, the same in the PrintJob and DequeuedJob tables. */
	static final String COLUMNS = String.join(", ", PrintJobTable.PrintJobKey, PrintJobTable.PrintServerKey,
			PrintJobTable.QueueNo, PrintJobTable.OriginalQueueNo, PrintJobTable.JobNo, PrintJobTable.UserName,
			PrintJobTable.NotifyName, PrintJobTable.ValviZoUsername, PrintJobTable.Passwd,
			PrintJobTable.DocumentTitle, PrintJobTable.MachineName, PrintJobTable.MachineIP,
			PrintJobTable.SiteCode, PrintJobTable.PageRange, PrintJobTable.RefNo, PrintJobTable.Submitted,
			PrintJobTable.DequeDate, PrintJobTable.DequeAction, PrintJobTable.DequeByRule,
			PrintJobTable.ClaimedByUser, PrintJobTable.Color, PrintJobTable.Duplex, PrintJobTable.Pages,
			PrintJobTable.ColorPages, PrintJobTable.Copies, PrintJobTable.ByteSize, PrintJobTable.TotalCost,
			PrintJobTable.AmountPaid, PrintJobTable.DiscountApplied, PrintJobTable.Protocol,
			PrintJobTable.QRuleData, PrintJobTable.MobileUserLinkKey, PrintJobTable.PointOfSaleAccountKey,
			PrintJobTable.DequeuedAccountKey);

	public PrintJobDataBean() {
	}

	public PrintJobDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	PrintJobDataBean(DatabaseAccessor other) {
		super(other);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof PrintJob) {
			PrintJob job = (PrintJob) dto;
			job.setKey(getInt(rs, PrintJobTable.PrintJobKey));
			job.setPrintServerKey(getInt(rs, PrintJobTable.PrintServerKey));
			job.setQueueNo(getInt(rs, PrintJobTable.QueueNo));
			job.setOriginalQueueNo(getInt(rs, PrintJobTable.OriginalQueueNo));
			job.setJobNo(getInt(rs, PrintJobTable.JobNo));
			job.setUserName(getString(rs, PrintJobTable.UserName));
			job.setNotifyName(getString(rs, PrintJobTable.NotifyName));
			job.setValviZoUsername(getString(rs, PrintJobTable.ValviZoUsername));
			job.setPasswd(getString(rs, PrintJobTable.Passwd));
			job.setDocumentTitle(getString(rs, PrintJobTable.DocumentTitle));
			job.setMachineName(getString(rs, PrintJobTable.MachineName));
			job.setMachineIP(getString(rs, PrintJobTable.MachineIP));
			job.setSiteCode(getString(rs, PrintJobTable.SiteCode));
			job.setPageRange(getString(rs, PrintJobTable.PageRange));
			job.setRefNo(getString(rs, PrintJobTable.RefNo));
			job.setSubmitted(getDate(rs, PrintJobTable.Submitted));
			job.setDequeDate(getDate(rs, PrintJobTable.DequeDate));
			// The action and the claim are stored as their type keys, and findByKey maps each key
			// back to its type.
			job.setDequeAction(DequeueActionType.findByKey(getInt(rs, PrintJobTable.DequeAction)));
			// getObject with Integer.class keeps a NULL rule as null, so "no rule" stays apart
			// from a rule key 0.
			job.setDequeByRule(rs.getObject(PrintJobTable.DequeByRule, Integer.class));
			job.setClaimedByUser(ClaimedByUserType.findByKey(getInt(rs, PrintJobTable.ClaimedByUser)));
			job.setColor(getBoolean(rs, PrintJobTable.Color));
			job.setDuplex(getBoolean(rs, PrintJobTable.Duplex));
			job.setPages(getInt(rs, PrintJobTable.Pages));
			job.setColorPages(getInt(rs, PrintJobTable.ColorPages));
			job.setCopies(getInt(rs, PrintJobTable.Copies));
			// rs.getLong gives 0 for a NULL byte size.
			job.setByteSize(rs.getLong(PrintJobTable.ByteSize));
			// getPrice turns NULL into Price.Zero, so a job read from the table never has a null
			// cost or payment.
			job.setTotalCost(getPrice(rs, PrintJobTable.TotalCost));
			job.setAmountPaid(getPrice(rs, PrintJobTable.AmountPaid));
			job.setDiscountApplied(getBoolean(rs, PrintJobTable.DiscountApplied));
			job.setProtocol(getString(rs, PrintJobTable.Protocol));
			// The rule keys are stored as one comma-separated string, e.g. "3, 7" gives [3, 7].
			// Spaces are trimmed, a null or empty string gives an empty list, and a piece that is
			// not a number throws NumberFormatException.
			ListStringData qRuleData = new ListStringData();
			String qRules = getString(rs, PrintJobTable.QRuleData);
			if (!StrUtil.isEmpty(qRules)) {
				for (String qRuleKey : qRules.split(",")) {
					qRuleData.add(Integer.parseInt(qRuleKey.trim()));
				}
			}
			job.setQRuleData(qRuleData);
			// PointOfSaleAccountKey and DequeuedAccountKey are not read into the job, and
			// makeUpdateDef does not write them either; only dequeueJobs sets them.
			job.setMobileUserLinkKey(getInt(rs, PrintJobTable.MobileUserLinkKey));
		}
	}

	/** The fields of the job to write to its row of the table (PrintJob or DequeuedJob). */
	UpdateDef makeUpdateDef(String table, PrintJob job) {
		UpdateDef updateDef = new UpdateDef(table, getDbDriver());
		updateDef.addField(PrintJobTable.PrintServerKey, job.getPrintServerKey());
		updateDef.addField(PrintJobTable.QueueNo, job.getQueueNo());
		updateDef.addField(PrintJobTable.OriginalQueueNo, job.getOriginalQueueNo());
		updateDef.addField(PrintJobTable.JobNo, job.getJobNo());
		updateDef.addField(PrintJobTable.UserName, job.getUserName());
		updateDef.addField(PrintJobTable.NotifyName, job.getNotifyName());
		updateDef.addField(PrintJobTable.ValviZoUsername, job.getValviZoUsername());
		updateDef.addField(PrintJobTable.Passwd, job.getPasswd());
		updateDef.addField(PrintJobTable.DocumentTitle, job.getDocumentTitle());
		updateDef.addField(PrintJobTable.MachineName, job.getMachineName());
		updateDef.addField(PrintJobTable.MachineIP, job.getMachineIP());
		updateDef.addField(PrintJobTable.SiteCode, job.getSiteCode());
		updateDef.addField(PrintJobTable.PageRange, job.getPageRange());
		updateDef.addField(PrintJobTable.RefNo, job.getRefNo());
		updateDef.addField(PrintJobTable.Submitted, job.getSubmitted());
		updateDef.addField(PrintJobTable.DequeDate, job.getDequeDate());
		// A null action or claim is written as NULL rather than a type key.
		updateDef.addField(PrintJobTable.DequeAction, job.getDequeAction() == null ? null
				: job.getDequeAction().getKey());
		updateDef.addField(PrintJobTable.DequeByRule, job.getDequeByRule());
		updateDef.addField(PrintJobTable.ClaimedByUser, job.getClaimedByUser() == null ? null
				: job.getClaimedByUser().getKey());
		updateDef.addField(PrintJobTable.Color, job.isColor());
		updateDef.addField(PrintJobTable.Duplex, job.isDuplex());
		updateDef.addField(PrintJobTable.Pages, job.getPages());
		updateDef.addField(PrintJobTable.ColorPages, job.getColorPages());
		updateDef.addField(PrintJobTable.Copies, job.getCopies());
		updateDef.addField(PrintJobTable.ByteSize, job.getByteSize());
		updateDef.addField(PrintJobTable.TotalCost, job.getTotalCost() == null ? null
				: job.getTotalCost().toBigDecimal());
		updateDef.addField(PrintJobTable.AmountPaid, job.getAmountPaid() == null ? null
				: job.getAmountPaid().toBigDecimal());
		updateDef.addField(PrintJobTable.DiscountApplied, job.isDiscountApplied());
		updateDef.addField(PrintJobTable.Protocol, job.getProtocol());
		// Stored as getQRuleData().toString(), which the comma split in makeDTO has to read back.
		updateDef.addField(PrintJobTable.QRuleData, job.getQRuleData() == null ? null : job.getQRuleData().toString());
		updateDef.addField(PrintJobTable.MobileUserLinkKey, job.getMobileUserLinkKey());
		return updateDef;
	}

	/**
	 * Inserts the job (with its key when that is not 0, else under a new key that goes into the
	 * job), or updates its row when that is stored; deletes the row of a deleted job.
	 */
	public PrintJob persist(PrintJob job) throws DataAccessException {
		persistDTO(job, makeUpdateDef(PrintJobTable.Table, job), PrintJobTable.PK_PrintJob);
		return job;
	}

	/** The job of the key on its queue, or else archived; null when there is neither. */
	public PrintJob getPrintJob(int printJobKey) throws DataAccessException {
		begin();
		try {
			// The PrintJob table is asked first, so a key that is both on its queue and archived
			// gives the job on its queue.
			PrintJob job = getCurrentPrintJob(printJobKey);
			return job != null ? job : new DequeuedJobDataBean(this).getDequeuedPrintJob(printJobKey);
		} finally {
			end();
		}
	}

	/** The job of the key on its queue, or null when there is none. */
	public PrintJob getCurrentPrintJob(int printJobKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintJobTable.Table, getDbDriver());
		queryDef.addParameter(PrintJobTable.PrintJobKey, printJobKey);
		return getDTO(PrintJob.class, queryDef.getSelectSQL());
	}

	/** The job of the spooler job number on the queue, or null when there is none. */
	public PrintJob getCurrentPrintJob(int printServerKey, int queueNo, int jobNo) throws DataAccessException {
		return getDTO(PrintJob.class, byJobNo(printServerKey, queueNo, jobNo).getSelectSQL());
	}

	/**
	 * The job of the spooler job number on the queue, of the user and machine, submitted in the last
	 * days; null when there is none. Spoolers reuse job numbers, so older jobs do not count.
	 */
	public PrintJob getCurrentPrintJob(int printServerKey, int queueNo, int jobNo, int days, String userName,
			String machineName) throws DataAccessException {
		QueryDef queryDef = byJobNo(printServerKey, queueNo, jobNo);
		queryDef.addParameter(PrintJobTable.UserName, userName);
		queryDef.addParameter(PrintJobTable.MachineName, machineName);
		queryDef.addParameter(new QueryParameter<Timestamp>(PrintJobTable.Submitted, ">=",
				new Timestamp(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000)));
		return getDTO(PrintJob.class, queryDef.getSelectSQL());
	}

	/** The job of the spooler job number on the queue with the dates, or null when there is none. */
	public PrintJob getCurrentPrintJob(int printServerKey, int queueNo, int jobNo, Timestamp submitted,
			Timestamp dequeDate) throws DataAccessException {
		QueryDef queryDef = byJobNo(printServerKey, queueNo, jobNo);
		queryDef.addParameter(PrintJobTable.Submitted, submitted);
		queryDef.addParameter(PrintJobTable.DequeDate, dequeDate);
		return getDTO(PrintJob.class, queryDef.getSelectSQL());
	}

	/** The jobs on the queues of the print server, by key. */
	public List<PrintJob> getCurrentPrintJobs(int printServerKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintJobTable.Table, getDbDriver());
		queryDef.addParameter(PrintJobTable.PrintServerKey, printServerKey);
		queryDef.addSortField(PrintJobTable.PrintJobKey);
		return getList(PrintJob.class, queryDef.getSelectSQL());
	}

	/** The jobs of the keys that are on their queues, by key. */
	public List<PrintJobExtended> getCurrentPrintJobsExtended(ListStringData printJobKeys)
			throws DataAccessException {
		// An empty key list returns at once, because "IN ()" with no marks is not valid SQL.
		if (!printJobKeys.hasAnyData()) {
			return new ArrayList<>();
		}
		// The keys go in as bound values, one mark each, not as text in the statement.
		return getList(PrintJobExtended.class, new SqlStatement("SELECT * FROM " + PrintJobTable.Table + " WHERE "
				+ PrintJobTable.PrintJobKey + " IN " + marks(printJobKeys) + " ORDER BY " + PrintJobTable.PrintJobKey,
				values(printJobKeys)));
	}

	/** The jobs on the queue, by key. */
	public List<PrintJobExtended> getCurrentPrintJobsExtended(int printServerKey, int queueNo)
			throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintJobTable.Table, getDbDriver());
		queryDef.addParameter(PrintJobTable.PrintServerKey, printServerKey);
		queryDef.addParameter(PrintJobTable.QueueNo, queueNo);
		queryDef.addSortField(PrintJobTable.PrintJobKey);
		return getList(PrintJobExtended.class, queryDef.getSelectSQL());
	}

	/** The waiting jobs on the queue that nobody has claimed yet, the newest first. */
	public List<PrintJob> getNewCloudPrintJobs(int printServerKey, int queueNo) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintJobTable.Table, getDbDriver());
		queryDef.addParameter(PrintJobTable.PrintServerKey, printServerKey);
		queryDef.addParameter(PrintJobTable.QueueNo, queueNo);
		queryDef.addParameter(PrintJobTable.DequeAction, DequeueActionType.None.getKey());
		queryDef.addParameter(PrintJobTable.ClaimedByUser, ClaimedByUserType.NotClaimed.getKey());
		queryDef.addSortPosition(1, 2);
		return getList(PrintJob.class, queryDef.getSelectSQL());
	}

	/** The waiting, unclaimed jobs that the user sent from the workstation (machine name). */
	public List<PrintJob> getUnclaimedJobs(String workstation, String userName) throws DataAccessException {
		QueryDef queryDef = unclaimed();
		queryDef.addParameter(PrintJobTable.MachineName, workstation);
		queryDef.addParameter(PrintJobTable.UserName, userName);
		return getList(PrintJob.class, queryDef.getSelectSQL());
	}

	/** The keys of the waiting, unclaimed jobs of the login name, machine and document title. */
	public ListStringData getUnclaimedCloudPrintJobKeyList(String loginName, String machineIP, String machineName,
			String jobName) throws DataAccessException {
		QueryDef queryDef = unclaimed();
		queryDef.addParameter(PrintJobTable.UserName, loginName);
		queryDef.addParameter(PrintJobTable.MachineIP, machineIP);
		queryDef.addParameter(PrintJobTable.MachineName, machineName);
		queryDef.addParameter(PrintJobTable.DocumentTitle, jobName);
		ListStringData keys = new ListStringData();
		for (PrintJob job : getList(PrintJob.class, queryDef.getSelectSQL())) {
			keys.add(job.getKey());
		}
		return keys;
	}

	/**
	 * Marks the jobs of the keys as claimed in the way given, for the ValviZo account ID (left as it
	 * was when the ID is empty).
	 */
	public void claimJobs(String accountID, ListStringData printJobKeys, ClaimedByUserType claimedBy)
			throws DataAccessException {
		claimJobsWithNewUsername(accountID, printJobKeys, claimedBy, null);
	}

	/** As claimJobs, and the jobs' user and notify name become the new user name (unless that is empty). */
	public void claimJobsWithNewUsername(String accountID, ListStringData printJobKeys, ClaimedByUserType claimedBy,
			String newUsername) throws DataAccessException {
		// An empty key list changes nothing and sends no statement, as "IN ()" is not valid SQL.
		if (!printJobKeys.hasAnyData()) {
			return;
		}
		List<Object> values = new ArrayList<>();
		// Values must be added in the order of their marks: claim, account ID, the new name twice,
		// then the keys.
		StringBuilder sql = new StringBuilder("UPDATE " + PrintJobTable.Table + " SET "
				+ PrintJobTable.ClaimedByUser + " = ?");
		values.add(claimedBy.getKey());
		// An empty account ID leaves ValviZoUsername as it was.
		if (!StrUtil.isEmpty(accountID)) {
			sql.append(", ").append(PrintJobTable.ValviZoUsername).append(" = ?");
			values.add(accountID);
		}
		if (!StrUtil.isEmpty(newUsername)) {
			sql.append(", ").append(PrintJobTable.UserName).append(" = ?, ").append(PrintJobTable.NotifyName)
					.append(" = ?");
			// Added twice because the user name and the notify name each have a mark.
			values.add(newUsername);
			values.add(newUsername);
		}
		sql.append(" WHERE ").append(PrintJobTable.PrintJobKey).append(" IN ").append(marks(printJobKeys));
		values.addAll(values(printJobKeys));
		update(new SqlStatement(sql.toString(), values));
	}

	/**
	 * The waiting jobs on the queues of the pay station whose user name, machine IP or machine name
	 * (as the selection's kind says) is the selection's value; only claimed ones when required.
	 */
	public List<PrintJobExtended> getPrintJobsForNameSelection(int payStationKey, boolean requireClaimed,
			NameSelection nameSelection) throws DataAccessException {
		return getPrintJobsForNameSelection(payStationKey, requireClaimed, nameSelection, null);
	}

	/** As above, of the jobs submitted after the time (all when it is null). */
	public List<PrintJobExtended> getPrintJobsForNameSelection(int payStationKey, boolean requireClaimed,
			NameSelection nameSelection, Calendar submittedSince) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintJobTable.Table, "pj", getDbDriver());
		queryDef.addTable(PayStationQueuesTable.Table, "psq");
		// Joining on server key and queue number keeps only jobs on the queues this pay station
		// serves.
		JoinDef joinDef = new JoinDef(PayStationQueuesTable.Table, 0);
		joinDef.addParameter(PrintJobTable.PrintServerKey, PayStationQueuesTable.PrintServerKey);
		joinDef.addParameter(PrintJobTable.QueueNo, PayStationQueuesTable.QueueNo);
		queryDef.addJoin(joinDef);
		queryDef.addParameter("psq." + PayStationQueuesTable.PayStationAccountKey, payStationKey);
		queryDef.addParameter(PrintJobTable.DequeAction, DequeueActionType.None.getKey());
		// Any other name type, null included, matches on the user name.
		String nameColumn = PrintJobTable.UserName;
		if (MessageIdentifierType.IPIdentifier.equals(nameSelection.getNameType())) {
			nameColumn = PrintJobTable.MachineIP;
		} else if (MessageIdentifierType.MachinenameIdentifier.equals(nameSelection.getNameType())) {
			nameColumn = PrintJobTable.MachineName;
		}
		queryDef.addParameter(nameColumn, nameSelection.getNameValue());
		if (requireClaimed) {
			// "<> NotClaimed" takes every claimed kind, whichever way the job was claimed.
			queryDef.addParameter(new QueryParameter<Integer>(PrintJobTable.ClaimedByUser, "<>",
					ClaimedByUserType.NotClaimed.getKey()));
		}
		if (submittedSince != null) {
			// Strictly after, so a job submitted at exactly that time is left out.
			queryDef.addParameter(new QueryParameter<Calendar>(PrintJobTable.Submitted, ">", submittedSince));
		}
		// Oldest submitted first.
		queryDef.addSortField(PrintJobTable.Submitted);
		return getList(PrintJobExtended.class, queryDef.getSelectSQL());
	}

	/**
	 * Moves the job on its queue to the queue of the redirect, under the job number the spooler
	 * gave it there; the job keeps its original queue number. An unknown job is left alone.
	 */
	public void redirectCurrentPrintJob(PrintJobRedirectData redirectData) throws DataAccessException {
		begin();
		try {
			PrintJob job = getCurrentPrintJob(redirectData.getPrintJobKey());
			if (job == null) {
				log.info("Print job " + redirectData.getPrintJobKey() + " to redirect is no longer on its queue");
				return;
			}
			ServerQueue destination = redirectData.getDestination();
			// 0 means the job was never redirected; it is set only then, so a job redirected twice
			// keeps its first queue.
			if (job.getOriginalQueueNo() == 0) {
				job.setOriginalQueueNo(job.getQueueNo());
			}
			job.setPrintServerKey(destination.getPrintServerKey());
			job.setQueueNo(destination.getQueueNo());
			// The job number is the one the spooler gave on the new queue, since numbers are per
			// queue.
			job.setJobNo(redirectData.getNewJobNo());
			persist(job);
		} finally {
			end();
		}
	}

	/**
	 * Gives the jobs of the keys the dequeue action, now as their dequeue date, the accounts of the
	 * point of sale and of the job owner, and (when there is one) the owner's reference number.
	 */
	public void dequeueJobs(DequeueActionType dequeueAction, ListStringData printJobKeys, int pointOfSaleAccountKey,
			int dequeuedAccountKey, String refNo) throws DataAccessException {
		if (!printJobKeys.hasAnyData()) {
			return;
		}
		List<Object> values = new ArrayList<>();
		// Values must match the order of the marks: action, date, point of sale, owner account,
		// reference number when given, then the keys.
		values.add(dequeueAction.getKey());
		// One timestamp serves every job of the call, so they share the same dequeue date.
		values.add(new Timestamp(System.currentTimeMillis()));
		values.add(pointOfSaleAccountKey);
		values.add(dequeuedAccountKey);
		String refNoSet = "";
		// An empty reference number leaves each job's RefNo as it was.
		if (!StrUtil.isEmpty(refNo)) {
			refNoSet = ", " + PrintJobTable.RefNo + " = ?";
			values.add(refNo);
		}
		values.addAll(values(printJobKeys));
		update(new SqlStatement("UPDATE " + PrintJobTable.Table + " SET " + PrintJobTable.DequeAction + " = ?, "
				+ PrintJobTable.DequeDate + " = ?, " + PrintJobTable.PointOfSaleAccountKey + " = ?, "
				+ PrintJobTable.DequeuedAccountKey + " = ?" + refNoSet + " WHERE " + PrintJobTable.PrintJobKey
				+ " IN " + marks(printJobKeys), values));
	}

	/** Deletes the jobs whose key is archived already: left-over copies of archived jobs. */
	public void deleteDuplicateKeys() throws DataAccessException {
		// A key in both tables would otherwise be found on its queue by getPrintJob before the
		// archived copy.
		update(new SqlStatement("DELETE FROM " + PrintJobTable.Table + " WHERE " + PrintJobTable.PrintJobKey
				+ " IN (SELECT " + PrintJobTable.PrintJobKey + " FROM " + DequeuedJobTable.Table + ")",
				Collections.emptyList()));
	}

	/**
	 * Moves the jobs of the keys to the DequeuedJob table. Without tolerance they move together or
	 * not at all, and a failure is thrown; with it each moves on its own, and a job that fails is
	 * logged and left on its queue.
	 */
	public void archiveDequeuedJobs(ListStringData printJobKeys, boolean withTolerance) throws DataAccessException {
		if (!withTolerance) {
			archive(printJobKeys);
			return;
		}
		// Partitions of one key each; the catch below lets the remaining keys move after one
		// fails.
		for (ListStringData printJobKey : printJobKeys.getPartitionedInstances(1)) {
			try {
				new PrintJobDataBean().archive(printJobKey);
			} catch (DataAccessException e) {
				log.warn("Could not archive print job " + printJobKey, e);
			}
		}
	}

	/** The price multiplier stored for the user's job number, "1" when there is none. */
	public String getDiscountMultiplier(String userName, int jobNo) throws DataAccessException {
		SqlStatement sql = new SqlStatement("SELECT " + PrintJobDiscountTable.Multiplier + " FROM "
				+ PrintJobDiscountTable.Table + " WHERE " + PrintJobDiscountTable.UserName + " = ? AND "
				+ PrintJobDiscountTable.JobNo + " = ?", Arrays.<Object>asList(userName, jobNo));
		// Only the first row counts; no row gives null, which returns "1".
		String multiplier = query(sql, rs -> rs.next() ? rs.getString(1) : null);
		// A missing or blank multiplier gives "1"; a stored one is trimmed.
		return StrUtil.isEmpty(multiplier) ? "1" : multiplier.trim();
	}

	/**
	 * The multiplier of the first price sheet entry whose card prefix starts the card number; the
	 * given multiplier when none does.
	 */
	public String getPriceSheetMultiplier(String multiplier, List<PriceSheetEntry> priceSheetEntries,
			String cardNumber) {
		// With no card number or no entries, the given multiplier comes back unchanged.
		if (cardNumber != null && priceSheetEntries != null) {
			for (PriceSheetEntry entry : priceSheetEntries) {
				// Entries with a blank prefix are skipped; startsWith("") is true, so a blank
				// prefix would match every card.
				if (!StrUtil.isEmpty(entry.getCardPrefix()) && !StrUtil.isEmpty(entry.getMultiplier())
						&& cardNumber.startsWith(entry.getCardPrefix())) {
					// The first match in list order wins: with prefixes "4567" then "45", card
					// "456712" gets the "4567" multiplier; in the other order it gets the "45"
					// one.
					return entry.getMultiplier().trim();
				}
			}
		}
		return multiplier;
	}

	private void archive(ListStringData printJobKeys) throws DataAccessException {
		if (!printJobKeys.hasAnyData()) {
			return;
		}
		// The copy runs before the delete, so a job is in DequeuedJob before it leaves PrintJob.
		// COLUMNS includes PrintJobKey, so an archived job keeps its key, which getPrintJob and
		// deleteDuplicateKeys rely on; a column left out of COLUMNS is lost on archiving.
		update(new SqlStatement("INSERT INTO " + DequeuedJobTable.Table + " (" + COLUMNS + ") SELECT " + COLUMNS
				+ " FROM " + PrintJobTable.Table + " WHERE " + PrintJobTable.PrintJobKey + " IN "
				+ marks(printJobKeys), values(printJobKeys)),
				new SqlStatement("DELETE FROM " + PrintJobTable.Table + " WHERE " + PrintJobTable.PrintJobKey
				+ " IN " + marks(printJobKeys), values(printJobKeys)));
	}

	private QueryDef byJobNo(int printServerKey, int queueNo, int jobNo) {
		QueryDef queryDef = new QueryDef(PrintJobTable.Table, getDbDriver());
		queryDef.addParameter(PrintJobTable.PrintServerKey, printServerKey);
		queryDef.addParameter(PrintJobTable.QueueNo, queueNo);
		queryDef.addParameter(PrintJobTable.JobNo, jobNo);
		queryDef.addSortPosition(1, 2);
		return queryDef;
	}

	private QueryDef unclaimed() {
		QueryDef queryDef = new QueryDef(PrintJobTable.Table, getDbDriver());
		queryDef.addParameter(PrintJobTable.DequeAction, DequeueActionType.None.getKey());
		queryDef.addParameter(PrintJobTable.ClaimedByUser, ClaimedByUserType.NotClaimed.getKey());
		queryDef.addSortField(PrintJobTable.PrintJobKey);
		return queryDef;
	}

	private Price getPrice(ResultSet rs, String column) throws SQLException {
		BigDecimal amount = rs.getBigDecimal(column);
		// NULL reads as Price.Zero, and the decimal goes into Price through floatValue.
		return amount == null ? Price.Zero : new Price(amount.floatValue());
	}

	/** "(?, ?, ...)", a mark for each key. */
	private static String marks(ListStringData keys) {
		// The number of marks is the key count, which has to equal the number of values from
		// values(keys).
		return "(" + SqlStatement.placeholders(keys.getEntryCount()) + ")";
	}

	private static List<Object> values(ListStringData keys) {
		// The keys are bound as integers, in list order.
		return new ArrayList<Object>(keys.getIntegerList());
	}
}
