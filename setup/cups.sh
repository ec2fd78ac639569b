#!/bin/bash
# The agent's spooler on this machine: CUPS with a queue "testq" on a null file device, and the
# notifier that the agent's CUPS subscription names (a stand-in from stubs/cups), and the print tools that
# print to it (stand-ins from stubs/bin).
set -e
cd "$(dirname "$0")/.."
service cups start >/dev/null 2>&1 || cupsd
for i in $(seq 1 30); do lpstat -r >/dev/null 2>&1 && break; sleep 1; done
lpadmin -p testq -E -v file:/dev/null -m raw 2>/dev/null
ln -sf "$PWD/stubs/cups/valvizo-notify" /usr/lib/cups/notifier/valvizo-notify

# the print tools' stand-ins (stubs/bin) where the print code looks for them, as it runs from this folder:
# PrintFile checks for PDFtoPrinter by its Windows name, ClientHelper runs spool and sendPDFtoPrinter from home/bin
ln -sf stubs/bin/PDFtoPrinter.exe 'C:\GS4\bin\PDFtoPrinter.exe'
mkdir -p home/bin && ln -sf ../../stubs/bin/sendPDFtoPrinter.exe ../../stubs/bin/spool.exe home/bin/
