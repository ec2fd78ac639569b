/*
 * Builds an SQL query that totals printed pages per account, user, class, print server and queue
 * over dequeued print jobs, then hands it with a title to createReport to produce a JasperPrint.
 * Optional filters narrow the jobs by dequeue date range, print server and print queue. Page
 * totals are pages times copies of jobs whose dequeue action is Print, split into printed, paid,
 * free and duplex sums. When the system properties ask for sanitized filenames, constant text
 * replaces the account ID and user names in the output, while grouping still uses the real
 * columns.
 */
package com.valvizo.report.builder;

import com.valvizo.exception.AppException;
import com.valvizo.report.ReportSourceData;
import com.valvizo.system.SystemProperties;
import com.valvizo.table.AccountTable;
import com.valvizo.table.ClassMemberTable;
import com.valvizo.table.DequeuedJobTable;
import com.valvizo.table.ValviZoClassTable;
import com.valvizo.table.ValviZoUserTable;
import com.valvizo.table.PrintQueueTable;
import com.valvizo.table.PrintServerTable;
import com.valvizo.types.DequeueActionType;
import com.valvizo.types.ReportLayoutType;
import com.valvizo.util.QueueKeyUtil;

import java.util.Calendar;

import net.sf.jasperreports.engine.JasperPrint;

public class AccountPrintingReportBuilder extends BaseReportBuilder {
    public AccountPrintingReportBuilder(ReportSourceData sourceData, ReportLayoutType layoutType) { 
        super(sourceData, layoutType);
    }
    
