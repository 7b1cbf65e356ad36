/*
 * Plain mutable holder: the constructor stores both values unchanged, and either public field can
 * be reassigned later.
 */
package com.fenrevio.android;

/**
 * One entry of the conferencing node's event stream: its type and its JSON data, stored as given.
 */
public class Event {
    public String type;
    public String data;

    public Event(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
