package com.valvizo.connector.client.eprintit.data;

/**
 * The body the cloud-printing upload answers with; its note is set when the file was taken.
 */
public class UploadFilePutResponse {

    /**
     * Null until the response body supplies a note.
     */
    private String note;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
