/*
 * Holds a new account's details, filled from the sign-up form or from Intent extras.
 */
package com.lanmeria.bible.login;

//--------------------------------------------------
public class UserInfo {
    public String first;
    public String last;
    public String email;
    public String password;
    public String externalId;
}
//--------------------------------------------------

/** eof **/
