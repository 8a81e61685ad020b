/*
 * Persists a lead captured for an exhibitor as a Sugar ORM record and passes it between Android
 * components as a Parcelable. A new lead gets a random UUID, a timestamp in whole seconds and a
 * minute offset when it is constructed. Contact fields are then filled from an XML list of field
 * elements through setFromXml, or through the public setters. getJsonObject flattens the record
 * into JSON, and the static finders query the table by id, uuid, exhibitor, code or name prefix.
 * writeToParcel and readFromParcel must handle the same fields in the same order, because CREATOR
 * rebuilds a lead from that sequence.
 */
package de.ixralio.lead2.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Select;

import de.ixralio.lead2.R;
import de.ixralio.lead2.util.DateTimeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Lead extends SugarRecord implements Parcelable{

    /**
     * setUuid is private, so after construction this only changes when a parcel is read;
     * getLeadByUuid looks leads up by it, and it is sent in both the JSON and the parcel form.
     */
    private String uuid;
    private String name;
    private String firstname;
    private String lastname;
    private String company;
    private String email;
    private String web;
    private String phone;
    private String fax;
    private String mobile;
    private String address;
    private String street;
    private String zip;
    private String city;
    private String country;
    private String jobtitle;
    private String jobrole;
    private String followuppriority;
    /**
     * Exhibitor link used by every list and search query here; the finders compare it with
     * Exhibitor.getEid() passed as a string argument.
     */
    private int eid;
    private String exhibitorName;
    private String comment;
    private String survey;
    /**
     * Holds one of PRIORITY_COLD, PRIORITY_WARM or PRIORITY_HOT; a lead whose priority is never
     * set keeps 0, which getPriorityIcon maps to an empty string.
     */
    private int priority;
    private boolean signed;
    private String ocrtext;
    /**
     * Seconds since the Unix epoch; getDate and getTime multiply it by 1000 because Date counts
     * milliseconds.
     */
    private long timestamp;
    /**
     * Minutes from DateTimeHelper at construction; it is sent in JSON and parcels, but getDate and
     * getTime do not apply it when formatting.
     */
    private int offset;
    /**
     * Carried through parcels but not added by getJsonObject.
     */
    private boolean transfered;
    private String filename;
    private String filenamesignature;
    // Columns that getLeadByExhibitorAndCode and getListWithoutGuest filter on.
    private String code;
    /**
     * Neither code nor gid is written to the parcel or the JSON, so a lead rebuilt by CREATOR has
     * code null and gid 0.
     */
    private int gid;

    public static final String EXTRA_LEAD = "lead";
    public static final String EXTRA_LEAD_ID = "lead-id";

    public static final int PRIORITY_COLD = 1, PRIORITY_WARM = 2, PRIORITY_HOT = 3;

    /**
     * Each call draws a new random UUID and stamps the current time, with integer division turning
     * milliseconds into whole seconds, e.g. 1,999 ms becomes 1.
     */
    public Lead() {
        setUuid(UUID.randomUUID().toString());
        setTimestamp(System.currentTimeMillis()/1000);
        setOffset(DateTimeHelper.getOffsetMinutes());
    }

    /**
     * Reached only through CREATOR; every field, including uuid and timestamp, comes from
     * readFromParcel instead of being generated.
     */
    private Lead(Parcel in){
        readFromParcel(in);
    }

    /**
     * Builds a new object from the getters on each call. Null strings and a null id become JSON
     * null, the timestamp goes under the key "date" in seconds, signed is a boolean, and priority
     * and offset are numbers.
     */
    public JsonObject getJsonObject(){
        JsonObject json  = new JsonObject();

        json.addProperty("id", getId());
        json.addProperty("uuid", getUuid());
        json.addProperty("eid", getEid());
        json.addProperty("exhibitor", getExhibitorName());
        json.addProperty("name", getName());
        json.addProperty("firstname", getFirstname());
        json.addProperty("lastname", getLastname());
        json.addProperty("company", getCompany());
        json.addProperty("email", getEmail());
        json.addProperty("web", getWeb());
        json.addProperty("phone", getPhone());
        json.addProperty("fax", getFax());
        json.addProperty("mobile", getMobile());
        json.addProperty("address", getAddress());
        json.addProperty("street", getStreet());
        json.addProperty("zip", getZip());
        json.addProperty("city", getCity());
        json.addProperty("country", getCountry());
        json.addProperty("jobtitle", getJobtitle());
        json.addProperty("jobrole", getJobrole());
        json.addProperty("followuppriority", getFollowuppriority());
        json.addProperty("comment", getComment());
        json.addProperty("survey", getSurvey());
        json.addProperty("priority", getPriority());
        json.addProperty("filename", getFilename());
        json.addProperty("filenamesignature", getFilenamesignature());
        json.addProperty("signed", getSigned());
        json.addProperty("date", getTimestamp());
        json.addProperty("offset", getOffset());
        json.addProperty("ocrtext", getOcrText());

        return json;

    }

    /**
     * Does nothing for a null element or one without child nodes. getElementsByTagName searches
     * all descendants, so nested field elements are visited too, in document order. A later field
     * of the same type overwrites an earlier one, and fields of unknown type or without a type
     * attribute are skipped.
     */
    public void setFromXml(Element xml){
        if(xml != null && xml.hasChildNodes()) {
            NodeList xmlFields = xml.getElementsByTagName("field");
            for(int i = 0; i < xmlFields.getLength(); i++) {
                Element xmlField = (Element) xmlFields.item(i);
                if (xmlField.hasAttribute("type")) {
                    String type = xmlField.getAttribute("type");
                    // Takes the first value element anywhere beneath the field in document order,
                    // which is the field's own value only when it comes before those of its
                    // fieldComponents.
                    String text = xmlField.getElementsByTagName("value").item(0).getTextContent();
                    // Collected for every field but read only in the Address, Name and Job
                    // branches.
                    NodeList subtypes = xmlField.getElementsByTagName("fieldComponent");
                    // Type names match ignoring case, so "PHONE" and "phone" both set the phone.
                    if (type.equalsIgnoreCase("Phone")) {
                        setPhone(text);
                    } else if (type.equalsIgnoreCase("Fax")) {
                        setFax(text);
                    } else if (type.equalsIgnoreCase("Mobile")) {
                        setMobile(text);
                    } else if (type.equalsIgnoreCase("Email")) {
                        setEmail(text);
                    } else if (type.equalsIgnoreCase("Web")) {
                        setWeb(text);
                    } else if (type.equalsIgnoreCase("Address")) {
                        // The full address text is kept alongside its street, zip and city parts;
                        // other component types are ignored, and country is never set from XML.
                        setAddress(text);
                        for (int s = 0; s < subtypes.getLength(); s++) {
                            Element subtype = (Element) subtypes.item(s);
                            String subtypeType = subtype.getAttribute("type");
                            String subtypeText = subtype.getElementsByTagName("value").item(0).getTextContent();
                            if (subtypeType.equalsIgnoreCase("StreetAddress")) {
                                setStreet(subtypeText);
                            } else if (subtypeType.equalsIgnoreCase("ZipCode")) {
                                setZip(subtypeText);
                            } else if (subtypeType.equalsIgnoreCase("City")) {
                                setCity(subtypeText);
                            }
                        }
                    } else if (type.equalsIgnoreCase("Name")) {
                        // The whole name is stored as given, while FirstName and LastName
                        // components fill the separate fields.
                        setName(text);
                        for (int s = 0; s < subtypes.getLength(); s++) {
                            Element subtype = (Element) subtypes.item(s);
                            String subtypeType = subtype.getAttribute("type");
                            String subtypeText = subtype.getElementsByTagName("value").item(0).getTextContent();
                            if (subtypeType.equalsIgnoreCase("FirstName")) {
                                setFirstname(subtypeText);
                            } else if (subtypeType.equalsIgnoreCase("LastName")) {
                                setLastname(subtypeText);
                            }
                        }
                    } else if (type.equalsIgnoreCase("Company")) {
                        setCompany(text);
                    } else if (type.equalsIgnoreCase("Job")) {
                        // The field text only fills an empty job title, and a JobPosition
                        // component then replaces it: text "Head of Sales" with position "Head"
                        // leaves jobtitle "Head", and a second Job field cannot overwrite a title
                        // through its text.
                        if (getJobtitle() == null || getJobtitle().isEmpty()) {
                            setJobtitle(text);
                        }
                        for (int s = 0; s < subtypes.getLength(); s++) {
                            Element subtype = (Element) subtypes.item(s);
                            String subtypeType = subtype.getAttribute("type");
                            String subtypeText = subtype.getElementsByTagName("value").item(0).getTextContent();
                            if (subtypeType.equalsIgnoreCase("JobPosition")) {
                                setJobtitle(subtypeText);
                            }
                        }
                    } else if (type.equalsIgnoreCase("Text")) {
                        // Type Text fills ocrtext, which getJsonObject and the parcel pass on.
                        setOcrText(text);
                    }
                }
            }
        }
    }

    public String getUuid() {
        return uuid;
    }

    private void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstname() {
        return firstname;
    }

    private void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    private void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWeb() {
        return web;
    }

    private void setWeb(String web) {
        this.web = web;
    }

    public String getPhone() {
        return phone;
    }

    private void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    private void setFax(String fax) {
        this.fax = fax;
    }

    public String getMobile() {
        return mobile;
    }

    private void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    private void setAddress(String address) {
        this.address = address;
    }

    public String getStreet() {
        return street;
    }

    private void setStreet(String street) {
        this.street = street;
    }

    public String getZip() {
        return zip;
    }

    private void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    private void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getJobtitle() {
        return jobtitle;
    }

    private void setJobtitle(String jobtitle) {
        this.jobtitle = jobtitle;
    }

    public String getJobrole() {
        return jobrole;
    }

    public void setJobrole(String jobrole) {
        this.jobrole = jobrole;
    }

    public String getFollowuppriority() {
        return followuppriority;
    }

    public void setFollowuppriority(String followuppriority) {
        this.followuppriority = followuppriority;
    }

    private int getEid() {
        return eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    private String getExhibitorName() {
        return exhibitorName;
    }

    public void setExhibitorName(String exhibitorName) {
        this.exhibitorName = exhibitorName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSurvey() {
        return survey;
    }

    public void setSurvey(String survey) {
        this.survey = survey;
    }

    /**
     * Resolves the icon string from resources for the three priority constants; any other value
     * gives an empty string.
     */
    public String getPriorityIcon(Context context){
        switch (priority){
            case PRIORITY_COLD:
                return context.getString(R.string.lead_priority_cold_icon);
            case PRIORITY_WARM:
                return context.getString(R.string.lead_priority_warm_icon);
            case PRIORITY_HOT:
                return context.getString(R.string.lead_priority_hot_icon);
            default:
                return "";
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename (String filename) {
        this.filename = filename;
    }

    public String getFilenamesignature() {
        return filenamesignature;
    }

    public void setFilenamesignature (String filenamesignature) {
        this.filenamesignature = filenamesignature;
    }

    private boolean getSigned() {
        return signed;
    }

    public void setSigned (boolean signed) {
        this.signed = signed;
    }

    public String getOcrText() {
        return ocrtext;
    }

    private void setOcrText (String ocrtext) {
        this.ocrtext = ocrtext;
    }

    public int getOffset() {
        return offset;
    }

    private long getTimestamp() {
        return timestamp;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean getTransfered() {
        return transfered;
    }

    public void setTransfered(boolean transfered) {
        this.transfered = transfered;
    }

    /**
     * Joins the resource-defined date pattern and a 24-hour time with one space, both rendered
     * from the same stored seconds.
     */
    public String getDateString(Context context){
        return getDate(context) + " " + getTime();
    }

    private String getDate(Context context){
        // SimpleDateFormat renders in the device's default time zone, not in the stored offset.
        Date date = new Date(getTimestamp()*1000);
        // Locale.ENGLISH keeps month and day names in English whatever the device language.
        DateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.date_format), Locale.ENGLISH);
        return dateFormat.format(date);
    }

    private String getTime(){
        Date date = new Date(getTimestamp()*1000);
        // HH is the 0 to 23 hour, so 3 pm prints as 15.
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        return dateFormat.format(date);
    }

    public static Lead getLeadById(long id){
        // Returns the first match, or null when no row has this id.
        List<Lead> leads = find(Lead.class, "id = ?", String.valueOf(id));
        return !leads.isEmpty() ? leads.get(0) : null;
    }

    public static Lead getLeadByUuid(String uuid){
        // Returns the first lead with this uuid or null; uniqueness is not checked here, so with
        // duplicates the first row returned wins.
        List<Lead> leads = find(Lead.class, "uuid = ?", uuid);
        return !leads.isEmpty() ? leads.get(0) : null;
    }

    public static Lead getLeadByExhibitorAndCode(Exhibitor exhibitor, String code){
        // A null exhibitor gives null without querying.
        if(exhibitor == null) return null;
        List<Lead> leads = find(Lead.class, "eid = ? AND code = ?", String.valueOf(exhibitor.getEid()), code);
        return !leads.isEmpty() ? leads.get(0) : null;
    }

    public static List<Lead> getList(Context context, Exhibitor exhibitor){
        // Newest leads come first; context is not used.
        return Select.from(Lead.class).where("eid = ?", new String[]{String.valueOf(exhibitor.getEid())}).orderBy("timestamp DESC").list();
    }

    public static List<Lead> getList(Context context, long id){
        List<Lead> leads = new ArrayList<>();
        // An unknown exhibitor id yields an empty list, not null.
        Exhibitor exhibitor = Exhibitor.getExhibitorByEid(id);
        if(exhibitor != null)
            leads = getList(context, exhibitor);
        return leads;
    }

    public static List<Lead> getListWithoutGuest(Exhibitor exhibitor){
        // Same newest-first order as getList, restricted to rows whose gid is 0.
        return Select.from(Lead.class).where("eid = ? AND gid = 0", new String[]{String.valueOf(exhibitor.getEid())}).orderBy("timestamp DESC").list();
    }

    public static List<Lead> findLead(Exhibitor exhibitor, String filter){
        // Prefix match: filter "Mei" becomes "Mei%" and matches "Meier" in any of the five
        // columns. % and _ inside filter keep their LIKE meaning, and an empty filter becomes "%",
        // matching every lead of the exhibitor with at least one of these columns non-null.
        return find(Lead.class, "eid = ? AND (name LIKE ? OR company LIKE ? OR email LIKE ? OR firstname LIKE ? OR lastname LIKE ?)",
                String.valueOf(exhibitor.getEid()),
                filter + "%",
                filter + "%",
                filter + "%",
                filter + "%",
                filter + "%"
        );
    }

    @Override
    public String toString() {
        return "id:" + this.getId() + ": eid: " + this.getEid() + ", comment: " + this.getComment();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * The write order is the contract with readFromParcel: each value must be read back with the
     * matching type at the same position, so adding a field means changing both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is null until the lead is first saved.
        dest.writeValue(getId());
        dest.writeString(getUuid());
        dest.writeInt(getEid());
        dest.writeString(getExhibitorName());
        dest.writeString(getName());
        dest.writeString(getFirstname());
        dest.writeString(getLastname());
        dest.writeString(getCompany());
        dest.writeString(getEmail());
        dest.writeString(getWeb());
        dest.writeString(getPhone());
        dest.writeString(getFax());
        dest.writeString(getMobile());
        dest.writeString(getAddress());
        dest.writeString(getStreet());
        dest.writeString(getZip());
        dest.writeString(getCity());
        dest.writeString(getCountry());
        dest.writeString(getJobtitle());
        dest.writeString(getJobrole());
        dest.writeString(getFollowuppriority());
        dest.writeString(getComment());
        dest.writeString(getOcrText());
        dest.writeString(getFilename());
        dest.writeString(getFilenamesignature());
        // Booleans travel as 1 or 0; readFromParcel treats only 1 as true.
        dest.writeInt(getSigned() ? 1 : 0);
        dest.writeLong(getTimestamp());
        dest.writeInt(getOffset());
        dest.writeInt(getPriority());
        dest.writeString(getSurvey());
        dest.writeInt(getTransfered() ? 1 : 0);
    }

    private void readFromParcel(Parcel in) {
        // readValue returns null for an id written as null, so an unsaved lead is still unsaved
        // after the round trip.
        setId((Long) in.readValue(Long.class.getClassLoader()));
        setUuid(in.readString());
        setEid(in.readInt());
        setExhibitorName(in.readString());
        setName(in.readString());
        setFirstname(in.readString());
        setLastname(in.readString());
        setCompany(in.readString());
        setEmail(in.readString());
        setWeb(in.readString());
        setPhone(in.readString());
        setFax(in.readString());
        setMobile(in.readString());
        setAddress(in.readString());
        setStreet(in.readString());
        setZip(in.readString());
        setCity(in.readString());
        setCountry(in.readString());
        setJobtitle(in.readString());
        setJobrole(in.readString());
        setFollowuppriority(in.readString());
        setComment(in.readString());
        setOcrText(in.readString());
        setFilename(in.readString());
        setFilenamesignature(in.readString());
        setSigned(in.readInt() == 1);
        setTimestamp(in.readLong());
        setOffset(in.readInt());
        setPriority(in.readInt());
        setSurvey(in.readString());
        setTransfered(in.readInt() == 1);
    }

    /**
     * Android looks up this public static field by name to rebuild leads from parcels; newArray
     * only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<Lead> CREATOR = new Parcelable.Creator<Lead>() {
        public Lead createFromParcel(Parcel in) {
            return new Lead(in);
        }
        public Lead[] newArray(int size) {
            return new Lead[size];
        }
    };
}
