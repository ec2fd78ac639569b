/*
 * Holds a client's first name, last name and e-mail address, set once in the constructor and only
 * read after that; Service builds one from the matched user for each answer.
 */
package com.branevia.netzcom;

/**
 * The client's name and e-mail address that a netZcom answer carries.
 */
public class ClientInformation {

    private String firstName;
    private String lastName;
    private String emailAddress;

    /**
     * Values are kept as given, so null or empty values pass through to the Response unchanged.
     */
    public ClientInformation(String firstName, String lastName, String emailAddress) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
