/*
 * Lets the user edit a Command through a list of rows and then store it in the Database. onCreate
 * picks the command from the intent, a new one, or the saved state after recreation. It then
 * attaches a CommandPreferenceListAdapter to the list and installs a click handler that opens a
 * picker, a text dialog or a toggle, depending on the row type. Each dialog writes its choice onto
 * the activity's Command and asks the adapter to rebuild its rows from it and redraw. oneChange
 * records that something was edited, so going back asks whether to save, and saveCommand checks
 * the phrase before creating or updating the record.
 */
package com.zalvavo.ringstop.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.BannerView;
import com.zalvavo.ringstop.BaseActivity;
import com.zalvavo.ringstop.R;
import com.zalvavo.ringstop.database.Command;
import com.zalvavo.ringstop.database.Database;

public class CommandPreferencesActivity extends BaseActivity {
	private ListView listView;
	private ListAdapter listAdapter;
    private Command command;

    /**
     * Set by every edit handler and kept across recreation; back only prompts when it is true.
     */
    private boolean oneChange = false;
    /**
     * True once the command already has a delay to keep, either because it was snooze on entry or
     * because the saved default has been loaded. After that, later switches to snooze keep the
     * current delay.
     */
    private boolean hasSetSnooze = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.command_preferences);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("command")) { // Get command from extras
            setCommand((Command)extras.getSerializable("command"));
            actionBar.setTitle(R.string.edit_command);
        } else { // Create new command
            setCommand(new Command());
            actionBar.setTitle(R.string.add_command);
        }
        if (savedInstanceState != null) { // Recreated after a rotation: keep the edits and their flag
            setCommand((Command)savedInstanceState.getSerializable("command"));
            oneChange = savedInstanceState.getBoolean("oneChange");
        }

        // Runs after the command is settled, so a newly built adapter shows the restored edits
        // rather than the intent's originals.
        if (extras != null && extras.containsKey("adapter")) // Get list adapter from extras
        	setListAdapter((CommandPreferenceListAdapter)extras.getSerializable("adapter"));
        else // Create new list adapter
        	setListAdapter(new CommandPreferenceListAdapter(this, getCommand()));

        // Computed from the final command. Editing an existing snooze command with delay 10
        // therefore keeps 10 instead of loading the saved default when Snooze is picked again.
        this.hasSetSnooze = this.command.getEffect() == Command.Effect.SNOOZE;

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				final CommandPreferenceListAdapter adapter = (CommandPreferenceListAdapter)getListAdapter();
				final CommandPreference commandPreference = (CommandPreference)adapter.getItem(position);

				// Provide feedback
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				switch (commandPreference.getType()) {
				case LIST:
					AlertDialog.Builder alert = new AlertDialog.Builder(CommandPreferencesActivity.this);
					alert.setTitle(commandPreference.getTitle());

					// The options are copied into a CharSequence array because setItems takes
					// CharSequence[].
					CharSequence[] items = new CharSequence[commandPreference.getOptions().length];
					for (int i = 0; i < items.length; i++)
						items[i] = commandPreference.getOptions()[i];

					alert.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (commandPreference.getKey() == CommandPreference.Key.COMMAND_EFFECT) {
	                            // The dialog's item index becomes the effect, so the options array
	                            // must list effects in the order fromInt expects.
	                            command.setEffect(Command.Effect.fromInt(which));

	                            if (!hasSetSnooze && command.getEffect() == Command.Effect.SNOOZE) { // Set default value when selecting Snooze
	                            	// Reuses the last delay saved with any command, or 5 when
	                            	// nothing has been saved yet. hasSetSnooze keeps this from
	                            	// overwriting the delay on later selections.
	                            	int delay = getSaves(CommandPreferencesActivity.this).getInt("command.delay", 5);

	                            	command.setDelay(delay);
	                            	hasSetSnooze = true;
	                            }

	                            CommandPreferencesActivity.this.oneChange = true;
	                        }

                            // Rebuilding from the activity's Command adds or removes the delay row
                            // to match the new effect, and the notify redraws the list.
                            adapter.setCommand(getCommand());
                            adapter.notifyDataSetChanged();
						}
					});
					setButtonsColor(alert);

					break;
				case STRING:
					alert = new AlertDialog.Builder(CommandPreferencesActivity.this);
					alert.setTitle(commandPreference.getTitle());

					final EditText input = new EditText(CommandPreferencesActivity.this);
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					// The field starts with the current phrase fully selected, so typing replaces
					// it.
					input.setText(commandPreference.getValue().toString());
					input.selectAll();
				    alert.setView(input);

				    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							commandPreference.setValue(input.getText().toString());

							// Only the phrase row is copied onto the Command here; the rebuild
							// below then reads the phrase back from it.
							if (commandPreference.getKey() == CommandPreference.Key.COMMAND_PHRASE)
                            	command.setPhrase(commandPreference.getValue().toString());

							adapter.setCommand(getCommand());
                            adapter.notifyDataSetChanged();

							CommandPreferencesActivity.this.oneChange = true;
						}
					});

				    // The dialog returned by setButtonsColor is kept so the focus listener below
				    // can reach its window.
				    final Dialog myDialog = setButtonsColor(alert);

					input.setOnFocusChangeListener(new View.OnFocusChangeListener() { // Show keyboard on focus
						public void onFocusChange(View v, boolean hasFocus) {
						   if (hasFocus) {
						      // getWindow can return null; the exception is swallowed so the
						      // dialog still works without the forced keyboard.
						      try{
						         myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						      } catch (NullPointerException ex) {
						      }
						   }
						}
					});

					break;
				case BOOLEAN:
					// The adapter draws boolean rows as checked text views, so the clicked view
					// can be cast and toggled in place without a rebuild. The new value is stored
					// only in the row's preference.
					CheckedTextView checkedTextView = (CheckedTextView)view;
					boolean newSwitchValue = !checkedTextView.isChecked();
	                checkedTextView.setChecked(newSwitchValue);
	                commandPreference.setValue(newSwitchValue);

	                CommandPreferencesActivity.this.oneChange = true;

					break;
				case INTEGER:
					// Fixed delay choices in minutes as strings; the picked string is parsed back
					// to an int, so index 3 gives 10.
					final String[] choices = {"1","2","5","10","15","20","30"};
					alert = new AlertDialog.Builder(CommandPreferencesActivity.this);
				    alert.setTitle(commandPreference.getTitle());
				    alert.setItems(choices, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                        	CommandPreferencesActivity.this.command.setDelay(Integer.valueOf(choices[which]));

							adapter.setCommand(getCommand());
							adapter.notifyDataSetChanged();

							CommandPreferencesActivity.this.oneChange = true;
						}
					});
				    setButtonsColor(alert);

					break;
				default:
					break;
				}
			}
		});

        // Make ad view
        BannerView bannerView = (BannerView)findViewById(R.id.bannerView);
        AdinCube.Banner.load(bannerView);
    }

	public void setCommand(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return this.command;
    }

    public void setListAdapter(CommandPreferenceListAdapter listAdapter) {
		this.listAdapter = listAdapter;
		// Needs the content view set first, since getListView looks the list up in it.
		getListView().setAdapter(this.listAdapter);
	}

	public ListView getListView() {
		// Looked up once and cached; the lookup only finds the list after setContentView.
		if (this.listView == null)
			this.listView = (ListView)findViewById(android.R.id.list);

		return this.listView;
	}

	public ListAdapter getListAdapter() {
		return this.listAdapter;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_item_save:
            saveCommand();
            break;
        default:
            break;
        }

        // The item is still passed on to the base class after saving.
        return super.onOptionsItemSelected(item);
    }

    private void saveCommand() {
    	// Only the phrase is checked, and a phrase of spaces counts as empty.
    	if (getCommand().getPhrase().trim().isEmpty()) { // All fields have to be filled in
    		AlertDialog.Builder dialog = new AlertDialog.Builder(CommandPreferencesActivity.this);
			dialog.setTitle(R.string.invalid_command);
			dialog.setMessage(R.string.please_enter_command);
			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			BaseActivity.setButtonsColor(dialog);
		} else {
	 		// Save command
            Database.init(getApplicationContext());

			// Ids of 0 or less are created as new records, and any positive id updates the stored
			// one.
			if (getCommand().getId() < 1) { // If no id set, it's a new command
				Database.createCommand(getCommand());
            } else {
				Database.updateCommand(getCommand());
            }

			SharedPreferences sharedPref = BaseActivity.getSaves(CommandPreferencesActivity.this);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The delay is stored even for non-snooze commands; it becomes the default loaded the
            // first time Snooze is picked in a later edit.
            editor.putInt("command.delay", this.command.getDelay());
            editor.apply();

            // finish is reached only on a successful save, so a blank phrase leaves the user on
            // this screen.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // hasSetSnooze is not saved, because onCreate recomputes it from the restored command.
        outState.putSerializable("command", getCommand());
        outState.putBoolean("oneChange", oneChange);
    }

    public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

        // Assumes the menu built by the base class contains the share item; findItem would return
        // null otherwise.
        menu.findItem(R.id.menu_item_share).setVisible(false);

        return result;
	}

	/**
	 * If an option has been changed, asks whether to save before going back
	 */
	@Override
    public void onBackPressed() {
		if (this.oneChange) { // An option has been changed
			AlertDialog.Builder dialog = new AlertDialog.Builder(CommandPreferencesActivity.this);
			dialog.setTitle(R.string.back);
			dialog.setMessage(R.string.save_changes);
			// Yes runs saveCommand, which shows the invalid-command dialog instead of finishing
			// when the phrase is blank.
			dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Save preferences
					saveCommand();
				}
			});
			dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// No leaves without writing anything to the Database.
					CommandPreferencesActivity.this.finish();
				}
			});
			// Cancel only dismisses the prompt and stays on this screen.
			dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			BaseActivity.setButtonsColor(dialog);
		} else {
			super.onBackPressed();
		}
    }
}
