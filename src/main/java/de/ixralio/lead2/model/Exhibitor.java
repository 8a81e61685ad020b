/*
 * Keeps an exhibitor as a Sugar ORM record with a name, a company, an eid and the optional strings
 * gbc, xbc and pin, and moves it between Android components as a Parcelable. It can be filled from
 * a JSON object and turned back into one by getJsonObject. It can be found by id, by eid, or by a
 * code matched against gbc or xbc. getDebugExhibitor picks a random stored exhibitor whose gbc is
 * non-empty, or returns null when none exists.
 */
package de.ixralio.lead2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.List;
import java.util.Random;

public class Exhibitor extends SugarRecord implements Parcelable {

    public static final String EXTRA_EXHIBITOR = "exhibitor";

    public static final Creator<Exhibitor> CREATOR = new Creator<Exhibitor>() {

        @Override
        public Exhibitor createFromParcel(Parcel in) {
            return new Exhibitor(in);
        }

        @Override
        public Exhibitor[] newArray(int size) {
            return new Exhibitor[size];
        }
    };

    private String name;
    private String company;
    private int eid;
    private String gbc;
    private String xbc;
    private String pin;

    public Exhibitor() {

    }

    /**
     * eid is read here because load sets every other field but not eid; a null json leaves eid at
     * 0 and all strings null.
     */
    public Exhibitor(JsonObject json) {
        setEid(json != null && json.has("eid") ? json.get("eid").getAsInt() : 0);
        load(json);
    }

    private Exhibitor(Parcel in) {
        readFromParcel(in);
    }

    private void load(JsonObject json) {
        setName(json != null && json.has("name") ? json.get("name").getAsString() : null);
        setCompany(json != null && json.has("company") ? json.get("company").getAsString() : null);
        setGbc(json != null && json.has("gbc") ? json.get("gbc").getAsString() : null);
        setXbc(json != null && json.has("xbc") ? json.get("xbc").getAsString() : null);
        setPin(json != null && json.has("pin") ? json.get("pin").getAsString() : null);
    }

    /**
     * The eid goes out under the key gid, which the JSON constructor does not read.
     */
    public JsonObject getJsonObject() {
        JsonObject jsonObject = new JsonObject();

        // name and company are always added, as JSON null when unset, while gbc, xbc and pin are
        // left out entirely when null.
        jsonObject.addProperty("gid", getEid());
        jsonObject.addProperty("name", getName());
        jsonObject.addProperty("company", getCompany());

        if (getGbc() != null)
            jsonObject.addProperty("gbc", getGbc());
        if (getXbc() != null)
            jsonObject.addProperty("xbc", getXbc());
        if (getPin() != null)
            jsonObject.addProperty("pin", getPin());

        return jsonObject;
    }

    public int getEid() {
        return eid;
    }

    private void setEid(int eid) {
        this.eid = eid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getGbc() {
        return gbc;
    }

    private void setGbc(String gbc) {
        this.gbc = gbc;
    }

    public String getXbc() {
        return xbc;
    }

    private void setXbc(String xbc) {
        this.xbc = xbc;
    }

    public String getPin() {
        return pin;
    }

    private void setPin(String pin) {
        this.pin = pin;
    }

    public static Exhibitor getDebugExhibitor() {
        Exhibitor exhibitor;

        // count covers every exhibitor, not only those with a gbc, so the random offset ranges
        // from 0 to count inclusive. For example, with 10 rows of which 4 have a gbc, offsets 4 to
        // 10 skip past all matches and return nothing.
        long count = count(Exhibitor.class);

        Random rand = new Random();
        int offset = rand.nextInt((int) count + 1);

        // The limit string "offset, 1" skips offset matching rows and takes the next one.
        List<Exhibitor> debugList = Select.from(Exhibitor.class)
                .where("LENGTH(gbc) > 0")
                .limit(offset + ", 1")
                .list();

        if (!debugList.isEmpty()) {
            exhibitor = debugList.get(0);
        } else {
            // When the offset overshoots, every matching row is fetched in random order and the
            // first is taken, so a result comes back whenever any row has a non-empty gbc.
            debugList = Select.from(Exhibitor.class)
                    .where("LENGTH(gbc) > 0")
                    .orderBy("RANDOM()")
                    .list();
            if (!debugList.isEmpty()) {
                exhibitor = debugList.get(0);
            } else {
                exhibitor = null;
            }
        }

        return exhibitor;
    }

    public static Exhibitor getExhibitorById(long id) {
        List<Exhibitor> list = find(Exhibitor.class, "id = ?", String.valueOf(id));
        return !list.isEmpty() ? list.get(0) : null;
    }

    public static Exhibitor getExhibitorByEid(long eid) {
        List<Exhibitor> list = find(Exhibitor.class, "eid = ?", String.valueOf(eid));
        return !list.isEmpty() ? list.get(0) : null;
    }

    public static Exhibitor getExhibitorByCode(String code) {
        // The same code is bound to both placeholders; if several rows match, the first one
        // returned is used.
        List<Exhibitor> list = find(Exhibitor.class, "gbc = ? OR xbc = ?", code, code);
        return !list.isEmpty() ? list.get(0) : null;
    }

    public static List<Exhibitor> getList() {
        return Select.from(Exhibitor.class)
                .orderBy("name ASC")
                .list();
    }

    @Override
    public String toString() {
        return "id:" + getId() +
                ": eid: " + getEid() +
                ", name: " + getName() +
                ", gbc: " + getGbc() +
                ", xbc: " + getXbc();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fields are written and read in the same order: id, eid, name, company, gbc, xbc, pin.
        // Changing one side without the other shifts every later field.
        parcel.writeLong(getId());
        parcel.writeInt(getEid());
        parcel.writeString(getName());
        parcel.writeString(getCompany());
        parcel.writeString(getGbc());
        parcel.writeString(getXbc());
        parcel.writeString(getPin());
    }

    private void readFromParcel(Parcel in) {
        setId(in.readLong());
        setEid(in.readInt());
        setName(in.readString());
        setCompany(in.readString());
        setGbc(in.readString());
        setXbc(in.readString());
        setPin(in.readString());
    }
}
