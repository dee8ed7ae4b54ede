/*
 * Builds the app's single screen in code: a hero area showing setup progress until every
 * requirement is met and then a home orb, a stage line, a talk button, and cards for account,
 * voice, permissions and updates. refresh recomputes setupStep and updates which views are shown;
 * it runs on every resume, after permission results, after saving the account and after toggling
 * automatic checks, because the overlay permission and the assistant role are granted on system
 * screens and only become visible on return. A granted screen-capture consent is handed to
 * ScreenCaptureService as a foreground service start.
 */
package com.jalvirex.lunaoverlay;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Setup, settings and home on one screen built in code, in the style of AutoUpdateManager's cards.
 * The preferences written here are the ones LunaVoiceClient reads.
 */
public final class MainActivity extends Activity {
    private static final int PERMISSIONS = 1;
    private static final int SCREEN_CAPTURE = 2;
    /**
     * Spinner order; a stored voice not in this list selects the first entry.
     */
    private static final String[] VOICES = {"marin", "coral", "sage", "shimmer"};
    /**
     * Indexed directly by setupStep, so it needs exactly five entries in the order of its stages.
     */
    private static final String[] STAGES = {
            "Save your account to begin.",
            "Allow the microphone.",
            "Allow Luna over other apps.",
            "Make Luna your device assistant.",
            "Luna is ready."
    };
    private SharedPreferences prefs;
    private LunaVoiceClient client;
    /**
     * Theme colours are computed once in onCreate, before buildScreen, because every card, field
     * and button helper reads them.
     */
    private boolean dark;
    private int text;
    private int muted;
    private SetupMorphView setup;
    private LunaBrandOrbView homeOrb;
    private TextView stage;
    private TextView updatesSubtitle;
    private View installUpdate;
    private View allowInstalls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MotionTuning.preferHighRefreshRate(this);
        prefs = getSharedPreferences("luna_overlay", MODE_PRIVATE);
        client = new LunaVoiceClient(this);
        dark = AutoUpdateManager.isDark(this);
        text = dark ? Color.WHITE : Color.rgb(18, 20, 25);
        muted = dark ? Color.rgb(177, 184, 198) : Color.rgb(92, 100, 115);
        // buildScreen fills the view fields that refresh reads, so it must run before the first
        // onResume.
        setContentView(buildScreen());
        AutoUpdateManager.checkOnLaunch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up permissions and roles changed in system settings while the app was in the
        // background.
        refresh();
        AutoUpdateManager.resumePendingInstall(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The request code and results are not inspected; the setup step is simply recomputed from
        // the current grants.
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed consent does nothing; only a granted result with its data is
        // forwarded.
        if (requestCode != SCREEN_CAPTURE || resultCode != RESULT_OK || data == null) return;
        startForegroundService(new Intent(this, ScreenCaptureService.class)
                .setAction(ScreenCaptureService.ACTION_SCREEN_RESULT)
                .putExtra("resultCode", resultCode)
                .putExtra("data", data));
    }

    /** The first unmet stage: 0 account, 1 microphone, 2 overlay, 3 assistant role, 4 all done. */
    private int setupStep() {
        if (!client.isSignedIn()) return 0;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return 1;
        if (!Settings.canDrawOverlays(this)) return 2;
        RoleManager roles = getSystemService(RoleManager.class);
        // A missing RoleManager counts as the role not being held.
        if (roles == null || !roles.isRoleHeld(RoleManager.ROLE_ASSISTANT)) return 3;
        return 4;
    }

    private void refresh() {
        int step = setupStep();
        setup.setStep(step);
        // At step 4 the setup view is hidden and the home orb takes its place; for example, signed
        // in with the microphone allowed but no overlay gives step 2 and "Allow Luna over other
        // apps."
        setup.setVisibility(step == 4 ? View.GONE : View.VISIBLE);
        homeOrb.setVisibility(step == 4 ? View.VISIBLE : View.GONE);
        stage.setText(STAGES[step]);
        updatesSubtitle.setText(AutoUpdateManager.settingsSubtitle(this));
        installUpdate.setVisibility(AutoUpdateManager.hasPendingInstall(this) ? View.VISIBLE : View.GONE);
        // The install-permission button is shown only while installs are not allowed.
        allowInstalls.setVisibility(AutoUpdateManager.canInstallUpdates(this) ? View.GONE : View.VISIBLE);
    }

    private View buildScreen() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = AutoUpdateManager.dp(this, 20);
        column.setPadding(pad, pad, pad, pad);

        FrameLayout hero = new FrameLayout(this);
        setup = new SetupMorphView(this);
        homeOrb = new LunaBrandOrbView(this);
        hero.addView(setup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hero.addView(homeOrb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Setup and home orb are stacked in one 220 dp frame; refresh shows exactly one of them.
        column.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AutoUpdateManager.dp(this, 220)));
        stage = AutoUpdateManager.label(this, "", 19, text, true);
        stage.setGravity(Gravity.CENTER);
        column.addView(stage, AutoUpdateManager.matchWrap());
        // Starts the overlay service directly; the service stops itself when its window is
        // refused.
        button(column, "Talk to Luna", true, v -> LunaAssistantLauncher.startOverlay(this));

