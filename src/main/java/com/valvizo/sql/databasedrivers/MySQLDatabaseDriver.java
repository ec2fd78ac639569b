package com.valvizo.sql.databasedrivers;

import com.valvizo.sql.DatabaseDriver;

/** The dialect of MySQL and MariaDB, reached through MySQL Connector/J. */
public class MySQLDatabaseDriver extends DatabaseDriver {
    @Override
    public String getDriverClass() {
        // The class name of Connector/J's driver; SqlWorkUnit.begin loads it by this name.
        return "com.mysql.cj.jdbc.Driver";
    }
}
