/*
 * Plain holder for one contact's name parts, employer, job title and primary flag.
 */
package com.selnevan.ello.ngn.model;

public class ContactInfo {
    public String firstName;
    public String middleName;
    public String lastName;
    public String company;
    public String jobTitle;
    public String nickname;
    public boolean primary;
}
