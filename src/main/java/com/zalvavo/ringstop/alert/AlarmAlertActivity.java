/*
 * Shows the ringing alarm over the lock screen and lets the user stop or snooze it, either by
 * tapping a button or by saying a configured phrase. onCreate drops stale launches, then advances
 * the stored alarm or removes its snooze. It builds one button per effect text from the active
 * commands, and startAlarm then plays looping music with optional vibration, fade-in and a
 * five-minute cutoff. onResume starts speech recognition once microphone permission is held. Each
 * result is normalized and matched against stopCommands; a match silences the alarm at once and
 * runs stopClock or snoozeClock a second later. waitingForCommand and waitingForPermissions tie
 * these callbacks to the lifecycle.
 */
package com.zalvavo.ringstop.alert;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.BannerView;
import com.zalvavo.ringstop.AlarmActivity;
import com.zalvavo.ringstop.BaseActivity;
import com.zalvavo.ringstop.R;
import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.database.Command;
import com.zalvavo.ringstop.database.Database;
import com.zalvavo.ringstop.preferences.AlarmSelectorActivity;
import com.zalvavo.ringstop.service.PermissionHandler;
import com.zalvavo.ringstop.service.PlaylistService;
import com.zalvavo.ringstop.service.SpeechRecognizerManager;
import com.zalvavo.ringstop.service.StaticWakeLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class AlarmAlertActivity extends Activity {
    /**
     * Milliseconds between volume-ramp ticks. It is also the step by which timeSinceAlarm grows,
     * so MAX_DURATION is reached after 15 ticks.
     */
    private static final int INC_VOL_PERIOD = 20000;

    private Alarm alarm;

    private TextView alarmTime;
    private TextView alarmName;

    /**
     * True while sound and vibration are treated as running. stopClock calls interruptClock only
     * when it is set, and onResume sets it again while no command has matched.
     */
    private boolean alarmActive;
    /**
     * Whether fade-in is still raising the alarm stream. It is cleared as soon as the user changes
     * that volume by hand, which also keeps stopClock from restoring initialVolume.
     */
    private boolean keepIncVolume;
    /**
     * Alarm stream volume read when the music starts; stopClock restores it if the ramp changed
     * it.
     */
    private int initialVolume;

    /**
     * Volume the ramp set last. A live stream volume that differs from it reveals a manual change.
     */
    private int lastVolume;
    private MediaPlayer mediaPlayer;
    /**
     * Active commands from the database, and the only ones voice input is matched against.
     * Placeholder commands added in onCreate appear only as buttons.
     */
    private List<Command> stopCommands;
    private LinearLayout commandButtons;
    private TextView commandInstructions;
    private TextView commandLog;
    private LinearLayout commandLogContainer;
    private TextView invalidCommand;
    private LinearLayout warningContainer;
    private TextView warningText;
    private LinearLayout commandResult;

    private SpeechRecognizerManager mSpeechManager;
    private Vibrator vibrator;

    private Handler volIncHandler;
    /**
     * Milliseconds since the music started, counted in INC_VOL_PERIOD steps by the ramp runnable.
     */
    private int timeSinceAlarm;
    private Handler fadeInHandler;

    /**
     * Stays true until a spoken command matches. Once it is false, the buttons, the back key and
     * the onPause cleanup are disabled, so the delayed launch is the only exit.
     */
    private boolean waitingForCommand = true;
    /**
     * Set when a permission dialog is shown. The onResume that follows the dialog is then skipped,
     * and onRequestPermissionsResult decides what to do.
     */
    private boolean waitingForPermissions = false;

    // Id of the last alarm this activity was opened for
    private static int lastAlarmId;
    /**
     * Compared with timeSinceAlarm. It applies only when music plays, because the ramp runnable is
     * posted only then.
     */
    private static final int MAX_DURATION = 5 * 60 * 1000; // 5 minutes

    /**
     * Both handlers are created on the thread that constructs the activity, which is the main
     * thread, so their runnables touch views and the player on the UI thread.
     */
    public AlarmAlertActivity() {
        this.volIncHandler = new Handler();
        this.fadeInHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // These flags let the alert appear over the lock screen, wake the display and keep it on
        // while it rings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.alarm_alert);
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        commandLogContainer = (LinearLayout) findViewById(R.id.command_log_container);
        commandLog = (TextView) findViewById(R.id.command_log);
        invalidCommand = (TextView) findViewById(R.id.invalid_command);
        commandInstructions = (TextView) findViewById(R.id.command_instructions);
        commandResult = (LinearLayout) findViewById(R.id.command_result);
        warningContainer = (LinearLayout) findViewById(R.id.warning_container);
        warningText = (TextView) findViewById(R.id.warning_text);

        Bundle extras = getIntent().getExtras();
        // A missing alarm extra falls back to a new Alarm built from the context. The id check
        // below consults the database only for a nonzero id.
        alarm = (Alarm) extras.getSerializable("alarm");

        if (alarm == null) {
            alarm = new Alarm(AlarmAlertActivity.this);
        }

        setTitle(alarm.getAlarmName());
        alarmTime = (TextView) findViewById(R.id.alarm_time);
        alarmTime.setText(alarm.getAlarmTimeString());
        alarmName = (TextView) findViewById(R.id.alarm_name);
        alarmName.setText(alarm.getAlarmName());
        Database.init(this);

        // If this is a normal alarm, make sure it's still needed.
        if (alarm.getId() != 0) {
            Alarm storedAlarm = Database.getAlarmOrSnooze(alarm.getId());
            // The launch is stale when the alarm or snooze is gone, when its immediate time no
            // longer matches the one carried in the intent, or when it was deactivated.
            if (storedAlarm == null || !storedAlarm.getImmediateAlarmTime().equals(alarm.getImmediateAlarmTime())
                    || !storedAlarm.getAlarmActive()) {
                // A second stale launch in a row for the same id brings the main screen to the
                // front instead of just closing. The first one only records the id.
                if (lastAlarmId == alarm.getId()) {
                    // Tried to open the alarm while it wasn't launching
                    Intent mainMenuIntent = new Intent(this, AlarmActivity.class);
                    mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(mainMenuIntent);
                } else {
                    lastAlarmId = alarm.getId();
                }
                finish();
                return;
            }

            // A snooze rings once, so it is deleted. A regular alarm is moved to its next
            // occurrence and saved, and recallAlarmService then reschedules from the updated data.
            if (alarm.isSnoozed()) {
                Database.removeSnooze();
            } else {
                alarm.nextAlarmTime();
                Database.updateAlarmTime(alarm);
            }

            BaseActivity.recallAlarmService(this);
        }
        lastAlarmId = alarm.getId();

        stopCommands = Database.getActiveCommands();
        // Commands are grouped by their displayed effect text. All STOP commands therefore share
        // one button, while SNOOZE commands get one button per delay because the snooze text
        // includes the delay.
        HashMap<String, List<Command>> groupedCommands = new HashMap<>();
        boolean oneStop = false;
        boolean oneSnooze = false;
        for (Command command : stopCommands) {
            addCommand(command, groupedCommands);
            switch (command.getEffect()) {
                case STOP:
                    oneStop = true;
                    break;
                case SNOOZE:
                    oneSnooze = true;
                    break;
            }
        }

        // If no active command stops or snoozes, a Command with only that effect set is added so a
        // button for it still exists. These commands are never put into stopCommands.
        if (!oneStop) {
            Command newCommand = new Command();
            newCommand.setEffect(Command.Effect.STOP);
            addCommand(newCommand, groupedCommands);
        }

        if (!oneSnooze) {
            Command newCommand = new Command();
            newCommand.setEffect(Command.Effect.SNOOZE);
            addCommand(newCommand, groupedCommands);
        }

        ArrayList<String> sortedCommands = new ArrayList<>(groupedCommands.keySet());
        // Puts the STOP button first and orders snooze buttons by ascending delay. For delays 10
        // and 5 the comparison gives 10 - 5 = 5, so the 5-minute button comes first.
        Collections.sort(sortedCommands, new Comparator<String>() {
            public int compare(String o1, String o2) {
                Command firstCommand = groupedCommands.get(o1).get(0);
                Command secondCommand = groupedCommands.get(o2).get(0);
                if (firstCommand.getEffect() == Command.Effect.STOP && secondCommand.getEffect() == Command.Effect.SNOOZE)
                    return -1;
                else if (firstCommand.getEffect() == Command.Effect.SNOOZE && secondCommand.getEffect() == Command.Effect.STOP)
                    return 1;
                else {
                    if (firstCommand.getEffect() == Command.Effect.STOP)
                        return 0;

                    return firstCommand.getDelay() - secondCommand.getDelay();
                }
            }
        });


        commandButtons = (LinearLayout) findViewById(R.id.command_buttons);
        LayoutInflater inflater = (LayoutInflater) AlarmAlertActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (String commandName : sortedCommands) {
            final List<Command> commands = groupedCommands.get(commandName);
            View childLayout = inflater.inflate(R.layout.command_item, commandButtons, false);

            TextView effectButton = (TextView) childLayout.findViewById(R.id.effect);
            effectButton.setText(commandName);

            TextView commandPhrases = (TextView) childLayout.findViewById(R.id.command);
            // The button subtitle lists every phrase of the group, joined by commas; an empty join
            // hides it.
            String[] commandsList = new String[commands.size()];
            for (int i = 0; i < commands.size(); i++) {
                commandsList[i] = commands.get(i).getPhrase();
            }

            String commandsText = TextUtils.join(", ", commandsList);
            if (commandsText.isEmpty()) {
                commandPhrases.setVisibility(View.GONE);
            } else {
                commandPhrases.setText(commandsText);
            }
            // Every command in a group has the same effect text, so the first one stands for the
            // group when tapped. Taps are ignored once a spoken command has matched.
            final Command firstCommand = commands.get(0);
            childLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(waitingForCommand) {
                        launchCommand(firstCommand);
                    }
                }
            });

            commandButtons.addView(childLayout);

            AdinCube.setAppKey(getString(R.string.admob_apikey));
            AdinCube.Banner.load((BannerView) findViewById(R.id.bannerView));
        }

        // Sound starts only after the buttons exist; listening begins separately in onResume.
        startAlarm();
    }

    /**
     * Returns the button label: a fixed stop text, or the snooze text formatted with the command's
     * delay in minutes. Any other effect gives null.
     */
    private String getTextEffect(Command command) {
        switch (command.getEffect()) {
            case STOP:
                return getString(R.string.stop_alarm);
            case SNOOZE:
                return getString(R.string.snooze_alarm, command.getDelay());
        }
        return null;
    }

    /**
     * Appends the command to the list for its effect text, creating that list on first use.
     */
    private void addCommand(Command command, HashMap<String, List<Command>> groupedCommands) {
        String commandEffect = getTextEffect(command);
        if (!groupedCommands.containsKey(commandEffect))
            groupedCommands.put(commandEffect, new ArrayList<Command>());
        groupedCommands.get(commandEffect).add(command);
    }

    /**
     * Returns true only when microphone permission is already held; otherwise it asks for the
     * permission and returns false. On API 23 and later the system request is posted one second
     * later, and waitingForPermissions is set just before it. Below 23, PermissionHandler is asked
     * instead.
     */
    public boolean requestAudioPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    @RequiresApi(api = 23)
                    public void run() {
                        waitingForPermissions = true;
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PermissionHandler.RECORD_AUDIO);
                    }
                }, 1000);
                return false;
            }
            return true;
        } else {
            if (PermissionHandler.checkPermission(this, PermissionHandler.RECORD_AUDIO))
                return true;
            else {
                waitingForPermissions = true;
                PermissionHandler.askForPermission(PermissionHandler.RECORD_AUDIO, this);
                return false;
            }
        }
    }

    private void startListenningIfAllowed() {
        if (requestAudioPermission()) {
            startListenning();
            commandLogContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides any old error and creates a recognizer unless one is still listening. An idle one is
     * destroyed first, so only one exists at a time.
     */
    private void startListenning() {
        warningContainer.setVisibility(View.GONE);
        if (mSpeechManager == null) {
            setSpeechListener();
        } else if (!mSpeechManager.isListening()) {
            mSpeechManager.destroy();
            setSpeechListener();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        switch (requestCode) {
            // Retries the music after the user answers the storage request raised in startAlarm.
            // The failed player is released; on grant, startAlarm builds a new one, and on refusal
            // the alarm stays silent.
            case AlarmSelectorActivity.REQUEST_EXTERNAL_STORAGE:
                mediaPlayer.release();
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startAlarm();
                } else {
                    alarmActive = false;
                }
                break;
            case PermissionHandler.RECORD_AUDIO:
                // An empty result array, as when the dialog is dismissed, changes nothing. A
                // refusal shows the insufficient-permissions warning.
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        startListenning();
                        commandLogContainer.setVisibility(View.VISIBLE);
                    } else {
                        handleRecognitionError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
                    }
                }
        }
    }

    private void fadeInCommand() {
        // Pending reveals are cancelled first, so results arriving in quick succession restart the
        // 200 ms hide-then-show and each new verdict visibly blinks in.
        fadeInHandler.removeCallbacksAndMessages(null);
        commandResult.setVisibility(View.INVISIBLE);
        fadeInHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commandResult.setVisibility(View.VISIBLE);
            }
        }, 200);
    }

    private void playSound(Command command) {
        switch (command.getEffect()) {
            case STOP:
                playSound(R.raw.stop);
                break;
            case SNOOZE:
                playSound(R.raw.snooze);
                break;
        }
    }

    /**
     * Play any sound at the alarm volume
     */
    private void playSound(int raw) {
        // The confirmation sound plays only when the alarm has a tone path. It uses the alarm
        // stream, so it is heard at alarm volume.
        if (!alarm.getAlarmTonePath().isEmpty()) {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_ALARM);
            // The player is released once the sound has played, or when it cannot be loaded.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            try {
                // The raw resource id is addressed through an android.resource URI of this
                // package.
                mp.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + raw));
                mp.prepare();
                mp.start();
            } catch (IOException e) {
                mp.release();
            }
        }
    }

    private void setSpeechListener() {
        mSpeechManager = new SpeechRecognizerManager(this, new SpeechRecognizerManager.onResultsReady() {
            @Override
            public void onResults(ArrayList<String> results, boolean partial) {
                if (results == null) {
                    return;
                }

                // The first alternative is the default text to show, and then all alternatives are
                // scanned. The first that matches a command wins, and its configured phrase is
                // shown instead. A non-null treatCommand result means the alarm is already
                // interrupted and the effect already scheduled.
                String topResult = "";
                Command resCommand = null;

                if (results.size() > 0) {
                    topResult = results.get(0);
                }

                for (String result : results) {
                    Command command = treatCommand(result);
                    if (command != null) {
                        resCommand = command;
                        topResult = command.getPhrase();
                        break;
                    }
                }


                // A match is shown in the valid color with its effect text, a confirmation sound,
                // and a one-second vibration if enabled. Text that matches nothing is reported
                // invalid only for final results, so partial hypotheses never flash errors.
                if (results.size() > 0 && !topResult.isEmpty()) {
                    if (resCommand != null) {
                        commandInstructions.setVisibility(View.GONE);
                        commandLog.setText(capitalize(topResult));

                        int validColor = getResources().getColor(R.color.valid);
                        commandLog.setTextColor(validColor);
                        invalidCommand.setTextColor(validColor);

                        invalidCommand.setText(getTextEffect(resCommand));
                        fadeInCommand();
                        playSound(resCommand);

                        if (alarm.getVibrate() && vibrator != null) {
                            vibrator.vibrate(1000);
                        }
                    } else if (!partial) {
                        commandInstructions.setVisibility(View.GONE);
                        commandLog.setText(capitalize(topResult));

                        int invalidColor = getResources().getColor(R.color.invalid);
                        commandLog.setTextColor(invalidColor);
                        invalidCommand.setTextColor(invalidColor);

                        invalidCommand.setText(R.string.invalid_command);
                        fadeInCommand();
                    }
                }

                // Any delivered result hides a previous recognition warning.
                warningContainer.setVisibility(View.GONE);
            }

            @Override
            public void onError(int errorCode) {
                handleRecognitionError(errorCode);
            }
        });
    }

    /**
     * Uppercases the first character. The only caller passes non-empty text, because it checks
     * isEmpty first.
     */
    private static String capitalize(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }


    /**
     * @param command The command recognized
     * @return The matching command, or null if none matches.
     */
    private Command treatCommand(String command) {
        // On the first command in stopCommands order that matches, sound, vibration, ramp and
        // recognizer stop at once and waitingForCommand is cleared. The effect itself runs one
        // second later, so the confirmation can be seen and heard first.
        for (final Command cmd : stopCommands) {
            if (commandIn(command, cmd)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchCommand(cmd);
                    }
                }, 1000);
                interruptClock();
                waitingForCommand = false;
                return cmd;
            }
        }

        return null;
    }

    private void launchCommand(Command command) {
        switch (command.getEffect()) {
            case STOP:
                stopClock();
                break;
            case SNOOZE:
                snoozeClock(command.getDelay());
                break;
        }
    }

    /**
     * Normalizes text for matching: it lowercases, drops ! ? : ; . and commas, turns hyphens and
     * slashes into spaces, collapses runs of spaces and trims. For example, "Snooze, 5-minutes!"
     * becomes "snooze 5 minutes".
     */
    private static String lemmatize(String text) {
        return text.toLowerCase().replaceAll("[!?:;\\.,]", "").replace('-', ' ').replace('/', ' ').replace('\\', ' ').replaceAll(" +", " ").trim();
    }

    /**
     * Matches when the normalized phrase occurs anywhere in the normalized input, so "please stop
     * now" matches "stop". Otherwise the command's pattern, built from the normalized phrase, is
     * searched for anywhere in the input.
     */
    private boolean commandIn(String text, Command command) {
        String lemmaInput = lemmatize(text);
        String lemmaPhrase = lemmatize(command.getPhrase());

        if (lemmaInput.contains(lemmaPhrase)) {
            return true;
        }

        Pattern pattern = command.getPattern(lemmaPhrase);
        return pattern.matcher(lemmaInput).find();
    }

    private void handleRecognitionError(int error) {
        // A value of 0 means nothing to report and -1 means an unrecognized code. Android resource
        // ids are positive, so both values are free to serve as markers.
        int errorMsg = 0;
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorMsg = R.string.error_audio;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorMsg = R.string.error_client;
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMsg = R.string.error_insufficient_permissions;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMsg = R.string.error_network;
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMsg = R.string.error_network_timeout;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMsg = R.string.error_server;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                // Not reported to the user
                return;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMsg = R.string.error_recognizer_busy;
                break;
            // An utterance that matched nothing is not reported either.
            case SpeechRecognizer.ERROR_NO_MATCH:
                return;
            default:
                errorMsg = -1;
                break;
        }

        if (errorMsg != 0) {
            if (errorMsg != -1) {
                warningText.setText(errorMsg);
            } else {
                // Unknown codes show a generic message with the numeric code formatted into it.
                warningText.setText(getResources().getString(R.string.error_unknown, error));
            }

            warningContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resume that follows a permission dialog only clears the flag. Otherwise, while no
        // command has matched, the alarm is marked active and listening restarts, because onPause
        // destroyed the recognizer.
        if (waitingForPermissions) {
            waitingForPermissions = false;
        } else if (waitingForCommand) {
            alarmActive = true;

            startListenningIfAllowed();
        }
    }

    /**
     * Do what is necessary to start the alarm
     */
    private void startAlarm() {
        // pickMusic resolves the configured tone path into a playable one. A null answer falls
        // back to the tone of a freshly built default Alarm.
        String musicPath = PlaylistService.pickMusic(this, alarm.getAlarmTonePath());
        if (musicPath == null) // Also use default alarm music if the tone picked at random is invalid
            musicPath = new Alarm(this).getAlarmTonePath();


        if (alarm.getVibrate()) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern starts with the off time: wait 1000 ms, vibrate 200, pause 200, vibrate
            // 200, then repeat from index 0 until cancelled.
            vibrator.vibrate(new long[]{1000, 200, 200, 200}, 0);
        }

        // An empty path leaves the alarm silent, with vibration only and no five-minute cutoff,
        // because the ramp runnable is posted only here.
        if (!musicPath.isEmpty()) {
            timeSinceAlarm = 0;

            // Set initial volume to the current alarm volume
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            initialVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            lastVolume = initialVolume;
            keepIncVolume = alarm.getAlarmFadeIn() && !musicPath.isEmpty();

            // Start the player at max volume; the stream volume is raised step by step if fade-in is on
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setVolume(1, 1);
                mediaPlayer.setDataSource(this, Uri.parse(musicPath));
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();


                Runnable volIncRunnable = new Runnable() {
                    public void run() {
                        timeSinceAlarm += INC_VOL_PERIOD;

                        // Each tick adds 20000 ms. After 15 ticks, at 300000 ms, stopClock ends
                        // the alarm instead of rescheduling the tick.
                        if (timeSinceAlarm >= MAX_DURATION) {
                            stopClock();
                        } else {
                            if (keepIncVolume) {
                                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                int currentVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);

                                // The ramp raises the stream by one step per tick only while the
                                // volume still equals the value it last set. Starting from 3 with
                                // a maximum of 7, it reaches 7 after four ticks, or 80 seconds. A
                                // manual change ends the ramp for good.
                                if (currentVolume == lastVolume) {
                                    int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                                    if (lastVolume < maxVolume) {
                                        lastVolume++;
                                        am.setStreamVolume(AudioManager.STREAM_ALARM, lastVolume, 0);
                                    }
                                } else {
                                    keepIncVolume = false;
                                }
                            }
                            volIncHandler.postDelayed(this, INC_VOL_PERIOD);
                        }
                    }
                };
                volIncHandler.postDelayed(volIncRunnable, INC_VOL_PERIOD);
            } catch (IOException e) {
                // If requestExternalPermission returns true, onRequestPermissionsResult handles
                // the retry once the user answers. Otherwise the file check below chooses between
                // giving up and retrying with the default tone.
                if (!AlarmSelectorActivity.requestExternalPermission(this, AlarmSelectorActivity.REQUEST_EXTERNAL_STORAGE)) {
                    volIncHandler.removeCallbacksAndMessages(null);
                    if (new File(musicPath).exists()) { // If the sound file exists but can't be read, don't attempt to change the music
                        mediaPlayer.release();
                        alarmActive = false;
                    } else {
                        alarm.setAlarmTonePath(new Alarm(this).getAlarmTonePath()); // Set the alarm tone to the default one
                        mediaPlayer.release();
                        startAlarm();
                    }
                }
            } catch (Exception e) {
                // Any other failure leaves the alarm silent apart from vibration.
                volIncHandler.removeCallbacksAndMessages(null);
                mediaPlayer.release();
                alarmActive = false;
            }
        }
    }

    /**
     * Turn the alarm off
     */
    public void stopClock() {
        // interruptClock runs only while the alarm is active; after a voice match it has already
        // run.
        if (alarmActive) {
            interruptClock();
        }

        // The volume is restored only if the ramp is still in control and changed it. A volume the
        // user set by hand is kept.
        if (keepIncVolume && lastVolume != initialVolume) {
            //  Restore previous volume
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_ALARM, initialVolume, 0);
        }

        // finish leads to onDestroy, which also releases the wake lock.
        finish();
    }


    /**
     * Interrupt the alarm but keep the activity open
     */
    public void interruptClock() {
        alarmActive = false;
        if (vibrator != null) {
            vibrator.cancel();
        }

        // Stop and release each have their own catch, so release still runs if stop throws on a
        // player that never started. mediaPlayer keeps its reference, and onDestroy repeats both
        // calls with errors ignored.
        volIncHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception e) {
            }
        }

        // The recognizer is destroyed and dropped, so a later startListenning builds a new one.
        if (mSpeechManager != null) {
            mSpeechManager.destroy();
            mSpeechManager = null;
        }
    }


    /**
     * Create a snooze.
     */
    public void snoozeClock(int delay) {
        // The snooze is a copy of the alarm with a new time. With delay 5 at 07:00:58, 30 / 5 = 6
        // seconds gives 07:01:04, zeroing the seconds gives 07:01:00, and adding 5 minutes gives
        // 07:06:00. Because of integer division, delays above 30 add no seconds.
        Alarm newAlarm = new Alarm(alarm);
        Calendar nMinutesLater = Calendar.getInstance();
        nMinutesLater.add(Calendar.SECOND, 30 / delay); // Set alarm to an earlier time depending on its delay to preserve its original sort order
        nMinutesLater.set(Calendar.SECOND, 0); // Round to a _:00 time
        nMinutesLater.add(Calendar.MINUTE, delay);
        newAlarm.setAlarmTime(nMinutesLater);
        newAlarm.setSnoozed(true);


        // saveSnooze stores the snooze, recallAlarmService schedules it, and stopClock ends this
        // alert.
        Database.saveSnooze(newAlarm);

        BaseActivity.recallAlarmService(this);
        stopClock();
    }

    @Override
    public void onBackPressed() {
        // After a voice match, back is ignored so the pending delayed effect still runs.
        if (waitingForCommand) {  // Only dismiss the alarm if it hasn't been by voice
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After a voice match the activity finishes itself, so the recognizer and wake lock are
        // left to interruptClock and onDestroy.
        if (waitingForCommand) {
            // In case the user presses the power button, remove the useless listenner.
            if (mSpeechManager != null) {
                mSpeechManager.destroy();
                mSpeechManager = null;
            }

            StaticWakeLock.lockOff(this);
        }
    }


    @Override
    protected void onDestroy() {
        // This cleanup repeats parts of interruptClock with every error swallowed, since the
        // player and vibrator may already be stopped or released.
        try {
            if (vibrator != null)
                vibrator.cancel();
        } catch (Exception e) {
        }

        volIncHandler.removeCallbacksAndMessages(null);
        // After a voice stop or snooze onPause skips the release, so it is done here.
        StaticWakeLock.lockOff(this);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }
}
