package com.selnevan.ello.ngn.model;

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

    public Record(){}

    public Record(String _name, String _value, String _type) {
        this.name = _name;
        this.value = _value;
        this.type = _type;
    }
}
