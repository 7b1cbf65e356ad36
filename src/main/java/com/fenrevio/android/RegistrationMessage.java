/*
 * Holds the five registration values as public mutable fields that the constructor fills and that
 * callers can read or reassign afterwards.
 */
package com.fenrevio.android;

public class RegistrationMessage {
        public String hostname;
        public String alias;
        public String username;
        public String password;
        public boolean  remember;

        // content of the message
        public RegistrationMessage(String hostname, String alias, String username, String password, boolean remember) {
            this.hostname = hostname;
            this.alias = alias;
            this.username = username;
            this.password = password;
            this.remember = remember;
        }
}
