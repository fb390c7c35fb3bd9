package com.zalvavo.ringstop.preferences;

/**
 * A GenericPreference tagged with a Key that names which command setting (phrase, effect or delay)
 * it holds.
 */
public class CommandPreference extends GenericPreference {

    public enum Key {
        COMMAND_PHRASE, COMMAND_EFFECT, COMMAND_DELAY
    }

    private Key key;

    public CommandPreference(Key key, Object defaultVal, Type type) {
        super(defaultVal, type);
        setKey(key);
    }

    public CommandPreference(Key key, String title, String summary,
                             String[] options, Object defaultVal,
                             Type type) {
        super(title, summary, options, defaultVal, type);

        setKey(key);
    }

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }
}
