/*
 * Holds the tag used by the app's Log calls, such as DatabaseHelper's.
 */
package de.ixralio.lead2.util;

public class Config {
    public static final String LOG_TAG = "lead2";
}
