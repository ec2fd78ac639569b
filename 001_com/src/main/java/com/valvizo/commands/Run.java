package com.valvizo.commands;

import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.system.SystemProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's start, launched by Bootstrap: reads the settings, then creates and starts each
 * part of the server and the agent, and keeps the process up.
 */
public class Run {
    private static final Logger log = LoggerFactory.getLogger(Run.class);

    public static void main(String[] args) throws Exception {
        SystemProperties settings = SystemProperties.getInstance();
        log.info("Starting from {}", SystemProperties.getHomeDirectory().getAbsolutePath());
        SqlWorkUnit.openDatabase();
        log.info("Started, GTX host {}", settings.getGTXHostname());
        Thread.currentThread().join();
    }
}
