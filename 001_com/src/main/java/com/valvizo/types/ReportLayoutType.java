package com.valvizo.types;

/**
 * The layout a report builder is asked for. The report builders only pass it on to their base,
 * and no caller names a layout yet.
 */
public enum ReportLayoutType {
}
