/*
 * Writes a Swing TableModel as delimited text, by default comma-separated with double-quoted
 * strings. A header line of column names comes first, then one line per row; any column whose name
 * is found within excludeColumnNames is skipped in both. Numbers and dates are written unquoted.
 * Other values are turned into strings, have the delimiter doubled and are wrapped by
 * wrapStringField. The file variant opens a stream and hands it to the stream variant, which
 * closes it when done.
 */
package com.valvizo.report;

import com.valvizo.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.table.TableModel;

public class TableModelExporter {

	private String columnSeparator = ",";
	private String stringDelimiter = "\"";
        /**
         * Checked by substring, not as a list: with "FirstName,LastName" a column named Name is
         * also excluded, and a column with an empty name is always excluded.
         */
        private String excludeColumnNames = "";

	public TableModelExporter() {
	}

	public TableModelExporter(String columnSeparator) {
		this.columnSeparator = columnSeparator;
	}

	protected String getColumnSeparator() {
		return columnSeparator;
	}

	public void setColumnSeparator(String columnSeparator) {
		this.columnSeparator = columnSeparator;
	}

	public String getStringDelimiter() {
		return stringDelimiter;
	}

	public void setStringDelimiter(String stringDelimiter) {
		this.stringDelimiter = stringDelimiter;
	}

        public String getExcludeColumnNames() {
            return excludeColumnNames;
        }

        public void setExcludeColumnNames(String excludeColumnNames) {
            this.excludeColumnNames = excludeColumnNames;
        }

        /**
         * The stream opened here is closed by export(TableModel, OutputStream) when its
         * PrintWriter closes at the end of the try block.
         */
        public void export(TableModel data, File file) 
                        throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		export(data, fos);
	}

	public void export(TableModel data, OutputStream os) {
                // A null exclusion string is stored back into the field as empty, so contains()
                // below cannot fail and only columns with empty names are excluded.
                if (excludeColumnNames == null) {
                    excludeColumnNames = "";
                }
		try (PrintWriter pw = new PrintWriter(os)) {
			// Numbers are written with up to two decimals and no grouping, so 1234.5 prints as
			// 1234.5 and not 1,234.50; the decimal mark is always a point, whatever the default
			// locale, so it never reads as the column separator.
			NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ROOT);
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(2);
			numberFormat.setGroupingUsed(false);

                        // colCount counts the columns actually written, so the separator goes only
                        // between kept columns and never before the first one; header names are
                        // never quoted.
                        int colCount = 0;
                        for (int col = 0; col < data.getColumnCount(); col++) {
                            String colName = data.getColumnName(col);
                            if (!excludeColumnNames.contains(colName)) {
                                if (colCount > 0) {
                                    pw.print(columnSeparator);
                                }
                                pw.print(colName);
                                colCount++;
                            }
                        }
			pw.println();

			for (int row = 0; row < data.getRowCount(); row++) {
                                // Reset for each row so every line starts without a separator and
                                // keeps the same column set as the header.
                                colCount = 0;
				for (int col = 0; col < data.getColumnCount(); col++) {
                                        String colName = data.getColumnName(col);
                                        if (!excludeColumnNames.contains(colName)) {
                                            if (colCount > 0) {
                                                pw.print(columnSeparator);
                                            }
                                            Object value = data.getValueAt(row, col);
                                            if (value instanceof Number) {
                                                    pw.print(numberFormat.format((Number) data.getValueAt(row, col)));
                                            } else if (value instanceof Date) {
                                                    pw.print(DateUtil.formatDateTime((Date) value));
                                            } else {
                                                    String str;
                                                    if (value == null) {
                                                            str = "";
                                                    } else {
                                                        str = value.toString();
                                                    }
                                                    // The delimiter is doubled before wrapping: with the
                                                    // default quote, say "hi" becomes say ""hi"" and is
                                                    // then written as "say ""hi""".
                                                    if (stringDelimiter != null && stringDelimiter.length() > 0) {
                                                        str = str.replaceAll(stringDelimiter,
                                                                stringDelimiter + stringDelimiter);
                                                    }
                                                    pw.print(wrapStringField(str));
                                            }
                                            colCount++;
                                        }
				}
				pw.println();
			}
		}
	}

	/**
	 * Returns str between two delimiters, or unchanged when the delimiter is null or empty; it is
	 * protected so a subclass can change how string fields are wrapped.
	 */
	protected String wrapStringField(String str) {
		if (stringDelimiter != null && stringDelimiter.length() > 0) {
			return stringDelimiter + str + stringDelimiter;
		}

		return str;
	}
}
