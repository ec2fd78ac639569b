package com.valvizo.datasource;

import com.valvizo.datasource.cache.ConnectorDataSourceCache;
import com.valvizo.db.DataSource;
import com.valvizo.sql.DatabaseDriver;
import com.valvizo.sql.databasedrivers.MySQLDatabaseDriver;
import com.valvizo.sql.databasedrivers.OracleDatabaseDriver;
import com.valvizo.validator.InputCheck;
import com.valvizo.value.ExternalAuth;
import com.valvizo.value.LDAP;

public class ConnectorDataSourceManager {

	private static final ConnectorDataSourceCache dataSourceCacheInstance = new ConnectorDataSourceCache();

	public static final String determineJdbcUrl(final DatabaseDriver dbDriver, ExternalAuth externalAuth) {
		assertKnownDriver(dbDriver);
		assertSafeServerCatalog(externalAuth.getServer(), externalAuth.getCatalog());
		if (dbDriver.isOracle()) {
			final OracleDatabaseDriver oracleDatabaseDriver = (OracleDatabaseDriver) dbDriver;
			// Oracle options are set on the driver object before createUrl, since they shape the
			// URL it builds.
			oracleDatabaseDriver.setDbNameAsService(externalAuth.isOracleDbNameAsService());
			oracleDatabaseDriver.setDriverType(externalAuth.getOracleDriverType());
		}
		// Validation must run before createUrl so server and catalog never reach the URL
		// unchecked; hardening runs last because it only inspects the finished URL.
		return hardenJdbcUrl(dbDriver, dbDriver.createUrl(externalAuth.getServer(), externalAuth.getCatalog()));
	}

	public static final ConnectorDataSourceCache getConnectorDataSourceCache() {
		return dataSourceCacheInstance;
	}

	/**
	 * get live data source connection instance, if not available then create
	 * one
	 */
	public static final synchronized DataSource getLiveDataSource(final ExternalAuth externalAuth)
			throws Exception {
		final String adminUser = externalAuth.getUserName();
		final String adminPWD = externalAuth.getDbPassword();
		final String dbDriverClass = externalAuth.getDbDriverClass();
		final DatabaseDriver dbDriver = DatabaseDriver.findByDriverClass(dbDriverClass);
		final String jdbcURL = determineJdbcUrl(dbDriver, externalAuth);
		// The cache is keyed by the final hardened URL with the user and password, so each login
		// gets the data source opened with its own credentials.
		DataSource dataSource = dataSourceCacheInstance.getDataSource(jdbcURL, adminUser, adminPWD);
		if (dataSource == null) {
			dataSource = DataSource.getNewInstance();
			// Opened only on a cache miss, with this caller's credentials.
			dataSource.open(dbDriverClass, jdbcURL, null, adminUser, adminPWD);
			dataSourceCacheInstance.addDataSource(dataSource);
		}
		return dataSource;
	}

	/**
	 * get live data source connection instance, if not available then create
	 * one
	 */
	public static final synchronized DataSource getLiveDataSource(final LDAP ldap)
			throws Exception {
		final String adminUser = ldap.getUserName();
		final String adminPWD = ldap.getDbPassword();
		final String dbDriverClass = ldap.getDbDriverClass();
		final DatabaseDriver dbDriver = DatabaseDriver
				.findByDriverClass(dbDriverClass);
		// Same checks and order as determineJdbcUrl, repeated here for the LDAP settings.
		assertKnownDriver(dbDriver);
		assertSafeServerCatalog(ldap.getServer(), ldap.getCatalog());
		if (dbDriver.isOracle()) {
			((OracleDatabaseDriver) dbDriver).setDbNameAsService(ldap
					.isOracleDbNameAsService());
			((OracleDatabaseDriver) dbDriver).setDriverType(ldap
					.getOracleDriverType());
		}
		final String jdbcURL = hardenJdbcUrl(
				dbDriver,
				dbDriver.createUrl(ldap.getServer(), ldap.getCatalog()));
		DataSource dataSource = dataSourceCacheInstance
				.getDataSource(jdbcURL, adminUser, adminPWD);
		if (dataSource == null) {
			dataSource = DataSource.getNewInstance();
			dataSource.open(dbDriverClass, jdbcURL, null, adminUser, adminPWD);
			dataSourceCacheInstance.addDataSource(dataSource);
		}
		return dataSource;
	}

	/* ---------------- private helpers ---------------- */

	// Reject unknown drivers and unsafe server/catalog
	// inputs before they are spliced into the JDBC URL.
	private static void assertKnownDriver(final DatabaseDriver dbDriver) {
		if (dbDriver == null) {
			throw new IllegalArgumentException(
					"Unsupported or unknown JDBC driver for external database authentication.");
		}
	}

	private static void assertSafeServerCatalog(final String server, final String catalog) {
		if (!InputCheck.isSafeDbServer(server)) {
			throw new IllegalArgumentException("Invalid external database server address.");
		}
		// A null or empty catalog is allowed and skips the catalog check; the server is always
		// checked.
		if (catalog != null && !catalog.isEmpty() && !InputCheck.isSafeDbCatalog(catalog)) {
			throw new IllegalArgumentException("Invalid external database/catalog name.");
		}
	}

	// For MySQL URLs without a query string, append parameters that turn off
	// auto-deserialization and local-infile loading. URLs that already carry
	// a query string are left unchanged.
	private static String hardenJdbcUrl(final DatabaseDriver dbDriver, final String url) {
		// Only MySQL URLs with no '?' are extended; a URL that already has a query string gets
		// none of these parameters. A null URL is returned as null.
		if ((dbDriver instanceof MySQLDatabaseDriver) && url != null && url.indexOf('?') == -1) {
			return url
					+ "?autoDeserialize=false"
					+ "&allowLoadLocalInfile=false"
					+ "&allowUrlInLocalInfile=false";
		}
		return url;
	}

	/**
	 * close and clear all data source connections
	 */
	public static final synchronized void closeAndClearCache() {
		// Each entry is removed while the cache's list is being iterated, so this relies on
		// getAllDataSources returning a collection that tolerates that.
		for (DataSource dataSource : dataSourceCacheInstance
				.getAllDataSources()) {
			dataSource.close();
			dataSourceCacheInstance.removeDataSource(dataSource);
		}
	}

}
