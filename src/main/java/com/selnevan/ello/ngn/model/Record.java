/*
 * Generic name, value and type record with many optional fields. The ratio, total and time fields
 * start at zero, and unit and label start as empty strings rather than null.
 */
package com.selnevan.ello.ngn.model;

import android.net.Uri;

public class Record {
    public int kind;
    public String name;
    public String value;
    public String type;
    public double ratio = 0;
    public String unit  = "";
    public double total = 0;
    public String label = "";
    public long   startTime = 0;
    public long   endTime = 0;
    public long   createdTime = 0;
    public long   updatedTime = 0;
    public int eventId;
    public int eventType;
    public int conversationDetailEventType;
    public int userId;
    public String nickName;
    public int phoneNoteId;
    public int locked;
    public long dateCreated;
    public int addressCount;
    public int status;
    public String displayName;
    public int email;
    public String videoFileInfo;
    public Uri mediaUri;
    public long lastEmailTime2;
    public int callDuration;
    public String organization;
    public String firstName;
    public String category;
    public String channel;
    public long timestamp;
    public long totalValue;
    public String totalUnit;
    public long lastDateTime;

    /**
     * Leaves name, value and type null, for callers that set fields directly.
     */
    public Record(){}

    /**
     * Sets only the three core fields; everything else keeps its default.
     */
    public Record(String _name, String _value, String _type) {
        this.name = _name;
        this.value = _value;
        this.type = _type;
    }
}
