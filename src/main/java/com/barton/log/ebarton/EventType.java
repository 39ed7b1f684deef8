package com.barton.log.ebarton;

/**
 * The kinds of event-log entries.
 */
public enum EventType {
    LOGIN,
    PAY
}
