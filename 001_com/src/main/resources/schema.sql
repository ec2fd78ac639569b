-- Schema of the GTX database (MariaDB/MySQL). Every statement can run again on a loaded database.
-- Booleans are stored as CHAR(1) 'Y' or 'N'.

CREATE TABLE IF NOT EXISTS Account (
    AccountKey INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    AccountID VARCHAR(100),
    RefNo VARCHAR(100),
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
