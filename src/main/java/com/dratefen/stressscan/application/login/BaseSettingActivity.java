/*
 * Runs the profile and reminder settings screen: the user sets a birth date and a gender, sees
 * three notification time slots, and submits to register. onCreate loads any stored birth date and
 * gender from UserPrefs, filling the labels and the birthDate and gender fields. selectGender
 * updates the field and calls updateActionButton, which enables the action button only when both
 * values are set. submit leads to registerUser, which checks the network, builds a parameter map
 * and calls SocialLoginManager.register with success, error and no-op callbacks. Companion holds
 * the date and time helpers and scheduleNotifications. saveNotificationTime stores a slot's text
 * and enabled flag, then reschedules that slot.
 */
package com.dratefen.stressscan.application.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dratefen.stressscan.R;
import com.dratefen.stressscan.application.BaseActivity;
import com.dratefen.stressscan.application.SplashActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import app.shared.core.ViewIds;
import app.shared.core.api.SocialLoginManager;
import app.shared.core.util.ActivityTracker;
import app.shared.core.util.Analytics;
import app.shared.core.util.ColorHelper;
import app.shared.core.util.Dialogs;
import app.shared.core.util.Gender;
import app.shared.core.util.IntentExtra;
import app.shared.core.util.NotificationDefault;
import app.shared.core.util.NotificationScheduler;
import app.shared.core.util.UserPrefs;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public final class BaseSettingActivity extends BaseActivity {
    private static final int DEFAULT_MINUTE_2;
    private static final int DEFAULT_MINUTE_1;
    public static final Companion Companion;
    /**
     * Pattern of stored birth dates, e.g. 1990-1-5; parsing also accepts zero-padded parts such as
     * 1990-01-05, because SimpleDateFormat ignores letter counts for numbers when parsing.
     */
    private static String DASH_DATE_FORMAT;
    /**
     * Display pattern for birth dates, e.g. 1990/01/05.
     */
    private static String SLASH_DATE_FORMAT;
    private static int DEFAULT_HOUR_1;
    private static int DEFAULT_HOUR_2;
    private static int DEFAULT_HOUR_3;
    private static int DEFAULT_MINUTE_3;
    /**
     * Maps view ids to views already found by findCachedView; created on first use.
     */
    private HashMap viewCache;
    /**
     * Null until a stored date is loaded in onCreate or a date is picked; while null the action
     * button stays disabled.
     */
    private Date birthDate;
    /**
     * NOT_SELECTED until a gender label is chosen or a stored gender is restored.
     */
    private Gender gender;
    /**
     * Slot times held in memory and shown in the three time texts; each starts at its slot
     * default.
     */
    private int notificationHour1;
    private int notificationHour2;
    private int notificationHour3;
    private int notificationMinute1;
    private int notificationMinute2;
    private int notificationMinute3;

    /**
     * The slot's text, in the HH:mm form written by formatTime, and its enabled flag are saved
     * first; only the exact string "1", as produced by switchValue, counts as enabled when
     * rescheduling.
     */
    private final void saveNotificationTime(TextView textView, int index, int hour, int minute, String enabledValue) {
        UserPrefs.INSTANCE.setNotificationTime(this, textView.getText().toString(), index);
        UserPrefs.INSTANCE.setNotificationEnabled(this, enabledValue, index);
        Companion.scheduleNotifications(this, index, hour, minute, Intrinsics.areEqual(enabledValue, "1"));
    }

    /**
     * Static forwarder to the private method, so code outside this class can call it with an
     * activity instance.
     */
    public static void saveNotificationTime(BaseSettingActivity baseSettingActivity, TextView textView, int index, int hour, int minute, String enabledValue) {
        baseSettingActivity.saveNotificationTime(textView, index, hour, minute, enabledValue);
    }

    static {
        // After this block the slot defaults are 21:00 for slot 1, 07:00 for slot 2 and 12:30 for
        // slot 3.
        DEFAULT_MINUTE_2 = 0;
        DEFAULT_HOUR_3 = 12;
        DEFAULT_MINUTE_3 = 30;
        DASH_DATE_FORMAT = "yyyy-M-d";
        SLASH_DATE_FORMAT = "yyyy/MM/dd";
        DEFAULT_HOUR_1 = 21;
        DEFAULT_MINUTE_1 = 0;
        DEFAULT_HOUR_2 = 7;
        Companion = new Companion(null);
        DASH_DATE_FORMAT = "yyyy-M-d";
        SLASH_DATE_FORMAT = "yyyy/MM/dd";
        DEFAULT_HOUR_1 = 21;
        DEFAULT_HOUR_2 = 7;
        DEFAULT_HOUR_3 = 12;
        DEFAULT_MINUTE_3 = 30;
    }

    /**
     * Stateless helpers reached through the public static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getSlashDateFormat() {
            return BaseSettingActivity.SLASH_DATE_FORMAT;
        }

        public final String getDashDateFormat() {
            return BaseSettingActivity.DASH_DATE_FORMAT;
        }

        /**
         * The argument is a slot index from 1 to 3; any other value falls back to the first slot's
         * default. The returned value is the key passed to NotificationScheduler for
         * that slot.
         */
        public final int getDefaultNotificationTime(int index) {
            NotificationDefault type;
            if (index == 1) {
                type = NotificationDefault.DEF_NOTIFICATION;
            } else if (index == 2) {
                type = NotificationDefault.DEF_NOTIFICATION_2;
            } else if (index == 3) {
                type = NotificationDefault.DEF_NOTIFICATION_3;
            } else {
                type = NotificationDefault.DEF_NOTIFICATION;
            }
            return type.getValue();
        }

        /**
         * Formats with the slash pattern, e.g. 5 January 1990 becomes "1990/01/05".
         */
        public final String formatDate(Context context, Date date) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            String format = ColorHelper.getSimpleDateFormat(context, getSlashDateFormat()).format(date);
            Intrinsics.checkExpressionValueIsNotNull(format, "context.getSimpleDateFor\u2026ormat).format(dialogDate)");
            return format;
        }

        /**
         * Starting date for the date picker when no birth date is set; the literal is written in
         * the slash pattern it is parsed with.
         */
        public final Date parseDefaultDate(Context context) {
            try {
                Intrinsics.checkParameterIsNotNull(context, "context");
                Date parse = ColorHelper.getSimpleDateFormat(context, getSlashDateFormat()).parse("1990/01/01");
                Intrinsics.checkExpressionValueIsNotNull(parse, "context.getSimpleDateFor\u2026rmat).parse(\"1990/01/01\")");
                return parse;
            } catch (ParseException e) {
                // ParseException is checked; sneakyThrow rethrows the same exception unwrapped, so
                // callers see a ParseException even though none is declared.
                throw sneakyThrow(e);
            }
        }

        /**
         * Encodes a switch as "1" when on and "0" when off, the same strings saveNotificationTime
         * compares against.
         */
        public final String switchValue(SwitchCompat switchCompat) {
            Intrinsics.checkParameterIsNotNull(switchCompat, "switch");
            return switchCompat.isChecked() ? "1" : "0";
        }

        /**
         * Parses a string in the dash pattern; a malformed string throws ParseException out of
         * this method.
         */
        public final Date parseDate(Context context, String dateStr) {
            try {
                Intrinsics.checkParameterIsNotNull(context, "context");
                Intrinsics.checkParameterIsNotNull(dateStr, "dateStr");
                Date parse = ColorHelper.getSimpleDateFormat(context, getDashDateFormat()).parse(dateStr);
                Intrinsics.checkExpressionValueIsNotNull(parse, "context.getSimpleDateFor\u2026ateFormat).parse(dateStr)");
                return parse;
            } catch (ParseException e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Builds a dash-pattern string from picker values and parses it, e.g. year 1990, month 0,
         * day 5 gives "1990-1-5" and then 5 January 1990.
         */
        public final Date parseDate(Context context, int year, int month, int day) {
            try {
                Intrinsics.checkParameterIsNotNull(context, "context");
                SimpleDateFormat dateFormat = ColorHelper.getSimpleDateFormat(context, getDashDateFormat());
                // The month is zero-based
                String format = String.format("%4d-%d-%d", Arrays.copyOf(new Object[]{Integer.valueOf(year), Integer.valueOf(month + 1), Integer.valueOf(day)}, 3));
                Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
                Date parse = dateFormat.parse(format);
                Intrinsics.checkExpressionValueIsNotNull(parse, "context.getSimpleDateFor\u2026\", year, month + 1, day))");
                return parse;
            } catch (ParseException e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Turns the stored dash form into the display form, e.g. "1990-1-5" becomes "1990/01/05".
         */
        public final String formatBirthDate(Context context, String dateStr) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(dateStr, "dateStr");
            return formatDate(context, parseDate(context, dateStr));
        }

        /**
         * Zero-pads both parts, e.g. hour 7 and minute 0 give "07:00"; the values are not
         * range-checked.
         */
        public final String formatTime(int hour, int minute) {
            String format = String.format("%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(hour), Integer.valueOf(minute)}, 2));
            Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
            return format;
        }

        /**
         * The slot's schedule is cancelled first in every case, so turning a slot off needs only
         * the cancel, and turning it on replaces the old schedule with the new time. Keys come
         * from getDefaultNotificationTime, so an index outside 1 to 3 uses slot 1's key.
         */
        public final void scheduleNotifications(Context context, int index, int hour, int minute, boolean enabled) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            NotificationScheduler.INSTANCE.cancel(context, getDefaultNotificationTime(index));
            if (enabled) {
                NotificationScheduler.INSTANCE.schedule(context, hour, minute, getDefaultNotificationTime(index));
            }
            // Runs whether the slot was enabled or disabled.
            Analytics.INSTANCE.updateProperties();
        }

        /**
         * The picker opens on the given time; TimePickerListener gets that starting time, the
         * callback and the fragment manager.
         */
        public final void showTimePickerDialog(FragmentManager fm, int hour, int minute, Function2<? super Integer, ? super Integer, Unit> callback) {
            Intrinsics.checkParameterIsNotNull(fm, "fm");
            Intrinsics.checkParameterIsNotNull(callback, "callback");
            TimePickerFragment timePickerFragment = new TimePickerFragment();
            timePickerFragment.setTime(hour, minute);
            timePickerFragment.setListener(new TimePickerListener(hour, minute, callback, fm));
            timePickerFragment.show(fm, null);
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Starts with no gender and the default slot times; birthDate stays null until onCreate or the
     * date picker sets it.
     */
    public BaseSettingActivity() {
        this.gender = Gender.NOT_SELECTED;
        this.notificationHour1 = DEFAULT_HOUR_1;
        this.notificationMinute1 = DEFAULT_MINUTE_1;
        this.notificationHour2 = DEFAULT_HOUR_2;
        this.notificationMinute2 = DEFAULT_MINUTE_2;
        this.notificationHour3 = DEFAULT_HOUR_3;
        this.notificationMinute3 = DEFAULT_MINUTE_3;
    }

    /**
     * Any gender other than MALE, including NOT_SELECTED, yields "F".
     */
    public final String getGenderCode() {
        return this.gender == Gender.MALE ? "M" : "F";
    }

    public final Gender getGender() {
        return this.gender;
    }

    public final Date getBirthDate() {
        return this.birthDate;
    }

    public final void setBirthDate(Date date) {
        this.birthDate = date;
    }

    public final int getNotificationHour1() {
        return this.notificationHour1;
    }

    public final void setNotificationHour1(int hour) {
        this.notificationHour1 = hour;
    }

    public final int getNotificationMinute1() {
        return this.notificationMinute1;
    }

    public final void setNotificationMinute1(int minute) {
        this.notificationMinute1 = minute;
    }

    public final int getNotificationHour2() {
        return this.notificationHour2;
    }

    public final void setNotificationHour2(int hour) {
        this.notificationHour2 = hour;
    }

    public final int getNotificationMinute2() {
        return this.notificationMinute2;
    }

    public final void setNotificationMinute2(int minute) {
        this.notificationMinute2 = minute;
    }

    public final int getNotificationHour3() {
        return this.notificationHour3;
    }

    public final void setNotificationHour3(int hour) {
        this.notificationHour3 = hour;
    }

    public final int getNotificationMinute3() {
        return this.notificationMinute3;
    }

    public final void setNotificationMinute3(int minute) {
        this.notificationMinute3 = minute;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Cleared only when a non-empty gender string is stored.
        boolean isGenderEmpty = true;
        super.onCreate(bundle);
        setContentView(R.layout.activity_base_setting);
        Toolbar toolbar = (Toolbar) findCachedView(ViewIds.toolbar);
        toolbar.setTitle(toolbar.getResources().getString(R.string.base_setting_bar_title));
        toolbar.setNavigationIcon(R.drawable.ic_back_green);
        setSupportActionBar(toolbar);
        // The support action bar exists only after setSupportActionBar; if it is null, a
        // NullPointerException is thrown and none of the views below are set up.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.d(true);
            ((Button) findCachedView(ViewIds.bt_base_setting_action)).setOnClickListener(new ActionClickListener(this));
            // The stored birth date is in the dash pattern; when present it fills the label in
            // slash form and sets birthDate, before any gender is restored.
            String savedBirthDate = UserPrefs.INSTANCE.getBirthDate(this);
            if (!(savedBirthDate == null || savedBirthDate.length() == 0)) {
                TextView birthText = (TextView) findCachedView(ViewIds.tv_base_setting_birth);
                Intrinsics.checkExpressionValueIsNotNull(birthText, "tv_base_setting_birth");
                birthText.setText(Companion.formatBirthDate(this, savedBirthDate));
                this.birthDate = Companion.parseDate(this, savedBirthDate);
            }
            TextView notificationTitle1 = (TextView) findCachedView(ViewIds.tv_base_setting_notification_title);
            Intrinsics.checkExpressionValueIsNotNull(notificationTitle1, "tv_base_setting_notification_title");
            // Each slot title comes from a format string filled with the slot number 1, 2 or 3.
            notificationTitle1.setText(getResources().getString(R.string.setting_notification_count, 1));
            TextView timeTitle1 = (TextView) findCachedView(ViewIds.tv_base_setting_notification_time_title);
            Intrinsics.checkExpressionValueIsNotNull(timeTitle1, "tv_base_setting_notification_time_title");
            timeTitle1.setText(getResources().getString(R.string.setting_notification_time, 1));
            TextView notificationTitle2 = (TextView) findCachedView(ViewIds.tv_base_setting_notification_title2);
            Intrinsics.checkExpressionValueIsNotNull(notificationTitle2, "tv_base_setting_notification_title2");
            notificationTitle2.setText(getResources().getString(R.string.setting_notification_count, 2));
            TextView timeTitle2 = (TextView) findCachedView(ViewIds.tv_base_setting_notification_time_title2);
            Intrinsics.checkExpressionValueIsNotNull(timeTitle2, "tv_base_setting_notification_time_title2");
            timeTitle2.setText(getResources().getString(R.string.setting_notification_time, 2));
            TextView notificationTitle3 = (TextView) findCachedView(ViewIds.tv_base_setting_notification_title3);
            Intrinsics.checkExpressionValueIsNotNull(notificationTitle3, "tv_base_setting_notification_title3");
            notificationTitle3.setText(getResources().getString(R.string.setting_notification_count, 3));
            TextView timeTitle3 = (TextView) findCachedView(ViewIds.tv_base_setting_notification_time_title3);
            Intrinsics.checkExpressionValueIsNotNull(timeTitle3, "tv_base_setting_notification_time_title3");
            timeTitle3.setText(getResources().getString(R.string.setting_notification_time, 3));
            // Each time text shows the in-memory slot time, at this point the constructor default,
            // e.g. "21:00" for slot 1; a tap is handled by that slot's listener.
            TextView timeText1 = (TextView) findCachedView(ViewIds.tv_base_setting_notification_time_text);
            timeText1.setText(Companion.formatTime(this.notificationHour1, this.notificationMinute1));
            timeText1.setOnClickListener(new NotificationTime1Listener(timeText1, this));
            TextView timeText2 = (TextView) findCachedView(ViewIds.tv_base_setting_notification_time_text2);
            timeText2.setText(Companion.formatTime(this.notificationHour2, this.notificationMinute2));
            timeText2.setOnClickListener(new NotificationTime2Listener(timeText2, this));
            TextView timeText3 = (TextView) findCachedView(ViewIds.tv_base_setting_notification_time_text3);
            timeText3.setText(Companion.formatTime(this.notificationHour3, this.notificationMinute3));
            timeText3.setOnClickListener(new NotificationTime3Listener(timeText3, this));
            // One listener instance serves both gender labels.
            View.OnClickListener genderClickListener = new GenderClickListener(this);
            ((TextView) findCachedView(ViewIds.tv_base_setting_gender_male)).setOnClickListener(genderClickListener);
            ((TextView) findCachedView(ViewIds.tv_base_setting_gender_female)).setOnClickListener(genderClickListener);
            String savedGender = UserPrefs.INSTANCE.getGender(this);
            if (savedGender != null && savedGender.length() != 0) {
                isGenderEmpty = false;
            }
            // A stored value matching neither MALE nor FEMALE leaves gender as NOT_SELECTED.
            if (!isGenderEmpty) {
                if (Intrinsics.areEqual(savedGender, Gender.MALE.toString())) {
                    TextView maleLabel = (TextView) findCachedView(ViewIds.tv_base_setting_gender_male);
                    Intrinsics.checkExpressionValueIsNotNull(maleLabel, "tv_base_setting_gender_male");
                    // selectGender also calls updateActionButton; birthDate is already loaded at
                    // this point, so the button state reflects both stored values.
                    selectGender(maleLabel);
                } else if (Intrinsics.areEqual(savedGender, Gender.FEMALE.toString())) {
                    TextView femaleLabel = (TextView) findCachedView(ViewIds.tv_base_setting_gender_female);
                    Intrinsics.checkExpressionValueIsNotNull(femaleLabel, "tv_base_setting_gender_female");
                    selectGender(femaleLabel);
                }
            }
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // A null menu item throws NullPointerException.
        if (menuItem == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        if (menuItem.getItemId() == android.R.id.home) {
            // When the FROM_STARTACTIVITY_FLG extra is set, the caller gets RESULT_CANCELED
            // before this screen closes.
            if (getIntent().getBooleanExtra(IntentExtra.FROM_STARTACTIVITY_FLG.getKey(), false)) {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onRestart() {
        // When the stopped screen comes back to the foreground, the flow restarts at
        // SplashActivity and this screen closes.
        super.onRestart();
        startActivity(new Intent(getApplicationContext(), SplashActivity.class));
        finish();
    }

    public final void showDatePickerDialog(View view) {
        Intrinsics.checkParameterIsNotNull(view, "v");
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setListener(new DateSetListener(this));
        datePickerFragment.setMaxDate(new Date());
        // The picker is capped at today and opens on the current birth date, or on 1990/01/01 when
        // none is set; DateSetListener receives the chosen date.
        datePickerFragment.setDate(this.birthDate == null ? Companion.parseDefaultDate(this) : this.birthDate);
        datePickerFragment.show(getSupportFragmentManager(), null);
    }

    public final void showAlert(Context context, String msg) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(msg, "msg");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.a(msg);
        builder.c(getString(android.R.string.ok), null);
        builder.c();
    }

    public final void submit() {
        // Only logs a fixed marker and delegates to registerUser.
        Timber.c("Action!!");
        registerUser();
    }

    public final void selectGender(TextView textView) {
        Intrinsics.checkParameterIsNotNull(textView, "v");
        // The tapped label gets the brand colour and the other label the sub-text colour.
        int selectedColor = ColorHelper.getColorCompat(this, R.color.brand_color_dark);
        int unselectedColor = ColorHelper.getColorCompat(this, R.color.sub_text_color);
        textView.setTextColor(selectedColor);
        // Any view other than the male label is treated as the female label.
        if (Intrinsics.areEqual(textView, (TextView) findCachedView(ViewIds.tv_base_setting_gender_male))) {
            ((TextView) findCachedView(ViewIds.tv_base_setting_gender_female)).setTextColor(unselectedColor);
            this.gender = Gender.MALE;
        } else {
            ((TextView) findCachedView(ViewIds.tv_base_setting_gender_male)).setTextColor(unselectedColor);
            this.gender = Gender.FEMALE;
        }
        updateActionButton();
    }

    public final void registerUser() {
        // When offline, an error dialog is shown and nothing is sent.
        if (!Dialogs.INSTANCE.isNetworkAvailable(this)) {
            Dialogs.INSTANCE.showNetworkErrorDialog(this, null);
            return;
        }
        // Sent as zero-padded yyyy-MM-dd, e.g. "1990-01-05", unlike the unpadded dash pattern used
        // for the stored value.
        String birthDateText = ColorHelper.getSimpleDateFormat(this, "yyyy-MM-dd").format(this.birthDate);
        String genderCode = getGenderCode();
        String userId = UserPrefs.INSTANCE.getUserId(this);
        Resources resources = getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "resources");
        // The language code is taken from the app's resources.
        String languageCode = ColorHelper.getLanguageCode(resources);
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(instanceId, "FirebaseInstanceId.getInstance()");
        String firebaseInstanceId = instanceId.a();
        Timber.c(birthDateText);
        Timber.c(genderCode);
        Timber.c(userId);
        HashMap params = MapsKt.hashMapOf(TuplesKt.to("birth_date", birthDateText), TuplesKt.to("gender", genderCode), TuplesKt.to("id", userId), TuplesKt.to("language_code", languageCode), TuplesKt.to("firebase_instance_id", firebaseInstanceId));
        // ActivityTracker is started with this activity just before the request goes out.
        ActivityTracker.INSTANCE.start(this);
        new SocialLoginManager(this).register(params, new RegisterCallback(this), new RegisterErrorListener(this), RegisterNoOpCallback.INSTANCE);
    }

    /**
     * Enables the button with the normal label only when a gender is chosen and a birth date is
     * set; otherwise it is disabled and shows the disabled label.
     */
    public final void updateActionButton() {
        Button actionButton;
        Resources resources;
        int textId;
        if (this.gender == Gender.NOT_SELECTED || this.birthDate == null) {
            Button disabledButton = (Button) findCachedView(ViewIds.bt_base_setting_action);
            Intrinsics.checkExpressionValueIsNotNull(disabledButton, "bt_base_setting_action");
            disabledButton.setEnabled(false);
            actionButton = (Button) findCachedView(ViewIds.bt_base_setting_action);
            Intrinsics.checkExpressionValueIsNotNull(actionButton, "bt_base_setting_action");
            resources = getResources();
            textId = R.string.base_setting_action_disable;
        } else {
            Button enabledButton = (Button) findCachedView(ViewIds.bt_base_setting_action);
            Intrinsics.checkExpressionValueIsNotNull(enabledButton, "bt_base_setting_action");
            enabledButton.setEnabled(true);
            actionButton = (Button) findCachedView(ViewIds.bt_base_setting_action);
            Intrinsics.checkExpressionValueIsNotNull(actionButton, "bt_base_setting_action");
            resources = getResources();
            textId = R.string.base_setting_action;
        }
        actionButton.setText(resources.getString(textId));
    }

    /**
     * Each id is looked up through findViewById once and reused afterwards; a null result is
     * stored too, but since a null entry reads as a miss, that id is looked up again on the next
     * call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }
}
