/*
 * Checks that TableModelExporter writes a Swing table model as delimited text, traced through two
 * small tables. The text is a header of column names, then one line per row, each ending in the
 * system line separator. Strings are double-quoted with inner quotes doubled, numbers are left
 * bare, null becomes an empty quoted string, and excluded columns are dropped. Each test sets the
 * default locale and restores it in finally, so number output is checked under that locale.
 */
package com.valvizo.report;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class TableModelExporterTest {
    @Test
    public void exportsHeaderAndRowsWithQuotedStringsAndExcludedColumns() {
        Locale saved = Locale.getDefault();
        // US is pinned so the expected 1234.5 does not depend on the machine running the test.
        Locale.setDefault(Locale.US);
        try {
            DefaultTableModel model = new DefaultTableModel(new Object[] {"Account", "Amount", "LastName"}, 0);
            model.addRow(new Object[] {"say \"hi\"", 1234.5, "Smith"});
            model.addRow(new Object[] {null, 2, "Jones"});
            TableModelExporter exporter = new TableModelExporter(";");
            // Only LastName exists in the model; FirstName matches no column, and the expected
            // output shows it is simply ignored.
            exporter.setExcludeColumnNames("LastName,FirstName");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exporter.export(model, out);
            String sep = System.lineSeparator();
            // Traced: say "hi" becomes "say ""hi""" in quotes, null becomes "", and the Integer 2
            // is written as 2.
            assertEquals("Account;Amount" + sep + "\"say \"\"hi\"\"\";1234.5" + sep + "\"\";2" + sep,
                    new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void numbersKeepAPointWhereTheLocaleWritesACommaMark() {
        Locale saved = Locale.getDefault();
        // The German locale would format 1.5 as 1,5; the expected line still has a point.
        Locale.setDefault(Locale.GERMANY);
        try {
            DefaultTableModel model = new DefaultTableModel(new Object[] {"AccountID", "Amount"}, 0);
            model.addRow(new Object[] {"alice", 1.5});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The no-argument constructor is expected to separate fields with a comma, as both
            // lines show.
            new TableModelExporter().export(model, out);
            String sep = System.lineSeparator();
            assertEquals("AccountID,Amount" + sep + "\"alice\",1.5" + sep,
                    new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
