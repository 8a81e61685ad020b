/*
 * Sugar ORM record of a survey question. The JSON constructor maps a sync-server object field by
 * field, Sugar persists the private fields, and the static getList methods read them back sorted
 * by pos, either all questions or one exhibitor's.
 */
package de.ixralio.lead2.model;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.List;

/**
 * Survey question of an exhibitor (eid). Types: 1 input, 2 radio, 3 checkbox, 4 rating, 11
 * label; format and max refine input and rating.
 */
public class Question extends SugarRecord {

    private int qid;
    private int eid;
    private int type;
    private int format;
    private int max;
    private String label;
    private int pos;

    /**
     * Sugar needs this no-argument constructor to build the objects it reads from the database.
     */
    public Question() {
    }

    /**
     * Absent keys leave label null and the numbers 0.
     */
    public Question(JsonObject json) {
        // A null json also falls through to these defaults.
        qid = json != null && json.has("qid") ? json.get("qid").getAsInt() : 0;
        eid = json != null && json.has("eid") ? json.get("eid").getAsInt() : 0;
        type = json != null && json.has("type") ? json.get("type").getAsInt() : 0;
        format = json != null && json.has("format") ? json.get("format").getAsInt() : 0;
        max = json != null && json.has("max") ? json.get("max").getAsInt() : 0;
        // The label is read as a string, while the other keys are read with getAsInt and so must
        // hold numbers.
        label = json != null && json.has("label") ? json.get("label").getAsString() : null;
        pos = json != null && json.has("pos") ? json.get("pos").getAsInt() : 0;
    }

    public int getQid() {
        return qid;
    }

    public int getType() {
        return type;
    }

    public int getFormat() {
        return format;
    }

    public int getMax() {
        return max;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns every stored question, across all exhibitors.
     */
    public static List<Question> getList() {
        return Select.from(Question.class)
                .orderBy("pos ASC")
                .list();
    }

    /**
     * Questions of one exhibitor in display order (ascending pos).
     */
    public static List<Question> getList(Exhibitor exhibitor) {
        // The eid goes in as a string bind argument, since Sugar's where takes a String[].
        return Select.from(Question.class)
                .where("eid = ?", new String[]{String.valueOf(exhibitor.getEid())})
                .orderBy("pos ASC")
                .list();
    }
}
