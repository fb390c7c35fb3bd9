/*
 * Holds one alarm setting row: the title, summary, options, value and type kept by
 * GenericPreference, plus a Key that tells which Alarm field the row edits.
 */
package com.zalvavo.ringstop.preferences;

public class AlarmPreference extends GenericPreference {

	public enum Key {
		ALARM_ACTIVE, ALARM_TIME, ALARM_REPEAT, ALARM_TONE, ALARM_ADVANCED, ALARM_NAME, ALARM_VIBRATE, ALARM_WIFI, ALARM_FADEIN
	};

	private Key key;

	public AlarmPreference(Key key, Object value, Type type) {
		super(value, type);
		this.setKey(key);
	}

	public AlarmPreference(Key key, String title, String summary, String[] options, Object value, Type type) {
		super(title, summary, options, value, type);
		this.setKey(key);
	}

	public Key getKey () {
		return key;
	}

	public void setKey (Key key) {
		this.key = key;
	}
}