        LinearLayout account = card(column, "Account");
        // Fields start from the stored values, so saving unchanged fields writes the same settings
        // back.
        EditText server = field(account, "Server address", prefs.getString("server", ""));
        EditText token = field(account, "Token", prefs.getString("token", ""));
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText name = field(account, "Your name", prefs.getString("account_username", ""));
        // Values are trimmed before saving, and refresh runs because a saved account can complete
        // step 0.
        button(account, "Save account", true, v -> {
            prefs.edit()
                    .putString("server", server.getText().toString().trim())
                    .putString("token", token.getText().toString().trim())
                    .putString("account_username", name.getText().toString().trim())
                    .apply();
            Toast.makeText(this, "Account saved.", Toast.LENGTH_SHORT).show();
            refresh();
        });

        LinearLayout voice = card(column, "Voice");
        Spinner voices = new Spinner(this);
        voices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, VOICES));
        // indexOf gives -1 for an unknown voice, and max turns that into the first entry.
        voices.setSelection(Math.max(0, Arrays.asList(VOICES).indexOf(client.voice())));
        voice.addView(voices, AutoUpdateManager.matchWrap());
        EditText language = field(voice, "Transcription language (blank: automatic)",
                prefs.getString("luna_transcription_language", ""));
        EditText personality = field(voice, "Personality", prefs.getString("luna_personality", "balanced"));
        // The switch maps to the stored value "earpiece" or "speaker".
        Switch earpiece = toggle(voice, "Answer on the earpiece", "earpiece".equals(client.audioOutput()));
        button(voice, "Save voice settings", true, v -> {
            prefs.edit()
                    .putString("luna_realtime_voice", String.valueOf(voices.getSelectedItem()))
                    .putString("luna_live_audio_output", earpiece.isChecked() ? "earpiece" : "speaker")
                    .putString("luna_transcription_language", language.getText().toString().trim())
                    .putString("luna_personality", personality.getText().toString().trim())
                    .apply();
            Toast.makeText(this, "Voice settings saved.", Toast.LENGTH_SHORT).show();
        });

        LinearLayout access = card(column, "Permissions");
        // One request asks for contacts and phone calls along with the microphone, though only the
        // microphone counts toward setup.
        button(access, "Allow microphone", false, v -> requestPermissions(new String[]{
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE
        }, PERMISSIONS));
        // Opens this package's own page of the overlay permission.
        button(access, "Allow overlay", false, v -> startActivity(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))));
        button(access, "Make Luna the assistant", false, v -> startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)));
        // The consent result arrives in onActivityResult under SCREEN_CAPTURE.
        button(access, "Share screen", false, v -> startActivityForResult(
                getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), SCREEN_CAPTURE));

        LinearLayout updates = card(column, "Updates");
        updatesSubtitle = AutoUpdateManager.label(this, "", 14, muted, false);
        updates.addView(updatesSubtitle, AutoUpdateManager.matchWrap());
        // The listener is attached after the switch's initial state is set, so building the screen
        // does not fire it.
        toggle(updates, "Automatic checks", AutoUpdateManager.autoChecksEnabled(this)).setOnCheckedChangeListener((v, on) -> {
            AutoUpdateManager.setAutoChecksEnabled(this, on);
            refresh();
        });
        button(updates, "Check for updates", false, v -> AutoUpdateManager.checkNow(this));
        // Kept in fields so refresh can show or hide these buttons as update state changes.
        installUpdate = button(updates, "Install downloaded update", true, v -> AutoUpdateManager.installPending(this));
        allowInstalls = button(updates, "Allow installs", false, v -> AutoUpdateManager.openInstallPermissionSettings(this));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(dark ? Color.rgb(10, 11, 14) : Color.rgb(240, 242, 247));
        scroll.addView(column);
        return scroll;
    }

    /**
     * Adds a titled card with a 16 dp top gap and returns it so callers can append its content.
     */
    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = AutoUpdateManager.dp(this, 20);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(AutoUpdateManager.rounded(dark ? Color.rgb(22, 24, 30) : Color.rgb(249, 250, 253),
                AutoUpdateManager.dp(this, 28), dark ? Color.rgb(59, 64, 75) : Color.rgb(218, 223, 232)));
        card.addView(AutoUpdateManager.label(this, title, 19, text, true), AutoUpdateManager.matchWrap());
        LinearLayout.LayoutParams params = AutoUpdateManager.matchWrap();
        params.topMargin = AutoUpdateManager.dp(this, 16);
        parent.addView(card, params);
        return card;
    }

    private EditText field(LinearLayout card, String hint, String value) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        field.setSingleLine(true);
        field.setTextColor(text);
        field.setHintTextColor(muted);
        card.addView(field, AutoUpdateManager.matchWrap());
        return field;
    }

    private Switch toggle(LinearLayout card, String label, boolean checked) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setTextColor(text);
        toggle.setChecked(checked);
        card.addView(toggle, AutoUpdateManager.matchWrap());
        return toggle;
    }

    /**
     * Primary buttons invert the theme colours; secondary ones get a tinted fill and a border. The
     * view is returned so callers can keep it for later visibility changes.
     */
    private View button(LinearLayout parent, String label, boolean primary, View.OnClickListener onClick) {
        int ink = Color.rgb(18, 20, 25);
        TextView button = primary
                ? AutoUpdateManager.action(this, label, dark ? ink : Color.WHITE, dark ? Color.WHITE : ink, 0)
                : AutoUpdateManager.action(this, label, text, dark ? Color.rgb(38, 41, 49) : Color.rgb(234, 237, 244),
                        dark ? Color.rgb(59, 64, 75) : Color.rgb(218, 223, 232));
        button.setOnClickListener(onClick);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AutoUpdateManager.dp(this, 50));
        params.topMargin = AutoUpdateManager.dp(this, 10);
        parent.addView(button, params);
        return button;
    }
}
