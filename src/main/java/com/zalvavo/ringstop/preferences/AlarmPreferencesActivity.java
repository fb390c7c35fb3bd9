package com.zalvavo.ringstop.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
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
import android.widget.TimePicker;
import android.widget.Toast;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.BannerView;
import com.zalvavo.ringstop.BaseActivity;
import com.zalvavo.ringstop.R;
import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.database.Database;

import java.util.Calendar;
import java.util.Locale;

/**
 * Screen for creating or editing one alarm. Edits go straight into alarm, and oneChange records
 * that something changed so that back asks about saving.
 */
public class AlarmPreferencesActivity extends BaseActivity {

	private Alarm alarm;
	private ListView listView;
	private AlarmPreferenceListAdapter listAdapter;
	/**
	 * showToast is turned off when the screen is opened with the "permission" extra.
	 */
	private boolean oneChange, showToast = true;
	/**
	 * Request code for the ringtone picker, matched in onActivityResult.
	 */
	private final int PICK_RINGTONE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_preferences);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		//Se c'è un allarme di cui visualizzare le impostazioni lo deserializzo
		Bundle bundle = getIntent().getExtras();

		//Non mostra il messaggio sul tempo mancante
		if (bundle != null && bundle.getBoolean("permission")) {

			showToast = false;
		}

		if (bundle != null && bundle.containsKey("alarm")) {

			this.setMathAlarm((Alarm) bundle.getSerializable("alarm"));
			actionBar.setTitle(R.string.edit_alarm);

		} else {

			//Creo comunque un nuovo oggetto di impostazioni
			this.setMathAlarm(new Alarm(this));

			// An id below 1 means the alarm has never been stored. A new alarm starts from the
			// tone, vibrate, Wi-Fi and fade-in values last saved by saveAlarm, under the same
			// keys.
			if (alarm.getId() < 1) {

				//Riprende le ultime impostazioni salvate per il nuovo allarme
				SharedPreferences sharedPref = getSaves(this);
				// This is null until something has been saved, and then the alarm's own default
				// tone is kept.
				String lastAlarm = sharedPref.getString("alarm.path", null);
				if (lastAlarm != null)
					alarm.setAlarmTonePath(lastAlarm);

				alarm.setVibrate(sharedPref.getBoolean("alarm.vibrate", alarm.getVibrate()));
				alarm.setAlarmWifi(sharedPref.getBoolean("alarm.wifi", alarm.getAlarmWifi()));
				alarm.setAlarmFadeIn(sharedPref.getBoolean("alarm.fadein", alarm.getAlarmFadeIn()));
			}

			actionBar.setTitle(R.string.add_alarm);
		}

		// A screen recreated after a rotation takes back the alarm being edited and its change flag.
		if (savedInstanceState != null) {

			this.setMathAlarm((Alarm) savedInstanceState.getSerializable("alarm"));
			oneChange = savedInstanceState.getBoolean("oneChange");
		}

		// The adapter copies the alarm's values into rows, so alarm must already be set here.
		if (bundle != null && bundle.containsKey("adapter")) {

			this.setListAdapter((AlarmPreferenceListAdapter) bundle.getSerializable("adapter"));

		} else {

			this.setListAdapter(new AlarmPreferenceListAdapter(this, alarm));
		}

		//Funzionalità delle varie voci
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				final AlarmPreferenceListAdapter alarmPreferenceListAdapter = (AlarmPreferenceListAdapter) getListAdapter();
				final AlarmPreference alarmPreference = (AlarmPreference) alarmPreferenceListAdapter.getItem(position);

				//Dà un feedback all'utente sul fatto di aver toccato quello specifico elemento
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				switch (alarmPreference.getType()) {

					case BOOLEAN:

						//Inverte il valore della preferenza
						CheckedTextView checkedTextView;

						// A single-line BOOLEAN row is the CheckedTextView itself. A two-line row
						// holds it in text3.
						if (v instanceof CheckedTextView)
							checkedTextView = (CheckedTextView) v;
						else
							checkedTextView = (CheckedTextView) v.findViewById(R.id.text3);

						// The new value comes from the visible checkbox, so the view and the
						// stored value must agree. setValue below keeps them in step.
						boolean newValue = !checkedTextView.isChecked();
						checkedTextView.setChecked(newValue);

						switch (alarmPreference.getKey()) {

							case ALARM_ACTIVE:

								alarm.setAlarmActive(newValue);
								break;

							case ALARM_VIBRATE:

								alarm.setVibrate(newValue);

								if (newValue) {

									//Vibra durante la conferma di attivazione
									Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									// Pattern: wait 0 ms, vibrate 200, pause 200, vibrate 200. The
									// -1 plays it once without repeating.
									vibrator.vibrate(new long[]{0, 200, 200, 200}, -1);
								}

								break;

							case ALARM_WIFI:

								alarm.setAlarmWifi(newValue);
								break;

							case ALARM_FADEIN:

								alarm.setAlarmFadeIn(newValue);
								break;

							default:

								break;
						}

						alarmPreference.setValue(newValue);
						oneChange = true;
						break;

					case STRING:

						final AlertDialog.Builder alert = new AlertDialog.Builder(AlarmPreferencesActivity.this);

						alert.setTitle(alarmPreference.getTitle());

						//Inserisci del testo
						final EditText input = new EditText(AlarmPreferencesActivity.this);
						input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
						// A STRING row's value must be non-null, or toString throws.
						input.setText(alarmPreference.getValue().toString());
						input.selectAll();

						alert.setView(input);

						alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

								alarmPreference.setValue(input.getText().toString());

								//Aggiorna questa preferenza e l'allarme
								if (alarmPreference.getKey() == AlarmPreference.Key.ALARM_NAME)
									alarm.setAlarmName(alarmPreference.getValue().toString());

								// Rebuild the rows so the summary shows the new name.
								alarmPreferenceListAdapter.setMathAlarm(alarm);
								alarmPreferenceListAdapter.notifyDataSetChanged();
								oneChange = true;
							}
						});

						final Dialog dialog = setButtonsColor(alert);

						//Appena entra nel controllo di testo fa comparire la tastiera
						input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							public void onFocusChange(View v, boolean hasFocus) {

								if (hasFocus) {

									try {
										// If the dialog has no window, the exception is ignored
										// and the keyboard is just not forced open.
										dialog.getWindow().setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
									} catch (NullPointerException ignored) {

									}
								}
							}
						});

						break;

					case LIST:

						//Lancia un activity per la selezione degli allarmi
						Intent pickIntent = new Intent(Intent.ACTION_VIEW);
						pickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						pickIntent.setClass(AlarmPreferencesActivity.this, AlarmSelectorActivity.class);
						// The current path goes to the selector. Its answer comes back in
						// onActivityResult under PICK_RINGTONE.
						pickIntent.putExtra("path", alarm.getAlarmTonePath());

						startActivityForResult(pickIntent, PICK_RINGTONE);
						break;

					case MULTIPLE_LIST:

						AlertDialog.Builder builderM = new AlertDialog.Builder(AlarmPreferencesActivity.this);

						builderM.setTitle(alarmPreference.getTitle());

						//Prepara la lista una voce per i bottoni
						CharSequence[] daysOfWeek = new CharSequence[alarmPreference.getOptions().length];

						//Mette in ordine i giorni della settimana in base alle preferenze di sistema
						final String[] days = alarmPreference.getOptions();
						// Calendar days are 1-based, so subtracting 1 gives a 0-based offset. With
						// Monday first, this is 2 - 1 = 1: row 0 shows days[1] and row 6 shows
						// days[0]. The options must be ordered like Alarm.Day.
						final int firstDayOFWeek = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek() - 1;

						//Assegna i giorni dopo averli messi nell'ordine giusto
						for (int i = 0; i < daysOfWeek.length; i++) {

							daysOfWeek[i] = days[(i + firstDayOFWeek) % days.length];
						}

						//Crea una mappa di booleani per controllare quali sono attivi
						final boolean[] checkedDaysOfWeek = new boolean[daysOfWeek.length];

						for (Alarm.Day day : alarm.getDays())
							checkedDaysOfWeek[(day.ordinal() + days.length - firstDayOFWeek) % days.length] = true;

						//Inserisce la lista di controlli
						builderM.setMultiChoiceItems(daysOfWeek, checkedDaysOfWeek, new DialogInterface.OnMultiChoiceClickListener() {

							public void onClick(DialogInterface dialog, int which, boolean isChecked) {

								//Aggiunge o rimuove un giorno in base al click. Which conterrà un numero in base alla posizione della lista
								Alarm.Day thisDay = Alarm.Day.values()[(firstDayOFWeek + which) % days.length];

								if (isChecked) {

									alarm.addDay(thisDay);

								} else {

									//Non può rimuovere l'ultimo giorno rimasto
									if (alarm.getDays().length > 1)

										alarm.removeDay(thisDay);

									else

										//Rimette la casella checkata
										((AlertDialog) dialog).getListView().setItemChecked(which, true);
								}

								oneChange = true;
							}
						});

						// Each click already updates alarm. The rows are only refreshed when the
						// dialog is cancelled, since it has no buttons.
						builderM.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								alarmPreferenceListAdapter.setMathAlarm(alarm);
								alarmPreferenceListAdapter.notifyDataSetChanged();
							}
						});

						setButtonsColor(builderM);
						break;

					case TIME:

						// The picker opens at the alarm's current hour and minute in 24-hour mode.
						TimePickerDialog timePicker = new TimePickerDialog(AlarmPreferencesActivity.this, new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

								// Keeps today's date, takes only hour and minute from the picker,
								// and zeroes the seconds.
								Calendar newAlarmTime = Calendar.getInstance();

								newAlarmTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
								newAlarmTime.set(Calendar.MINUTE, minute);
								newAlarmTime.set(Calendar.SECOND, 0);

								//Modifica l'allarme
								alarm.setAlarmTime(newAlarmTime);

								alarmPreferenceListAdapter.setMathAlarm(alarm);
								alarmPreferenceListAdapter.notifyDataSetChanged();
								oneChange = true;
							}


						}, alarm.getImmediateAlarmTime().get(Calendar.HOUR_OF_DAY), alarm.getImmediateAlarmTime().get(Calendar.MINUTE), true);

						timePicker.setTitle(alarmPreference.getTitle());
						setButtonsColor(timePicker);
						break;

					case VOID:

						//Richiede una modifica dei contenuti della lista per mettere le opzioni avanzate
						alarmPreferenceListAdapter.toggleAdvancedOptions();
						// Toggling changes getCount, so the list must be told to redraw.
						alarmPreferenceListAdapter.notifyDataSetChanged();

						break;

					default:

						break;
				}
			}
		});

		BannerView banner = (BannerView)findViewById(R.id.bannerView);
		AdinCube.Banner.load(banner);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		//Click sui bottoni
		switch (item.getItemId()) {

			case R.id.menu_item_save:

				saveAlarm();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Database.init has to run before the create or update call. Only hour and minute are kept,
	 * with seconds and milliseconds zeroed, before nextAlarmTime is called.
	 */
	private void saveAlarm() {

		//Non considera i secondi
		Database.init(getApplicationContext());
		Calendar nTime = alarm.getImmediateAlarmTime();
		Calendar newAlarmTime = Calendar.getInstance();

		newAlarmTime.set(Calendar.HOUR_OF_DAY, nTime.get(Calendar.HOUR_OF_DAY));
		newAlarmTime.set(Calendar.MINUTE, nTime.get(Calendar.MINUTE));
		newAlarmTime.set(Calendar.SECOND, 0);
		newAlarmTime.set(Calendar.MILLISECOND, 0);

		alarm.setAlarmTime(newAlarmTime);
		alarm.nextAlarmTime();

		// An id below 1 means a new row is inserted. Otherwise the stored alarm is updated by its
		// id.
		if (alarm.getId() < 1) {

			//Aggiunge al database
			Database.createAlarm(alarm);

		} else {

			//Modifica al database, grazie all'id
			Database.updateAlarm(alarm);
		}

		//Deve ricaricare il servizio
		recallAlarmService(this);

		SharedPreferences sharedPref = getSaves(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		// These are read back in onCreate as defaults for the next new alarm.
		editor.putString("alarm.path", alarm.getAlarmTonePath());
		editor.putBoolean("alarm.vibrate", alarm.getVibrate());
		editor.putBoolean("alarm.wifi", alarm.getAlarmWifi());
		editor.putBoolean("alarm.fadein", alarm.getAlarmFadeIn());
		editor.apply();

		//Un segnale di conferma
		if (alarm.getAlarmActive() && showToast)

			Toast.makeText(getApplicationContext(), alarm.getTimeUntilNextAlarmMessage(this), Toast.LENGTH_LONG).show();

		// Saving always closes the screen, whether it came from the menu or the back prompt.
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		//Conserva l'allarme
		outState.putSerializable("alarm", alarm);
		outState.putBoolean("oneChange", oneChange);
	}

	public void setMathAlarm(Alarm alarm) {

		this.alarm = alarm;
	}

	public ListAdapter getListAdapter() {

		return listAdapter;
	}

	public void setListAdapter(AlarmPreferenceListAdapter listAdapter) {

		this.listAdapter = listAdapter;

		//Mi aggrappo alla lista interna al listView per usarla
		getListView().setAdapter(listAdapter);
	}

	/**
	 * The lookup is lazy, so it only works after setContentView. setListAdapter depends on it too.
	 */
	public ListView getListView() {

		//Uso un metodo così evito il dover caricare subito il listView mentre il contenuto
		//è già predisposto
		if (listView == null) {

			listView = (ListView) findViewById(android.R.id.list);
		}

		return listView;
	}

	public void setListView(ListView listView) {

		this.listView = listView;
	}

	@Override
	public void onBackPressed() {

		// With unsaved changes, Yes saves and closes, No discards and closes, and Cancel stays on
		// the screen.
		if (oneChange) {

			//Chiede se salvare le modifiche prima di uscire
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setTitle(R.string.back);
			dialog.setMessage(R.string.save_changes);
			dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					saveAlarm();
				}
			});

			dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					finish();
				}
			});

			dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

				}
			});

			setButtonsColor(dialog);

		} else {

			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		//Solo se la selezione non è stata annullata
		if (resultCode != RESULT_CANCELED) {

			// data must carry a "ringtone" string. A null intent or a null path would throw below.
			switch (requestCode) {

				case PICK_RINGTONE:

					//Aggiornare la listView delle preferenze
					Bundle extras = data.getExtras();

					//Per un nuovo allarme la vibrazione si attiva solo se la suoneria è vuota
					String path = extras.getString("ringtone");

					// For a new alarm, vibration follows silence. The old path is checked before
					// it is overwritten: leaving silent turns vibration off, and picking an empty
					// path turns it back on.
					if (alarm.getId() < 1 && alarm.getAlarmTonePath().isEmpty())
						alarm.setVibrate(false);

					alarm.setAlarmTonePath(path);

					if (alarm.getId() < 1 && path.isEmpty()) {

						alarm.setVibrate(true);
					}

					AlarmPreferenceListAdapter alarmPreferenceListAdapter = (AlarmPreferenceListAdapter) getListAdapter();
					alarmPreferenceListAdapter.setMathAlarm(alarm);
					alarmPreferenceListAdapter.notifyDataSetChanged();

					break;

				default:

					break;
			}

			// This is set for any result that was not cancelled, whatever the request code.
			oneChange = true;
		}
	}

	//Aggiunge le componenti comuni delle varie activity
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean result = super.onCreateOptionsMenu(menu);

		//Non serve condividere gli allarmi
		menu.findItem(R.id.menu_item_share).setVisible(false);

		return result;
	}
}