    /**
     * startDate and endDate may each be null to leave that side of the range open. A
     * printServerKey of -1 means any server, and a null printQueueKey means any queue; a non-null
     * queue key also fixes the print server it encodes.
     */
    public JasperPrint buildReport(Calendar startDate, Calendar endDate, int printServerKey, String printQueueKey) throws AppException {
        // Table aliases used to qualify columns throughout the query; the SELECT, FROM, GROUP BY
        // and ORDER BY parts must all use the same ones.
        String AccountAlias = "ac";
        String ValviZoUserAlias = "gu";
        String ClassMemberAlias = "cm";
        String ClassAlias = "cl";
        String DequeuedJobAlias = "dj";
        String PrintServerAlias = "ps";
        String PrintQueueAlias = "pq";

        StringBuilder reportQuery = new StringBuilder();
        reportQuery.append("SELECT ")
                .append(AccountAlias).append('.').append(AccountTable.AccountKey).append(", ");
        // In sanitized mode, constant strings take the place of the account ID, last name and
        // first name, keeping the same number and order of report columns.
        if(SystemProperties.getInstance().isSanitizeFilename()){
            reportQuery.append(" 'AccID' as AccountID, 'Last' as LastName, 'First' as Firstname, ");
        }else{
            reportQuery.append(AccountAlias).append('.').append(AccountTable.AccountID).append(", ")
                .append(ValviZoUserAlias).append('.').append(ValviZoUserTable.LastName).append(", ")
                .append(ValviZoUserAlias).append('.').append(ValviZoUserTable.FirstName).append(", ");
        }
            reportQuery.append(ClassAlias).append('.').append(ValviZoClassTable.ClassName).append(", ")
                .append(AccountAlias).append('.').append(AccountTable.RefNo).append(", ")
                .append(PrintServerAlias).append('.').append(PrintServerTable.PrintServerName).append(", ")
                .append(PrintQueueAlias).append('.').append(PrintQueueTable.QueueName).append(", ");
        // printedPages adds pages times copies for each Print job, and other actions add 0; for
        // example, a Print job of 3 pages and 2 copies adds 6. The CASE columns carry no alias, so
        // each must resolve to a single column among the joined tables.
        reportQuery.append("SUM(")
                .append(" CASE ")
                .append(" WHEN ")
                .append(DequeuedJobTable.DequeueAction)
                .append(" = ").append(getDbDriver().getSqlString(DequeueActionType.Print))
                .append(" THEN ")
                .append(DequeuedJobTable.Pages)
                .append('*')
                .append(DequeuedJobTable.Copies)
                .append(" ELSE ").append('0')
                .append(" END ")
                .append(')').append(" AS ").append("\"printedPages\"").append(", ");
        // paidPages counts Print jobs with a nonzero AmountPaid, and freePages counts those with
        // exactly zero. A job with a null AmountPaid matches neither comparison in SQL, so it
        // counts in printedPages but in neither of these.
        reportQuery.append("SUM(")
                .append(" CASE ")
                .append(" WHEN ")
                .append(DequeuedJobTable.DequeueAction)
                .append(" = ").append(getDbDriver().getSqlString(DequeueActionType.Print))
                .append(" AND ")
                .append(DequeuedJobTable.AmountPaid)
                .append(" != ").append('0')
                .append(" THEN ")
                .append(DequeuedJobTable.Pages)
                .append('*')
                .append(DequeuedJobTable.Copies)
                .append(" ELSE ").append('0')
                .append(" END ")
                .append(')').append(" AS ").append("\"paidPages\"").append(", ");
        reportQuery.append("SUM(")
                .append(" CASE ")
                .append(" WHEN ")
                .append(DequeuedJobTable.DequeueAction)
                .append(" = ").append(getDbDriver().getSqlString(DequeueActionType.Print))
                .append(" AND ")
                .append(DequeuedJobTable.AmountPaid)
                .append(" = ").append('0')
                .append(" THEN ")
                .append(DequeuedJobTable.Pages)
                .append('*')
                .append(DequeuedJobTable.Copies)
                .append(" ELSE ").append('0')
                .append(" END ")
                .append(')').append(" AS ").append("\"freePages\"").append(", ");
        // duplexPages adds pages times copies for Print jobs flagged Duplex 'Y', so the 3-page,
        // 2-copy job above adds 6 here too if it is duplex. This is the last select item, so it
        // has no trailing comma.
        reportQuery.append("SUM(")
                .append(" CASE ")
                .append(" WHEN ")
                .append(DequeuedJobTable.Duplex)
                .append(" = 'Y' ")
                .append("AND ")
                .append(DequeuedJobTable.DequeueAction)
                .append(" = ").append(getDbDriver().getSqlString(DequeueActionType.Print))
                .append(" THEN ")
                .append(DequeuedJobTable.Pages)
                .append('*')
                .append(DequeuedJobTable.Copies)
                .append(" ELSE ").append('0')
                .append(" END ")
                .append(')').append(" AS ").append("\"duplexPages\"");
        reportQuery.append(" FROM ")
                .append(AccountTable.Table).append(' ').append(AccountAlias);
        // All joins are inner, so an account appears only if it has a user row, membership in a
        // class of type 'U' and at least one dequeued job on a matching server and queue.
        reportQuery.append(" INNER JOIN ").append(ValviZoUserTable.Table).append(' ').append(ValviZoUserAlias)
                .append(" ON ")
                .append(AccountAlias).append('.').append(AccountTable.AccountKey)
                .append(" = ")
                .append(ValviZoUserAlias).append('.').append(ValviZoUserTable.AccountKey);
        reportQuery.append(" INNER JOIN ").append(ClassMemberTable.Table).append(' ').append(ClassMemberAlias)
                .append(" ON ")
                .append(AccountAlias).append('.').append(AccountTable.AccountKey)
                .append(" = ")
                .append(ClassMemberAlias).append('.').append(ClassMemberTable.AccountKey);
        // An account in several type 'U' classes yields one output row per class, and each of its
        // jobs is counted in every one of those rows.
        reportQuery.append(" INNER JOIN ").append(ValviZoClassTable.Table).append(' ').append(ClassAlias)
                .append(" ON ")
                .append(ClassMemberAlias).append('.').append(ClassMemberTable.ClassKey)
                .append(" = ")
                .append(ClassAlias).append('.').append(ValviZoClassTable.ClassKey)
                .append(" AND ")
                .append(ClassAlias).append('.').append(ValviZoClassTable.ClassType).append(" = 'U'");
        reportQuery.append(" INNER JOIN ").append(DequeuedJobTable.Table).append(' ').append(DequeuedJobAlias)
                .append(" ON ")
                .append(AccountAlias).append('.').append(AccountTable.AccountKey)
                .append(" = ")
                .append(DequeuedJobAlias).append('.').append(DequeuedJobTable.DequeuedAccountKey);
        reportQuery.append(" INNER JOIN ").append(PrintServerTable.Table).append(' ').append(PrintServerAlias)
                .append(" ON ")
                .append(DequeuedJobAlias).append('.').append(DequeuedJobTable.PrintServerKey).append('=')
                .append(PrintServerAlias).append('.').append(PrintServerTable.PrintServerKey);
        // A queue is identified by print server key plus queue number, so both must match the
        // dequeued job.
        reportQuery.append(" INNER JOIN ").append(PrintQueueTable.Table).append(' ').append(PrintQueueAlias)
                .append(" ON ")
                .append(DequeuedJobAlias).append('.').append(DequeuedJobTable.PrintServerKey).append('=')
                .append(PrintQueueAlias).append('.').append(PrintQueueTable.PrintServerKey)
                .append(" AND ")
                .append(DequeuedJobAlias).append('.').append(DequeuedJobTable.QueueNo).append('=')
                .append(PrintQueueAlias).append('.').append(PrintQueueTable.QueueNo);
        // This condition is always present, which lets every optional filter below start with AND.
        reportQuery.append(" WHERE ")
                .append(DequeuedJobAlias).append('.').append(DequeuedJobTable.DequeueAction)
                .append(" IS NOT NULL");
        // Both date bounds are inclusive and are rendered as SQL date-time literals by the
        // database driver.
        if (startDate != null) {
            reportQuery.append(" AND ").append(DequeuedJobAlias).append('.').append(DequeuedJobTable.DequeueDate)
                    .append(" >= ")
                    .append(getDbDriver().getSqlDateTime(startDate));
        }
        if (endDate != null) {
            reportQuery.append(" AND ").append(DequeuedJobAlias).append('.').append(DequeuedJobTable.DequeueDate)
                    .append(" <= ")
                    .append(getDbDriver().getSqlDateTime(endDate));
        }
        // The key is an int, so it is appended directly to the query as a number.
        if (printServerKey != -1) {
            reportQuery.append(" AND ").append(PrintServerAlias).append('.').append(PrintServerTable.PrintServerKey)
                    .append(" = ").append(printServerKey);
        }
        // The queue key is split into its queue number and print server key, and both must match
        // the dequeued job.
        if (printQueueKey != null) {
            reportQuery.append(" AND ").append(DequeuedJobAlias).append('.').append(DequeuedJobTable.QueueNo)
                    .append(" = ").append(QueueKeyUtil.getQueueNoFromQueueKey(printQueueKey));
            reportQuery.append(" AND ").append(DequeuedJobAlias).append('.').append(DequeuedJobTable.PrintServerKey)
                    .append(" = ").append(QueueKeyUtil.getPrintServerKeyFromQueueKey(printQueueKey));
        }
        
        // Every non-aggregated column is grouped, using the real account ID and names even in
        // sanitized mode. Rows for different users therefore stay separate, though they show the
        // same constant text.
        reportQuery.append(" GROUP BY ")
                .append(AccountAlias).append('.').append(AccountTable.AccountKey).append(", ")
                .append(AccountAlias).append('.').append(AccountTable.AccountID).append(", ")
                .append(ValviZoUserAlias).append('.').append(ValviZoUserTable.LastName).append(", ")
                .append(ValviZoUserAlias).append('.').append(ValviZoUserTable.FirstName).append(", ")
                .append(ClassAlias).append('.').append(ValviZoClassTable.ClassName).append(", ")
                .append(AccountAlias).append('.').append(AccountTable.RefNo).append(", ")
                .append(PrintServerAlias).append('.').append(PrintServerTable.PrintServerName).append(", ")
                .append(PrintQueueAlias).append('.').append(PrintQueueTable.QueueName);
        
        // Rows come out sorted by user last name, then first name, then server name and queue
        // name.
        reportQuery.append(" ORDER BY ")
                .append(ValviZoUserAlias).append('.').append(ValviZoUserTable.LastName).append(", ")
                .append(ValviZoUserAlias).append('.').append(ValviZoUserTable.FirstName).append(", ")
                .append(PrintServerAlias).append('.').append(PrintServerTable.PrintServerName).append(", ")
                .append(PrintQueueAlias).append('.').append(PrintQueueTable.QueueName);
        // The finished query string and the report title go to createReport, whose JasperPrint is
        // returned.
        return createReport("Printing Account Printing Report", reportQuery.toString());
    }
}
