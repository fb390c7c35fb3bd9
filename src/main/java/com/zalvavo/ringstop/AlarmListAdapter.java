package com.zalvavo.ringstop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvavo.ringstop.database.Alarm;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists alarms and snoozed alarms. A snoozed row shows only its time and a delete button.
 */
public class AlarmListAdapter extends BaseAdapter {


    private List<Alarm> alarms = new ArrayList<>();
    private AlarmActivity.AlarmsManagerFragment alarmsFragment;
    public interface OnUpdateListener {
        void onUpdate(Alarm alarm);
    }

    public AlarmListAdapter(AlarmActivity.AlarmsManagerFragment alarmsFragment) {
        this.alarmsFragment = alarmsFragment;
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    public Object getItem(int position) {
        return alarms.get(position);
    }

    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Alarm alarm = (Alarm) getItem(position);
        // A new view is inflated for every row and the recycled view is ignored. Two layouts share
        // one view type, so a reused view could come from the other layout.
        if(alarm.isSnoozed())
            view = LayoutInflater.from(alarmsFragment.getActivity()).inflate(R.layout.alarm_snooze_element,null);
        else
            view = LayoutInflater.from(alarmsFragment.getActivity()).inflate(R.layout.alarm_list_element,null);

        if(!alarm.isSnoozed()) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_alarm_active);
            checkBox.setChecked(alarm.getAlarmActive());
            // Each row's position is stored as the tag that the fragment's onClick reads back.
            checkBox.setTag(position);
            checkBox.setOnClickListener(alarmsFragment);
        }

        TextView alarmTimeView = (TextView) view.findViewById(R.id.textView_alarm_time);
        alarmTimeView.setText(alarm.getAlarmTimeString());

        if(!alarm.isSnoozed()) {
            TextView alarmDaysView = (TextView) view.findViewById(R.id.textView_alarm_days);
            alarmDaysView.setText(alarm.getRepeatDaysString(alarmsFragment.getContext()));

            ImageButton testAlarm = (ImageButton) view.findViewById(R.id.test_alarm);
            testAlarm.setTag(position);
            testAlarm.setOnClickListener(alarmsFragment);
            testAlarm.setOnLongClickListener(alarmsFragment);

            ImageButton editAlarm = (ImageButton) view.findViewById(R.id.edit_alarm);
            editAlarm.setTag(position);
            editAlarm.setOnClickListener(alarmsFragment);
            editAlarm.setOnLongClickListener(alarmsFragment);
        }

        ImageButton delAlarm = (ImageButton) view.findViewById(R.id.del_alarm);
        delAlarm.setTag(position);
        delAlarm.setOnClickListener(alarmsFragment);
        delAlarm.setOnLongClickListener(alarmsFragment);

        return view;
    }

    public List<Alarm> getMathAlarms() {
        return alarms;
    }

    /**
     * Keeps the given list as is. The caller must call notifyDataSetChanged on the UI thread.
     */
    public void setMathAlarms(List<Alarm> alarms) {
        this.alarms = alarms;
    }

}
