/*
 * Holds a user's name, email, phone and company in final fields; the protected constructor limits
 * creation to this package and subclasses.
 */
package com.evtavo.commonui.feedback;

public class UserDetails
{
    final public String name;
    final public String email;
    final public String phone;
    final public String company;

    protected UserDetails(String name, String email, String phone, String company)
    {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.company = company;
    }
}
