-- Schema of the GTX database (MariaDB/MySQL). Every statement can run again on a loaded database.
-- Booleans are stored as CHAR(1) 'Y' or 'N'.

CREATE TABLE IF NOT EXISTS Account (
    AccountKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    AccountID VARCHAR(100),
    RefNo VARCHAR(100),
    Balance DECIMAL(12,2) NOT NULL DEFAULT 0,
    KEY IX_Account_AccountID (AccountID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS MobileServiceAccount (
    AccountKey INT NOT NULL PRIMARY KEY,
    MobileService INT,
    ServiceUsername VARCHAR(255),
    ServicePassword VARCHAR(255),
    ClientID VARCHAR(255),
    AuthBasic VARCHAR(1024),
    OrgSubDomain VARCHAR(255),
    Created DATETIME,
    DeviceID VARCHAR(255),
    SiteID VARCHAR(255),
    BaseURL VARCHAR(1024),
    LastJobKey INT,
    MobileQueueNo INT,
    MobileQueueServerNo INT,
    SecondQueueNo INT,
    SecondQueueServerNo INT,
    Prod CHAR(1),
    CONSTRAINT FK_MobileServiceAccount_Account FOREIGN KEY (AccountKey) REFERENCES Account (AccountKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS JobArchive (
    ArchiveID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    PrintServerKey INT,
    PrintQueueNum INT,
    Printjobkey INT,
    FileName VARCHAR(255),
    ArchiveType INT,
    CreatedDate DATETIME,
    TargetQueueNo INT,
    Recharge CHAR(1),
    KEY IX_JobArchive_Queue (PrintServerKey, PrintQueueNum),
    KEY IX_JobArchive_Printjobkey (Printjobkey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Print side: print servers, queues, rules, jobs, pricing, pay stations, users, cloud jobs.


CREATE TABLE IF NOT EXISTS ValviZoUser (
    AccountKey INT NOT NULL PRIMARY KEY,
    FirstName VARCHAR(100),
    LastName VARCHAR(100),
    CardNo VARCHAR(100),
    Email VARCHAR(255),
    Password VARCHAR(255),
    Active CHAR(1) NOT NULL DEFAULT 'Y',
    KEY IX_ValviZoUser_CardNo (CardNo),
    KEY IX_ValviZoUser_Email (Email),
    CONSTRAINT FK_ValviZoUser_Account FOREIGN KEY (AccountKey) REFERENCES Account (AccountKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS PrintServer (
    PrintServerKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    PrintServerName VARCHAR(255) NOT NULL,
    SpoolFileDirectory VARCHAR(1024),
    SpoolerType INT,
    OsName VARCHAR(255),
    OsVersion VARCHAR(255),
    JavaVersion VARCHAR(255),
    UNIQUE KEY UX_PrintServer_Name (PrintServerName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS PriceSheet (
    PriceSheetKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS PriceSheetEntry (
    EntryKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    PriceSheetKey INT NOT NULL,
    Color CHAR(1) NOT NULL DEFAULT 'N',
    Duplex CHAR(1) NOT NULL DEFAULT 'N',
    PagePrice DECIMAL(12,2),
    CardPrefix VARCHAR(100),
    Multiplier VARCHAR(20),
    CONSTRAINT FK_PriceSheetEntry_PriceSheet FOREIGN KEY (PriceSheetKey) REFERENCES PriceSheet (PriceSheetKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS QRule (
    QRuleKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    PrintServerKey INT NOT NULL,
    RuleName VARCHAR(255),
    CONSTRAINT FK_QRule_PrintServer FOREIGN KEY (PrintServerKey) REFERENCES PrintServer (PrintServerKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS PrintQueue (
    PrintQueueKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    PrintServerKey INT NOT NULL,
    QueueNo INT NOT NULL,
    QueueName VARCHAR(255),
    QueueType INT NOT NULL DEFAULT 0,
    QueueState INT NOT NULL DEFAULT 0,
    PriceSheetID INT,
    AutoDeleteQRuleKey INT,
    ShowAutoDiscarded CHAR(1) NOT NULL DEFAULT 'N',
    FreeSkipStation CHAR(1) NOT NULL DEFAULT 'N',
    KmAutoRelease CHAR(1) NOT NULL DEFAULT 'N',
    JobExpiry INT NOT NULL DEFAULT 0,
    PartialPaidExpiry INT NOT NULL DEFAULT 0,
    UnclaimedExpiry INT NOT NULL DEFAULT 0,
    JobHistoryLifeSpan INT NOT NULL DEFAULT 0,
    PagePerMinute INT NOT NULL DEFAULT 0,
    SecurePrintVendor INT NOT NULL DEFAULT 0,
    AttachedPrinters VARCHAR(1024),
    DriverName VARCHAR(255),
    LastStatus VARCHAR(1024),
    SnmpHost VARCHAR(255),
    SnmpCommunity VARCHAR(255),
    UNIQUE KEY UX_PrintQueue_ServerQueue (PrintServerKey, QueueNo),
    CONSTRAINT FK_PrintQueue_PrintServer FOREIGN KEY (PrintServerKey) REFERENCES PrintServer (PrintServerKey),
    CONSTRAINT FK_PrintQueue_PriceSheet FOREIGN KEY (PriceSheetID) REFERENCES PriceSheet (PriceSheetKey),
    CONSTRAINT FK_PrintQueue_QRule FOREIGN KEY (AutoDeleteQRuleKey) REFERENCES QRule (QRuleKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS MobileUserLink (
    LinkKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    MobileUsername VARCHAR(255) NOT NULL,
    AccountKey INT,
    UNIQUE KEY UX_MobileUserLink_Username (MobileUsername),
    CONSTRAINT FK_MobileUserLink_Account FOREIGN KEY (AccountKey) REFERENCES Account (AccountKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Jobs on their queues; archived jobs move to DequeuedJob (same columns).
CREATE TABLE IF NOT EXISTS PrintJob (
    PrintJobKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    PrintServerKey INT NOT NULL,
    QueueNo INT NOT NULL,
    OriginalQueueNo INT,
    JobNo INT,
    UserName VARCHAR(255),
    NotifyName VARCHAR(255),
    ValviZoUsername VARCHAR(255),
    Passwd VARCHAR(255),
    DocumentTitle VARCHAR(1024),
    MachineName VARCHAR(255),
    MachineIP VARCHAR(64),
    SiteCode VARCHAR(255),
    PageRange VARCHAR(255),
    RefNo VARCHAR(100),
    Submitted DATETIME,
    DequeDate DATETIME,
    DequeAction INT,
    DequeByRule INT,
    ClaimedByUser INT,
    Color CHAR(1),
    Duplex CHAR(1),
    Pages INT,
    ColorPages INT,
    Copies INT,
    ByteSize BIGINT,
    TotalCost DECIMAL(12,2),
    AmountPaid DECIMAL(12,2),
    DiscountApplied CHAR(1),
    Protocol TEXT,
    QRuleData VARCHAR(1024),
    MobileUserLinkKey INT,
    PointOfSaleAccountKey INT,
    DequeuedAccountKey INT,
    KEY IX_PrintJob_Queue (PrintServerKey, QueueNo, JobNo),
    KEY IX_PrintJob_UserName (UserName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS DequeuedJob LIKE PrintJob;

CREATE TABLE IF NOT EXISTS PrintJobDiscount (
    DiscountKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    UserName VARCHAR(255) NOT NULL,
    JobNo INT NOT NULL,
    Multiplier VARCHAR(20) NOT NULL,
    KEY IX_PrintJobDiscount_UserJob (UserName, JobNo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS PayPoint (
    PayPointKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    RequireClient CHAR(1) NOT NULL DEFAULT 'N'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS PayStation (
    AccountKey INT NOT NULL PRIMARY KEY,
    PayPointKey INT NOT NULL,
    CONSTRAINT FK_PayStation_Account FOREIGN KEY (AccountKey) REFERENCES Account (AccountKey),
    CONSTRAINT FK_PayStation_PayPoint FOREIGN KEY (PayPointKey) REFERENCES PayPoint (PayPointKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS PayStationQueues (
    PayStationQueueKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    PayStationAccountKey INT NOT NULL,
    PrintServerKey INT NOT NULL,
    QueueNo INT NOT NULL,
    KEY IX_PayStationQueues_Queue (PrintServerKey, QueueNo),
    CONSTRAINT FK_PayStationQueues_Account FOREIGN KEY (PayStationAccountKey) REFERENCES Account (AccountKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS CloudPrintJob (
    CloudPrintJobKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    PrintjobKey INT,
    SubmitID INT,
    Status INT,
    LastUpdate DATETIME,
    FileName VARCHAR(1024),
    OrigFileName VARCHAR(1024),
    FileSizeKB INT,
    PrintName VARCHAR(255),
    PassCode VARCHAR(255),
    SiteCode VARCHAR(255),
    PageRange VARCHAR(255),
    Copies INT,
    Color CHAR(1),
    Duplex CHAR(1),
    Retry INT NOT NULL DEFAULT 0,
    HostIP VARCHAR(64),
    HostName VARCHAR(255),
    Application VARCHAR(255),
    Build VARCHAR(100),
    KEY IX_CloudPrintJob_SubmitID (SubmitID),
    KEY IX_CloudPrintJob_SiteCode (SiteCode, Status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- CustomerKey and SiteKey refer to ZPayCustomer and ZPaySite (tables below).
CREATE TABLE IF NOT EXISTS ZPayDevice (
    DeviceKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    DeviceName VARCHAR(255) NOT NULL,
    CustomerKey INT,
    SiteKey INT,
    MobileServiceQueueNo INT NOT NULL DEFAULT 0,
    Notes VARCHAR(1024),
    PdfOutputOnly CHAR(1) NOT NULL DEFAULT 'N',
    PrintVendor CHAR(1) NOT NULL DEFAULT 'N',
    UNIQUE KEY UX_ZPayDevice_Name (DeviceName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Accounts, sessions and payments.

CREATE TABLE IF NOT EXISTS ClientSettings (
    AccountKey INT NOT NULL PRIMARY KEY,
    PayPointKey INT,
    PrintJobAuthority INT,
    IPAddress VARCHAR(64),
    DefaultSettings CHAR(1) NOT NULL DEFAULT 'N',
    CONSTRAINT FK_ClientSettings_Account FOREIGN KEY (AccountKey) REFERENCES Account (AccountKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS CommMessage (
    MessageID INT NOT NULL,
    LanguageID INT NOT NULL,
    DefaultMessage VARCHAR(1024),
    CustomMessage VARCHAR(1024),
    MessageLineLenght INT,
    UseCustom CHAR(1),
    MsgGroup INT,
    MsgType INT,
    DSCR VARCHAR(255),
    Code DOUBLE,
    PRIMARY KEY (MessageID, LanguageID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS CreditCardTran (
    TranKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    AccountKey INT,
    Amount DECIMAL(12,2),
    ProcessStatus INT,
    Created DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The credit card payment gateways; the one marked Active takes deposits. GatewayClass names the
-- class implementing com.valvizo.creditcard.gateway.ICreditCardPaymentGateway.
CREATE TABLE IF NOT EXISTS CreditCardGateway (
    GatewayKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    GatewayClass VARCHAR(255) NOT NULL,
    Active CHAR(1) NOT NULL DEFAULT 'N',
    MinimumDepositAmount DECIMAL(12,2) NOT NULL,
    MaximumDepositAmount DECIMAL(12,2) NOT NULL,
    UserAgreementURL VARCHAR(1024),
    UserFeeAmount DECIMAL(12,2) NOT NULL DEFAULT 0,
    UserFeePercent DECIMAL(5,2) NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS CreditCardTranHistory (
    TranKey INT NOT NULL PRIMARY KEY,
    AccountKey INT,
    Amount DECIMAL(12,2),
    ProcessStatus INT,
    Created DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LoginHistory (
    LoginHistoryKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    AccountKey INT,
    LoginDate DATETIME,
    KEY IX_LoginHistory_LoginDate (LoginDate)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Param (
    Section VARCHAR(100) NOT NULL,
    Name VARCHAR(100) NOT NULL,
    Value VARCHAR(1024),
    Type VARCHAR(50),
    Description VARCHAR(1024),
    PRIMARY KEY (Section, Name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS PayPointPurse (
    PayPointKey INT NOT NULL,
    PurseKey INT NOT NULL,
    PRIMARY KEY (PayPointKey, PurseKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SystemPolicy (
    PolicyKey INT NOT NULL PRIMARY KEY,
    NightlyProcessExecutionTime DATETIME,
    SessionHistoryLife INT,
    LogLife INT NOT NULL DEFAULT 30,
    MailHost VARCHAR(255) NOT NULL DEFAULT 'localhost',
    MailPort INT NOT NULL DEFAULT 25
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The one system policy: nightly process at 02:00, session and login history kept 90 days, log
-- files and messages 30 days, user notifications sent through the SMTP server on this machine.
INSERT IGNORE INTO SystemPolicy (PolicyKey, NightlyProcessExecutionTime, SessionHistoryLife)
    VALUES (1, '2000-01-01 02:00:00', 90);

CREATE TABLE IF NOT EXISTS TransactionHistory (
    TranKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    AccountKey INT,
    UpdateByAccountID VARCHAR(100),
    Note VARCHAR(1024)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS UserSession (
    SessionKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    AccountKey INT,
    StartDate DATETIME,
    EndDate DATETIME,
    KEY IX_UserSession_EndDate (EndDate)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS UserSessionHistory (
    SessionKey INT NOT NULL PRIMARY KEY,
    AccountKey INT,
    StartDate DATETIME,
    EndDate DATETIME,
    KEY IX_UserSessionHistory_EndDate (EndDate)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Password: the customer's REST password, RC4-encoded with the Sm7 key as ValviZoUser passwords.
CREATE TABLE IF NOT EXISTS ZPayCustomer (
    CustomerKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Name VARCHAR(255),
    Password VARCHAR(255),
    KEY IX_ZPayCustomer_Name (Name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
ALTER TABLE ZPayCustomer ADD COLUMN IF NOT EXISTS Password VARCHAR(255) AFTER Name;

CREATE TABLE IF NOT EXISTS ZPaySite (
    SiteKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Name VARCHAR(255),
    KEY IX_ZPaySite_Name (Name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Nightly process: log messages, daily accounting of printed jobs, scheduled quotas.
CREATE TABLE IF NOT EXISTS LogMsg (
    LogMsgKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    LogDate DATETIME NOT NULL,
    Message VARCHAR(1024),
    KEY IX_LogMsg_LogDate (LogDate)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Accounting (
    AccountingDate DATE NOT NULL,
    AccountKey INT NOT NULL,
    Jobs INT NOT NULL,
    Pages INT NOT NULL,
    Amount DECIMAL(12,2) NOT NULL,
    PRIMARY KEY (AccountingDate, AccountKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Amount is added to the account's balance at NextRunDate, which then moves on IntervalDays.
CREATE TABLE IF NOT EXISTS ScheduledQuota (
    QuotaKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    AccountKey INT NOT NULL,
    Amount DECIMAL(12,2) NOT NULL,
    IntervalDays INT NOT NULL DEFAULT 1,
    NextRunDate DATETIME NOT NULL,
    KEY IX_ScheduledQuota_NextRunDate (NextRunDate),
    CONSTRAINT FK_ScheduledQuota_Account FOREIGN KEY (AccountKey) REFERENCES Account (AccountKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
