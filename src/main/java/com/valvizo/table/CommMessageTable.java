package com.valvizo.table;

/** Names of the CommMessage table and its columns: one row per message ID and language. */
public final class CommMessageTable {
    public static final String Table = "CommMessage";

    /**
     * MessageID and LanguageID together name one row, so a message lookup needs both the ID and a
     * language.
     */
    public static final String MessageID = "MessageID";
    public static final String LanguageID = "LanguageID";
    public static final String DefaultMessage = "DefaultMessage";
    public static final String CustomMessage = "CustomMessage";
    public static final String MessageLineLenght = "MessageLineLenght";
    public static final String UseCustom = "UseCustom";
    public static final String MsgGroup = "MsgGroup";
    public static final String MsgType = "MsgType";
    public static final String DSCR = "DSCR";
    public static final String Code = "Code";
}
