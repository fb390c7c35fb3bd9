package com.zalvavo.ringstop.preferences;

import java.io.Serializable;

/**
 * One row of a preference screen: its title, summary, choices, current value and the type that
 * decides how the row is shown and edited.
 */
public class GenericPreference implements Serializable {

    public enum Type {
        BOOLEAN, STRING, LIST, MULTIPLE_LIST, TIME, VOID, INTEGER
    }

    private String title;
    private String summary;
    private String[] options;
    private Object value;
    private Type type;

    public GenericPreference(Object value, Type type) {
        this(null, null, null, value, type);
    }

    public GenericPreference(String title, String summary, String[] options, Object value, Type type) {
        this.title = title;
        this.summary = summary;
        this.options = options;
        this.value = value;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String[] getOptions() {
        return options;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }
}
