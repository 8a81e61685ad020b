/*
 * Stores an event as a Sugar ORM record with a name, an eid, a cached flag and a date string, and
 * lets it be passed between Android components as a Parcelable. Instances come from a JSON object,
 * from a parcel or from the static finders. The finders return the first matching row or null. Any
 * JSON key that is absent leaves its field null, zero or false.
 */
package de.ixralio.lead2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.List;

public class Event extends SugarRecord implements Parcelable {

    public static final String EXTRA_EVENT = "event";

    /**
     * Used by the Android framework to rebuild events from a parcel through the private parcel
     * constructor.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {

        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private String name;
    private int eid;
    private boolean cached;
    private String date;

    public Event() {

    }

    /**
     * A null json gives an event with every field empty and eid 0; load then sets eid again from
     * the same key.
     */
    public Event(JsonObject json) {
        setEid(json != null && json.has("eid") ? json.get("eid").getAsInt() : 0);
        load(json);
    }

    private Event(Parcel in) {
        readFromParcel(in);
    }

    private void load(JsonObject json) {
        setName(json != null && json.has("name") ? json.get("name").getAsString() : null);
        setEid(json != null && json.has("eid") ? json.get("eid").getAsInt() : 0);
        // cached becomes true only when the key exists and holds true.
        setCached(json != null && json.has("cached") && json.get("cached").getAsBoolean());
        setDate(json != null && json.has("date") ? json.get("date").getAsString() : null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEid() {
        return eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public boolean getCached() {
        return cached;
    }

    private void setCached(boolean cached) {
        this.cached = cached;
    }

    public String getDate() {
        return date;
    }

    private void setDate(String date) {
        this.date = date;
    }

    /**
     * The id is bound as a string; when several rows match, the first one returned wins.
     */
    public static Event getEventById(long id) {
        List<Event> list = find(Event.class, "id = ?", String.valueOf(id));
        return !list.isEmpty() ? list.get(0) : null;
    }

    public static Event getEventByEid(long eid) {
        List<Event> list = find(Event.class, "eid = ?", String.valueOf(eid));
        return !list.isEmpty() ? list.get(0) : null;
    }


    public static List<Event> getList() {
        return Select.from(Event.class)
                .orderBy("name ASC")
                .list();
    }

    @Override
    public String toString() {
        return "id:" + getId() +
                ": eid: " + getEid() +
                ", name: " + getName() +
                ", cached: " + getCached() +
                ", date: " + getDate();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match readFromParcel exactly, because a parcel carries no
        // field names. The boolean travels as 1 or 0, and any value other than 1 reads back as
        // false.
        parcel.writeLong(getId());
        parcel.writeInt(getEid());
        parcel.writeString(getName());
        parcel.writeInt(getCached() ? 1 : 0);
        parcel.writeString(getDate());
    }

    private void readFromParcel(Parcel in) {
        setId(in.readLong());
        setEid(in.readInt());
        setName(in.readString());
        setCached(in.readInt() == 1);
        setDate(in.readString());
    }
}
