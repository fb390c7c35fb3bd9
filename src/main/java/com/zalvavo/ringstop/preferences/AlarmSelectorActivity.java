package com.zalvavo.ringstop.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalvavo.ringstop.R;
import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.service.PlaylistService;

import java.io.IOException;

/**
 * Screen for picking an alarm tone: a silent entry, the system alarm tones, or a custom choice
 * returned by BrowseMusicActivity. On OK it returns the chosen path in the "ringtone" extra.
 */
public class AlarmSelectorActivity extends Activity {

    private String[] alarmTones;
    private String[] alarmTonePaths;
    private Button browseRingtone;
    private RadioButton customRingtone;
    private RadioGroup musicsSelect;
    private MediaPlayer mediaPlayer;
    private Button ok;
    private Button cancel;
    private int lastCheckId;

    public static final int REQUEST_EXTERNAL_STORAGE = 0;
    public static final int BROWSE_EXTERNAL_STORAGE = 1;
    private final int PICK_MUSIC = 0;
    private boolean customSelected;
    private String customPath;
    // Set when the group is cleared programmatically, so the resulting change is ignored
    private boolean triggeredChange;
    private String currentPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_select);
        // The launching intent must carry extras, or this throws. A null "path" matches no entry,
        // so nothing starts checked.
        String alarmPath = getIntent().getExtras().getString("path");
        boolean isDefaultMusic = false;
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        customRingtone = (RadioButton) findViewById(R.id.custom_ringtone);
        customRingtone.setVisibility(View.GONE);

        browseRingtone = (Button) findViewById(R.id.browse_ringtone);

        musicsSelect = (RadioGroup) findViewById(R.id.ringtones_select);
        ok = (Button) findViewById(R.id.ringtone_ok);
        cancel = (Button) findViewById(R.id.ringtone_cancel);
        lastCheckId = -1;

        RingtoneManager ringtoneMgr = new RingtoneManager(this);
        ringtoneMgr.setType(RingtoneManager.TYPE_ALARM);

        // Entry 0 is the "silent" option with an empty path
        Cursor alarmsCursor = ringtoneMgr.getCursor();
        // Both arrays are one longer than the cursor, and each cursor row is shifted by one. With
        // 3 system tones, the arrays hold 4 entries and cursor position 2 lands at index 3.
        alarmTones = new String[alarmsCursor.getCount() + 1];
        alarmTones[0] = getString(R.string.silent);
        alarmTonePaths = new String[alarmsCursor.getCount() + 1];
        alarmTonePaths[0] = "";
        if (alarmsCursor.moveToFirst()) {
            do {
                alarmTones[alarmsCursor.getPosition() + 1] = ringtoneMgr.getRingtone(alarmsCursor.getPosition()).getTitle(this);
                alarmTonePaths[alarmsCursor.getPosition() + 1] = ringtoneMgr.getRingtoneUri(alarmsCursor.getPosition()).toString();
            } while (alarmsCursor.moveToNext());
        }

        // When the stored path is the alarm's default tone path, it is swapped for the actual
        // default alarm URI so the matching system entry gets checked, if the device has one.
        Uri defaultAlarm = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
        if (new Alarm(this).getAlarmTonePath().equals(alarmPath) && defaultAlarm != null) {
            alarmPath = defaultAlarm.toString();
        }

        browseRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!requestExternalPermission(AlarmSelectorActivity.this, BROWSE_EXTERNAL_STORAGE)) {
                    showRingtoneSelector();
                }
            }
        });

        // Buttons are added in array order, so a button's child index in the group equals its
        // index in alarmTonePaths. getPosition depends on this.
        for (int i = 0; i < alarmTones.length; i++) {
            final String musicOption = alarmTones[i];
            RadioButton musicChoice = new RadioButton(this);
            musicChoice.setLayoutParams(new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT));
            musicChoice.setText(musicOption);

            final int checkedId = i;
            // Clicking the option that is already selected stops the preview. Playback itself is
            // started by the group's checked-change listener.
            musicChoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastCheckId == checkedId) {
                        if (mediaPlayer != null) {
                            stopIfPlaying(mediaPlayer);
                        }
                    } else {
                        lastCheckId = checkedId;
                    }
                }
            });

            musicsSelect.addView(musicChoice);
            // This check happens before the group listener is attached, so the initial selection
            // plays no sound. An empty path matches the silent entry at index 0.
            if (alarmTonePaths[i].equals(alarmPath)) {
                musicChoice.setChecked(true);
                isDefaultMusic = true;
            }
        }
        musicsSelect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (triggeredChange) {
                    triggeredChange = false;
                } else if (checkedId != -1) {
                    // A null path is skipped. The silent entry's empty path passes and makes
                    // playSound stop any preview.
                    int i = getPosition(group, checkedId);
                    String url = alarmTonePaths[i];
                    if (url != null) {
                        ok.setEnabled(true);
                        customRingtone.setChecked(false);
                        playSound(url);
                    }
                }
            }
        });

        boolean oneChoice = isDefaultMusic;
        // A non-empty path that matches no system entry is shown as the custom option.
        if (!isDefaultMusic && alarmPath != null && !alarmPath.isEmpty()) {
            customRingtone.setText(PlaylistService.getPlaylistName(this, alarmPath));
            customRingtone.setVisibility(View.VISIBLE);
            customRingtone.setChecked(true);
            oneChoice = true;
            customSelected = true;
            customPath = alarmPath;
        }

        // Attached after the initial setChecked(true), so a preselected custom option plays
        // nothing. Checking it clears the group, and triggeredChange makes the group listener skip
        // that change.
        customRingtone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    triggeredChange = true;
                    musicsSelect.clearCheck();
                    lastCheckId = -1;
                    ok.setEnabled(true);
                    playSound(PlaylistService.pickMusic(buttonView.getContext(), customPath));
                } else {
                    customSelected = false;
                }
            }
        });

        // A second click on the already-selected custom option stops the preview.
        customRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customSelected) {
                    if (mediaPlayer != null) {
                        stopIfPlaying(mediaPlayer);
                    }
                } else {
                    customSelected = true;
                }
            }
        });

        // A checked system entry takes precedence. Otherwise the custom path is used if the custom
        // option is checked, and with neither the result is RESULT_CANCELED.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ringtone = null;
                if (musicsSelect.getCheckedRadioButtonId() == -1) {
                    if (customRingtone.isChecked()) {
                        ringtone = customPath;
                    }
                } else {
                    ringtone = alarmTonePaths[getPosition(musicsSelect)];
                }
                if (ringtone != null) {
                    Intent intent = new Intent();
                    intent.putExtra("ringtone", ringtone);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // OK stays disabled until there is a selection, either from the start or from a later
        // check.
        ok.setEnabled(oneChoice);
    }

    /**
     * reset() returns the player to the idle state so setDataSource can be called again.
     * Exceptions are swallowed because stop() throws in some player states.
     */
    private void stopIfPlaying(MediaPlayer mediaPlayer) {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        } catch (Exception ex) {}
    }

    private void showRingtoneSelector() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, BrowseMusicActivity.class);
        startActivityForResult(intent, PICK_MUSIC);
    }

    /**
     * Returns true only when a request was issued (API 23+ without the permission). The caller
     * must then wait for onRequestPermissionsResult. Returns false when the permission is already
     * granted or the API level is below 23.
     */
    public static boolean requestExternalPermission(Activity ctx, int requestId) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ctx.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestId);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code chooses the deferred action: replay the sound that failed, or open the
        // music browser.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    playSound(currentPath);
                }
                break;
            case BROWSE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showRingtoneSelector();
                }
                break;
        }
    }

    private void playSound(String soundUri) {
        // A null or empty path (the silent entry) stops and drops the player.
        if (soundUri == null || soundUri.isEmpty()) {
            if (mediaPlayer != null) {
                stopIfPlaying(mediaPlayer);
                mediaPlayer = null;
            }
        } else {
            // An existing player is reused after being stopped and reset.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                stopIfPlaying(mediaPlayer);
            }

            try {
                mediaPlayer.setDataSource(this, Uri.parse(soundUri));
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                // Remember the sound so it can be played once the permission is granted
                if (requestExternalPermission(this, REQUEST_EXTERNAL_STORAGE)) {
                    currentPath = soundUri;
                }
            } catch (Exception e) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception ex) {}
            }
        }
    }

    private int getPosition(RadioGroup group) {
        return getPosition(group, group.getCheckedRadioButtonId());
    }

    private int getPosition(RadioGroup group, int id) {
        return group.indexOfChild(group.findViewById(id));
    }

    /**
     * The player is released when the activity pauses. playSound creates a new one on the next
     * preview.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns before reading data, which may be null on cancel.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case PICK_MUSIC:
                customPath = data.getStringExtra("music");
                customRingtone.setVisibility(View.VISIBLE);
                // Unchecking first makes the checked-change listener fire even if the option was
                // already checked. That way the new custom path plays and the group is cleared.
                customRingtone.setChecked(false);
                customRingtone.setChecked(true);
                customRingtone.setText(PlaylistService.getPlaylistName(this, customPath));
                customSelected = true;
                break;
        }
    }
}
