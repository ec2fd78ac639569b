package com.valvizo.creditcard;

import com.valvizo.creditcard.gateway.ICreditCardPaymentGateway;
import com.valvizo.databean.CreditCardTranDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.CreditCardDeposit;
import com.valvizo.extended.Price;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.types.CreditCardProcessStatus;
import com.valvizo.value.CreditCardGateway;
import com.valvizo.value.CreditCardTran;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The credit card transactions of deposits: the fee a user pays, and the stored transaction that
 * a deposit starts.
 */
public class CreditCardTransactionManager {
    private static final Logger log = LoggerFactory.getLogger(CreditCardTransactionManager.class);

    /** The gateway's fee on the deposit: its fixed amount plus its percentage of the deposit. */
    public static Price calculateUserFee(Price depositValue, CreditCardGateway gateway) {
        // The percentage is divided in float. For example, a 20.00 deposit at 2.5 percent gives
        // 0.50; with a fixed amount of 0.30 the fee is 0.80.
        Price fee = depositValue.multiply(gateway.getUserFeePercent() / 100f);
        return gateway.getUserFeeAmount() == null ? fee : fee.add(gateway.getUserFeeAmount());
    }

    /** Stores a new transaction for the deposit's total amount in the Started state. */
    public CreditCardTran startTransaction(CreditCardDeposit deposit, ICreditCardPaymentGateway gateway)
            throws DataAccessException {
        CreditCardTran tran = new CreditCardTran();
        tran.setAccountKey(deposit.getAccountKey());
        // The transaction keeps the amount as a double, so the total passes through binary
        // floating point on its way to the row.
        tran.setAmount(deposit.getTotalAmount().toBigDecimal().doubleValue());
        tran.setProcessStatus(CreditCardProcessStatus.Started);
        tran.setCreated(new Timestamp(System.currentTimeMillis()));
        new CreditCardTranDataBean(SqlWorkUnit.requiresNew()).persist(tran);
        // persist gives a new row's key to tran, so this log line and the caller both see the
        // stored key.
        log.info("Started credit card transaction {} of account {} for {} through {}", tran.getKey(),
                tran.getAccountKey(), deposit.getTotalAmount().formatCurrency(), gateway.getGatewayType());
        return tran;
    }
}
