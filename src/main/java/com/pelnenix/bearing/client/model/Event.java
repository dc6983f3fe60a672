/*
 * Holds the selected event's oid in one static field shared across the process; setting null
 * clears it.
 */
package com.pelnenix.bearing.client.model;

public class Event {

    private static String selectedEventOid;

    /**
     * The oid of the selected event, or null when none is selected.
     */
    public static String getSelectedEventOid() {
        return selectedEventOid;
    }

    public static void setSelectedEventOid(String eventOid) {
        selectedEventOid = eventOid;
    }
}
