/*
 * Stores an option linked to a question through qid and to an exhibitor through eid, as a Sugar
 * ORM record that can also travel as a Parcelable. The JSON constructor takes oid from "id", then
 * load fills the other fields and may replace that oid with an "oid" value. Static finders fetch a
 * single option by row id or oid, or list options by name, by question or by exhibitor.
 * writeToParcel and readFromParcel handle the same seven values in the same order.
 */
package de.ixralio.lead2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.List;

public class Option extends SugarRecord implements Parcelable {

    private int oid;
    private String name;
    private int eid;
    private int qid;
    private boolean disabled;
    /**
     * Sort key, ascending, for the per-question and per-exhibitor lists.
     */
    private int pos;

    public static final String EXTRA_OPTION = "option";

    public Option(){
    }

    public Option(JsonObject json){
        // Example: {"id": 7, "oid": 9} ends with oid 9, while {"id": 7} keeps 7; a null json
        // leaves every field at its default.
        setOid(json != null && json.has("id") ? json.get("id").getAsInt() : 0);
        load(json);
    }

    private Option(Parcel in){
        readFromParcel(in);
    }

    /**
     * Missing keys fall back to defaults rather than keeping earlier values, so calling this
     * resets absent fields. Only a missing "oid" keeps the id the constructor took from "id".
     */
    private void load(JsonObject json) {
        setName(json != null && json.has("name") ? json.get("name").getAsString() : null);
        setEid(json != null && json.has("eid") ? json.get("eid").getAsInt() : 0);
        setQid(json != null && json.has("qid") ? json.get("qid").getAsInt() : 0);
        setOid(json != null && json.has("oid") ? json.get("oid").getAsInt() : getOid());
        // disabled is true only when the key is present and true; a missing key or a null json
        // gives false.
        setDisabled(json != null && json.has("disabled") && json.get("disabled").getAsBoolean());
        setPos(json != null && json.has("pos") ? json.get("pos").getAsInt() : 0);
    }

    public int getOid() {
        return oid;
    }

    private void setOid(int oid) {
        this.oid = oid;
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

    public int getQid() {
        return qid;
    }

    public void setQid(int qid) {
        this.qid = qid;
    }

    public boolean getDisabled() {
        return disabled;
    }

    private void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getPos() {
        return pos;
    }

    private void setPos(int pos) {
        this.pos = pos;
    }

    public static Option getOptionById(long id){
        List<Option> options = find(Option.class, "id = ?", String.valueOf(id));
        return !options.isEmpty() ? options.get(0) : null;
    }

    public static Option getOptionByOid(long oid){
        // Returns the first option with this oid, or null.
        List<Option> options = find(Option.class, "oid = ?", String.valueOf(oid));
        return !options.isEmpty() ? options.get(0) : null;
    }

    public static List<Option> getList(){
        // Lists the options of every question and exhibitor, sorted by name.
        return Select.from(Option.class).orderBy("name ASC").list();
    }

    public static List<Option> getList(Question question){
        // Only options whose qid equals the question's qid, in ascending pos order.
        return Select.from(Option.class).where("qid = ?", new String[]{String.valueOf(question.getQid())}).orderBy("pos ASC").list();
    }

    public static List<Option> getList(Exhibitor exhibitor){
        return Select.from(Option.class).where("eid = ?", new String[]{String.valueOf(exhibitor.getEid())}).orderBy("pos ASC").list();
    }

    @Override
    public String toString() {
        return "id:" + this.getId()
                + ": oid: " + this.getOid()
                + ", name: " + this.getName()
                + ", exhibitorId: " + this.getEid()
                + ", questionId: " + this.getQid()
                + ", pos: " + this.getPos()
                + ", disabled: " + this.getDisabled();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with readFromParcel, with the same order and types.
        dest.writeLong(getId());
        dest.writeInt(getOid());
        dest.writeInt(getEid());
        dest.writeInt(getQid());
        dest.writeString(getName());
        dest.writeInt(getDisabled() ? 1 : 0);
        dest.writeInt(getPos());
    }

    private void readFromParcel(Parcel in) {
        setId(in.readLong());
        setOid(in.readInt());
        setEid(in.readInt());
        setQid(in.readInt());
        setName(in.readString());
        setDisabled(in.readInt() == 1);
        setPos(in.readInt());
    }

    /**
     * Android looks up this field by name to rebuild options from parcels.
     */
    public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };
}
