/*
 * Turns an Alarm into an ordered list of AlarmPreference rows and feeds them to a ListView.
 * setMathAlarm rebuilds the rows from the alarm. getView draws each row with a layout chosen by
 * its type and by whether it has a summary. getMathAlarm copies the row values back into the
 * alarm. Rows after the ALARM_ADVANCED row stay hidden until toggleAdvancedOptions flips the flag
 * that getCount reads, and the context must be set before setMathAlarm, which reads string
 * resources through it.
 */
package com.zalvavo.ringstop.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.zalvavo.ringstop.R;
import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.service.PlaylistService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlarmPreferenceListAdapter extends BaseAdapter implements Serializable {
    private List<AlarmPreference> preferences = new ArrayList<>();
    private Alarm alarm;
    private Context context;
    /**
     * Cached index of the ALARM_ADVANCED row; -1 means it has not been found yet.
     */
    private int advancedPosition = -1;
    /**
     * When false, the list ends at the ALARM_ADVANCED row.
     */
    private boolean showAdvancedOptions = false;

    public AlarmPreferenceListAdapter (Context context, Alarm alarm) {

        // The context is set first because setMathAlarm reads resources through it.
        setContext(context);
        setMathAlarm(alarm);
    }

    /**
     * Scans the rows for ALARM_ADVANCED and keeps the index found. If no row has that key, the
     * value stays -1, the scan repeats on each call and getCount returns 0. setMathAlarm does not
     * clear the cache, and it always puts that row at index 3.
     */
    private int getAdvancedPosition() {

        //Mi serve la posizione delle opzioni avanzate per disegnare solo quelle se necessario
        if (advancedPosition == -1) {

            for (int i = 0; i < preferences.size(); i++) {

                AlarmPreference preference = preferences.get(i);

                if (preference.getKey() == AlarmPreference.Key.ALARM_ADVANCED) {

                    advancedPosition = i;
                    break;
                }
            }
        }

        return advancedPosition;
    }

    /**
     * Only flips the flag, so callers must call notifyDataSetChanged for the list to redraw with
     * the new count and arrow.
     */
    public void toggleAdvancedOptions() {

        showAdvancedOptions = !showAdvancedOptions;
    }

    @Override
    public int getCount() {

        // With the rows built by setMathAlarm, hidden options give 3 + 1 = 4 rows (time, repeat,
        // tone, advanced), and shown options give all 8.
        return showAdvancedOptions ? preferences.size() : getAdvancedPosition() + 1;
    }

    @Override
    public Object getItem(int position) {

        return preferences.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The row index doubles as its id, so ids follow the build order set in setMathAlarm.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getItem is a plain list lookup, so position must be below preferences.size().
        AlarmPreference alarmPreference = (AlarmPreference) getItem(position);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        //Sceglie il layout adatto al tipo di elemento
        switch (alarmPreference.getType()) {

            case BOOLEAN:

                //Con testo descrittivo, sottotitolo e checkbox o solo titolo
                int booleanLayoutId = alarmPreference.getSummary() == null ? android.R.layout.simple_list_item_checked : R.layout.simple_list_item_checked_2;

                // A recycled view is kept only when its id equals the chosen layout id. Otherwise
                // a new one is inflated without a parent.
                if (convertView == null || convertView.getId() != booleanLayoutId) {

                    convertView = layoutInflater.inflate(booleanLayoutId, null);
                }

                if (alarmPreference.getSummary() != null) {

                    TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                    text1.setText(alarmPreference.getTitle());

                    TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
                    text2.setText(alarmPreference.getSummary());

                    CheckedTextView text3 = (CheckedTextView) convertView.findViewById(R.id.text3);
                    // The value must be a Boolean, and unboxing a null value here would throw.
                    text3.setChecked((Boolean) alarmPreference.getValue());

                } else {

                    CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                    text.setText(alarmPreference.getTitle());
                    text.setChecked((Boolean) alarmPreference.getValue());
                }
                break;

            default:

                //Se c'è il testo descrittivo, il layout mostra anche il sottotitolo
                int listLayoutId = alarmPreference.getSummary() != null ? android.R.layout.simple_list_item_2 : android.R.layout.simple_list_item_1;

                if (convertView == null || convertView.getId() != listLayoutId) {

                    convertView = layoutInflater.inflate(listLayoutId, null);
                }

                TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                // Every title that is not a boolean row is drawn at text size 18.
                text1.setTextSize(18);

                String itemTitle = alarmPreference.getTitle();

                //Uso due simboli diversi in base al fatto che le opzioni avanzate siano visibili o meno
				if (alarmPreference.getKey() == AlarmPreference.Key.ALARM_ADVANCED)
					itemTitle = (showAdvancedOptions ? "▼" : "▶") + " " + itemTitle;

                text1.setText(itemTitle);

                if (alarmPreference.getSummary() != null) {

                    TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
                    text2.setText(alarmPreference.getSummary());
                }

                break;
        }

        return convertView;
    }

    /**
     * Walks every row and pushes its value into the matching Alarm setter, then returns the same
     * alarm object the adapter holds. Rows whose key has no case below, such as ALARM_ADVANCED,
     * are skipped.
     */
    public Alarm getMathAlarm() {

        //Aggiorna i dati dell'allarme generati dalle preferenze
        for (AlarmPreference preference : preferences) {

            switch (preference.getKey()) {

                case ALARM_ACTIVE:

                    alarm.setAlarmActive((Boolean) preference.getValue());
                    break;

                case ALARM_TIME:

                    alarm.setAlarmTime((String) preference.getValue());
                    break;

                case ALARM_NAME:

                    alarm.setAlarmName((String) preference.getValue());
                    break;

                case ALARM_TONE:

                    alarm.setAlarmTonePath((String) preference.getValue());
                    break;

                case ALARM_VIBRATE:

                    alarm.setVibrate((Boolean) preference.getValue());
                    break;

                case ALARM_REPEAT:

                    alarm.setDays((Alarm.Day[]) preference.getValue());
                    break;

                case ALARM_WIFI:

                    alarm.setAlarmWifi((Boolean) preference.getValue());
                    break;

                case ALARM_FADEIN:

                    alarm.setAlarmFadeIn((Boolean) preference.getValue());
                    break;
            }
        }

        return alarm;
    }

    /**
     * Replaces the held alarm and rebuilds all rows from it in a fixed order: time, repeat, tone,
     * advanced, name, Wi-Fi, fade-in, vibrate. Callers re-run it after changing the alarm so the
     * summaries match, then call notifyDataSetChanged.
     */
    public void setMathAlarm(Alarm alarm) {

        this.alarm = alarm;

        //Recupero la lista dei giorni della settimana per modificare le proprietà di ripetizione
		String[] repeatDays = context.getResources().getStringArray(R.array.week_days);

        //Aggiungo tutti gli elementi dell'allarme come vere e proprie preferenze

        preferences.clear();

        //Server l'orario dell'allarme, per questo si usano entrambe le rappresentazioni
        preferences.add(new AlarmPreference(AlarmPreference.Key.ALARM_TIME, context.getString(R.string.set_time), alarm.getAlarmTimeString(), null, alarm.getImmediateAlarmTime(), GenericPreference.Type.TIME));

        //Uso repeatDays per mettere le preferenze dei giorni in ordine, ma prende solo i giorni scelti
        preferences.add(new AlarmPreference(AlarmPreference.Key.ALARM_REPEAT, context.getString(R.string.repeat), alarm.getRepeatDaysString(context), repeatDays, alarm.getDays(), GenericPreference.Type.MULTIPLE_LIST));

        String soundName;

        // An empty tone path is shown with the silent label instead of a playlist name.
        if (alarm.getAlarmTonePath().isEmpty())
            soundName = getContext().getString(R.string.silent);
        else
            soundName = PlaylistService.getPlaylistName(this.getContext(), alarm.getAlarmTonePath());

        // The summary holds the display name, while the value keeps the raw path.
        preferences.add(new AlarmPreference(AlarmPreference.Key.ALARM_TONE, context.getString(R.string.ringtone), soundName, null, alarm.getAlarmTonePath(), GenericPreference.Type.LIST));

        //Si tratta solo di un bottone virtuale che visualizza o nasconde le opzioni avanzate
        preferences.add(new AlarmPreference(AlarmPreference.Key.ALARM_ADVANCED, context.getString(R.string.advanced_options), null, null, null, GenericPreference.Type.VOID));

        // The name serves as both summary and value, so an edited name appears once the rows are
        // rebuilt.
        preferences.add(new AlarmPreference(AlarmPreference.Key.ALARM_NAME, context.getString(R.string.label), alarm.getAlarmName(), null, alarm.getAlarmName(), GenericPreference.Type.STRING));
        // Only the Wi-Fi toggle has a summary, so it uses the two-line checked layout. Fade-in and
        // vibrate have none and use the one-line layout.
        preferences.add(new AlarmPreference(AlarmPreference.Key.ALARM_WIFI, context.getString(R.string.enablewifibefore), context.getString(R.string.improve_recognition), null, alarm.getAlarmWifi(), GenericPreference.Type.BOOLEAN));

        preferences.add(new AlarmPreference(AlarmPreference.Key.ALARM_FADEIN, context.getString(R.string.volproginc), null, null, alarm.getAlarmFadeIn(), GenericPreference.Type.BOOLEAN));
        preferences.add(new AlarmPreference(AlarmPreference.Key.ALARM_VIBRATE, context.getString(R.string.vibrate), null, null, alarm.getVibrate(), GenericPreference.Type.BOOLEAN));
    }

    public Context getContext() {

        return context;
    }

    public void setContext(Context context) {

        this.context = context;
    }
}
