/*
 * Holds one sync reply as parsed by Gson: status, message, current event, raw JSON arrays of
 * events, exhibitors, questions and options, and the uuids of received leads. Callers pair each
 * getCountX with getX(i), looping i below the count, and getX wraps that array element in its
 * model class.
 */
package de.ixralio.lead2.model;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The sync server's answer, filled by Gson; field names are the JSON keys. Missing lists count 0.
 */
public class SyncResponse {

    private boolean success;
    private String message;
    private int eventId;
    private String eventName;
    /**
     * Kept as JsonArray so that each model's JSON constructor does the field mapping.
     */
    private JsonArray events;
    private JsonArray exhibitors;
    private JsonArray questions;
    private JsonArray options;
    /**
     * Uuids of the leads the server has received.
     */
    private List<String> transfered;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public int getCountEvents() {
        return events != null ? events.size() : 0;
    }

    public Event getEvent(int i) {
        // Each call builds a new Event from the element, and i must be below getCountEvents.
        return new Event(events.get(i).getAsJsonObject());
    }

    public int getCountExhibitors() {
        return exhibitors != null ? exhibitors.size() : 0;
    }

    public Exhibitor getExhibitor(int i) {
        return new Exhibitor(exhibitors.get(i).getAsJsonObject());
    }

    public int getCountQuestion() {
        return questions != null ? questions.size() : 0;
    }

    public Question getQuestion(int i) {
        return new Question(questions.get(i).getAsJsonObject());
    }

    public int getCountOption() {
        return options != null ? options.size() : 0;
    }

    public Option getOption(int i) {
        return new Option(options.get(i).getAsJsonObject());
    }

    public List<String> getTransfered() {
        // A missing list yields a fresh empty list on each call.
        return transfered != null ? transfered : new ArrayList<>();
    }
}
