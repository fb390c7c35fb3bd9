/*
 * Turns a Command into a short list of editable rows and back again. setCommand builds a phrase
 * row and an effect row, plus a delay row only when the effect is snooze. getView draws boolean
 * rows with a checked layout and every other row as a two-line title and summary. getCommand
 * copies each row's current value back onto the held Command, so edits made through the rows reach
 * the Command only when it is called. The Context must be set before setCommand, because that
 * method reads strings and the effects array through it.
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
import com.zalvavo.ringstop.database.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommandPreferenceListAdapter extends BaseAdapter implements Serializable {
	private Context context;
	private List<CommandPreference> preferences = new ArrayList<CommandPreference>();

	/**
	 * Shared by every instance and replaced on each setCommand call. It is indexed by the effect's
	 * toInt() value, so the effects_list array needs an entry for each effect value or building
	 * the effect row throws.
	 */
	private static String[] effectsList;

	private Command command;

	public CommandPreferenceListAdapter(Context context, Command command) {
		super();

		// The context is set first because setCommand reads resources through it; in the reverse
		// order setCommand would dereference a null context.
		setContext(context);
        setCommand(command);
	}

	@Override
	public int getCount() {
		return preferences.size();
	}

	@Override
	public Object getItem(int position) {
		return preferences.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, and rows are rebuilt on each setCommand, so an id
		// names a slot rather than a fixed preference.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommandPreference commandPreference = (CommandPreference)getItem(position);
		final LayoutInflater layoutInflater = LayoutInflater.from(getContext());

		switch (commandPreference.getType()) {
		case BOOLEAN:
			if (convertView == null || convertView.getId() != android.R.layout.simple_list_item_checked)
				convertView = layoutInflater.inflate(android.R.layout.simple_list_item_checked, null);

			CheckedTextView checkedTextView = (CheckedTextView)convertView.findViewById(android.R.id.text1);
			checkedTextView.setText(commandPreference.getTitle());
			// Boolean rows must hold a Boolean value; the cast fails on any other type.
			checkedTextView.setChecked((Boolean)commandPreference.getValue());

			break;
		default:
			if (convertView == null || convertView.getId() != android.R.layout.simple_list_item_2)
				convertView = layoutInflater.inflate(android.R.layout.simple_list_item_2, null);

			TextView title = (TextView)convertView.findViewById(android.R.id.text1);
			title.setTextSize(18);
			title.setText(commandPreference.getTitle());
			TextView summary = (TextView)convertView.findViewById(android.R.id.text2);
			summary.setText(commandPreference.getSummary());

			break;
		}

		return convertView;
	}

	public Command getCommand() {
        // Each row writes back by its key. The delay row exists only for snooze, so for other
        // effects the Command's delay is left as it was.
        for (CommandPreference preference : preferences) {
        	switch (preference.getKey()) {
			case COMMAND_PHRASE:
				command.setPhrase((String)preference.getValue());
				break;
			case COMMAND_EFFECT:
				command.setEffect((Command.Effect)preference.getValue());
				break;
			case COMMAND_DELAY:
				command.setDelay((Integer)preference.getValue());
			default:
				break;
			}
        }

		return command;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public static String[] getEffectsList() {
		return effectsList;
	}

	public void setCommand(Command command) {
		this.command = command;

		// Refreshed before the effect row is built, since that row's summary and options both come
		// from this array.
		effectsList = this.context.getResources().getStringArray(R.array.effects_list);

        // Clearing first makes each call a full rebuild: switching the effect away from snooze
        // drops the delay row, and switching to it adds one.
        preferences.clear();
        preferences.add(new CommandPreference(CommandPreference.Key.COMMAND_PHRASE, this.context.getString(R.string.command), command.getPhrase(), null, command.getPhrase(), GenericPreference.Type.STRING));
        preferences.add(new CommandPreference(CommandPreference.Key.COMMAND_EFFECT, this.context.getString(R.string.effect), effectsList[command.getEffect().toInt()], effectsList, command.getEffect(), GenericPreference.Type.LIST));

        if (command.getEffect() == Command.Effect.SNOOZE) { // Add extra preference for snooze
        	preferences.add(new CommandPreference(CommandPreference.Key.COMMAND_DELAY, this.context.getString(R.string.snooze_delay), this.context.getString(R.string.snooze_alarm, command.getDelay()), null, command.getDelay(), GenericPreference.Type.INTEGER));
        }
	}
}
