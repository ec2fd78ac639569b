/*
 * Moves credit card transactions that have reached a final processing status into history, all
 * within one new SQL work unit. All transactions are loaded. Each one with status Completed,
 * Confirmed, Error or Rejected is written to history and then persisted again, flagged as deleted;
 * any other status is left in place. A failure calls rollbackOnEnd, is logged and rethrown, and
 * end() runs in every case.
 */
package com.valvizo.nightlyprocess.processtasks;

import com.valvizo.databean.CreditCardTranDataBean;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.types.CreditCardProcessStatus;
import com.valvizo.value.CreditCardTran;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreditCardTranHistoryNightlyTask extends BaseNightlyProcessTask {

    private static final Logger log = LoggerFactory.getLogger(CreditCardTranHistoryNightlyTask.class);

    @Override
    public String getDescription() {
        return "Credit Card Tranaction History Process";
    }

    @Override
    public void performTask() throws Exception {
        SqlWorkUnit workUnit = SqlWorkUnit.requiresNew();
        try {
            workUnit.begin();

            CreditCardTranDataBean creditCardTranDataBean = new CreditCardTranDataBean(workUnit);
            List<CreditCardTran> creditCardTransactions = creditCardTranDataBean.getAllCreditCardTrans();
            for (CreditCardTran creditCardTran : creditCardTransactions) {
                if (creditCardTran.getProcessStatus().equals(CreditCardProcessStatus.Completed)
                        || creditCardTran.getProcessStatus().equals(CreditCardProcessStatus.Confirmed)
                        || creditCardTran.getProcessStatus().equals(CreditCardProcessStatus.Error)
                        || creditCardTran.getProcessStatus().equals(CreditCardProcessStatus.Rejected)) {

                    // The flags are set before persistToHistory, and setDeleted is set only after
                    // it, so the history write sees the record as modified and not persistent,
                    // never as deleted.
                    creditCardTran.setModified(true);
                    creditCardTran.setPersistent(false);
                    creditCardTranDataBean.persistToHistory(creditCardTran);

                    creditCardTran.setDeleted(true);
                    creditCardTranDataBean.persist(creditCardTran);
                }
            }
        } catch (Exception ex) {
            workUnit.rollbackOnEnd();
            log.error("Credit Card Transaction History process failed", ex);
            throw ex;
        } finally {
            // A failure in end() is logged and swallowed, so it cannot replace an exception that
            // is already being rethrown from the catch block.
            try {
                workUnit.end();
            } catch (Exception endEx) {
                log.error("Error releasing database connection in CreditCardTranHistoryNightlyTask", endEx);
            }
        }
    }
}
