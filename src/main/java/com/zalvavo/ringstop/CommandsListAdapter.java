package com.zalvavo.ringstop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvavo.ringstop.database.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists stop commands. Every row uses one layout, so recycled views can be reused.
 */
public class CommandsListAdapter extends BaseAdapter {

    private List<Command> commands = new ArrayList<>();
    private AlarmActivity.StopPhrasesFragment phrasesFragment;

    public CommandsListAdapter(AlarmActivity.StopPhrasesFragment phrasesFragment) {
        this.phrasesFragment = phrasesFragment;
    }

    @Override
    public int getCount() {
        return commands.size();
    }

    public Object getItem(int position) {
        return commands.get(position);
    }

    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Reused views keep their old listeners and tags. Both are rebound below for the current
        // position.
        if(view == null)
            view = LayoutInflater.from(phrasesFragment.getActivity()).inflate(R.layout.command_list_element,null);

        Command command = (Command) getItem(position);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_command_active);
        checkBox.setChecked(command.isActive());
        checkBox.setTag(position);
        checkBox.setOnClickListener(phrasesFragment);

        TextView commandTextView = (TextView) view.findViewById(R.id.textView_phrase);
        commandTextView.setText(command.getPhrase());

        TextView commandEffect = (TextView) view.findViewById(R.id.textView_effect);
        // A snooze row formats the delay into its text, e.g. delay 5 fills snooze_alarm with 5.
        switch(command.getEffect()) {
            case STOP:
                commandEffect.setText(R.string.stop_alarm);
                break;
            case SNOOZE:
                commandEffect.setText(phrasesFragment.getString(R.string.snooze_alarm,command.getDelay()));
                break;
        }

        ImageButton editCommand = (ImageButton) view.findViewById(R.id.edit_command);
        editCommand.setTag(position);
        editCommand.setOnClickListener(phrasesFragment);

        ImageButton delCommand = (ImageButton) view.findViewById(R.id.del_command);
        delCommand.setTag(position);
        delCommand.setOnClickListener(phrasesFragment);

        return view;
    }

    public List<Command> getCommands() {
        return commands;
    }

    /**
     * Stores the given list reference. The fragment notifies the change afterwards.
     */
    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

}
