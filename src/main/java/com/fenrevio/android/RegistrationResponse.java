/*
 * Pairs a token string with a conference string in public fields that the constructor assigns
 * unchanged.
 */
package com.fenrevio.android;

public class RegistrationResponse {
    public String token;
    public String conference;

    public RegistrationResponse(String token, String conference) {
        this.token = token;
        this.conference = conference;
    }
}
