/*
 * Stores the app's user preferences and session state in one private SharedPreferences file. Each
 * getter reads a fixed key and returns a built-in default until something has been saved. Each
 * setter goes through one of the private saveValue overloads, which write asynchronously and
 * swallow any exception. setConfigured(false) also wipes the stored event and exhibitor identity,
 * and resetTime and isTimedout together form a five-minute inactivity window. isDebug combines the
 * stored debug flag with the build type.
 */
package de.ixralio.lead2.util;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("unused")
public class Settings {

	/**
	 * SharedPreferences file name
	 */
	private static final String PREFS = "leadscan";

	/**
	 * These strings are the names under which values are stored; renaming one orphans the value
	 * already saved, and its getter falls back to its default.
	 */
	private final String KEY_VIBRATE = "vibrate";
	private final String KEY_BEEP = "beep";
	private final String KEY_KEEPON = "keepon";
	private final String KEY_TOAST = "toast";
	private final String KEY_FRONTPAGE = "frontpage";
	private final String KEY_REVERSE = "reverse";
	private final String KEY_REVERSE_ISO14443 = "reverse_iso14443";
	private final String KEY_REVERSE_ISO15693 = "reverse_iso15693";
	private final String KEY_SCANVIEW_FLASH = "scanviewFlash";
	private final String KEY_SCANVIEW_FLASH_ALWAYS_ON = "scanviewFlashAlwaysOn";
	private final String KEY_OCR = "ocr";
	private final String KEY_URL = "url";
	private final String KEY_DEBUG = "debug";
	private final String KEY_DISABLE_PINCODE_IN_DEBUGMODE = "disable_pincode_in_debugmode";
	private final String KEY_SHOW_SNACKBAR = "showSnackbar";
	private final String KEY_LIVE_MODE = "liveMode";
	private final String KEY_DELETE_RECORD_AFTER_SYNC = "deleteRecordAfterSync";
	private final String KEY_UPDATE_ON_BOTTOMBAR_SYNC = "updateOnBottombarSync";
	private final String KEY_AUTOSAVE_COMMENT = "autosaveComment";
	private final String KEY_AUTOSAVE_SURVEY = "autosaveSurvey";
	private final String KEY_REMOVE_EMOJIS = "removeEmojis";
	private final String KEY_SHOW_LEAD_PRIORITY = "showLeadPriority";
	private final String KEY_ENABLE_SIGNATURE = "enableSignature";
	private final String KEY_CONFIGURED = "configured";
	private final String KEY_EVENT_ID       = "event_id";
	private final String KEY_CACHED        = "cached";
	private final String KEY_EVENT_TITLE    = "event_title";
	private final String KEY_EXHIBITOR_ID   = "exhibitor_id";
	private final String KEY_EXHIBITOR_NAME = "exhibitor_name";
	private final String KEY_AUTOLOGOUT     = "autologout";
	private final String KEY_TIME          = "time";

	/**
	 * Application context
	 */
	private final Context context;
	/**
	 * Opened once in the constructor; every getter reads from it and every saveValue overload
	 * writes through its editor.
	 */
	private final SharedPreferences settings;

	/**
	 * Public constructor of this settings class.
	 *
	 * @param context Application context.
	 */
	public Settings(Context context) {
		this.context = context;
		// Every Settings instance opens the same "leadscan" file, so they all see the same values.
		settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}



	public void setVibrate(boolean value) {
		saveValue(KEY_VIBRATE, value);
	}

	/**
	 * The second argument to each getBoolean is what is returned until the matching setter has
	 * stored a value, so vibrate starts on while beep starts off.
	 */
	public boolean getVibrate() {
		return settings.getBoolean(KEY_VIBRATE, true);
	}

	public void setBeep(boolean value) {
		saveValue(KEY_BEEP, value);
	}

	public boolean getBeep() {
		return settings.getBoolean(KEY_BEEP, false);
	}

	public boolean getKeepOn() {
		return settings.getBoolean(KEY_KEEPON, true);
	}

	public void setKeepOn(boolean value) {
		saveValue(KEY_KEEPON, value);
	}

	public boolean getToast() {
		return settings.getBoolean(KEY_TOAST, false);
	}

	public void setToast(boolean value) {
		saveValue(KEY_TOAST, value);
	}

	public boolean getFrontpage() {
		return settings.getBoolean(KEY_FRONTPAGE, false);
	}

	public void setFrontpage(boolean value) {
		saveValue(KEY_FRONTPAGE, value);
	}

	public boolean getReverse() {
		return settings.getBoolean(KEY_REVERSE, true);
	}

	public void setReverse(boolean value) {
		saveValue(KEY_REVERSE, value);
	}

	public boolean getReverseIso14443() {
		return settings.getBoolean(KEY_REVERSE_ISO14443, false);
	}

	public void setReverseIso14443(boolean value) {
		saveValue(KEY_REVERSE_ISO14443, value);
	}

	public boolean getReverseIso15693() {
		return settings.getBoolean(KEY_REVERSE_ISO15693, false);
	}

	public void setReverseIso15693(boolean value) {
		saveValue(KEY_REVERSE_ISO15693, value);
	}

	public void setScanviewFlash(boolean value) {
		saveValue(KEY_SCANVIEW_FLASH, value);
	}

	public boolean getScanviewFlash() {
		return settings.getBoolean(KEY_SCANVIEW_FLASH, false);
	}

	public void setScanviewFlashAlwaysOn(boolean value) {
		saveValue(KEY_SCANVIEW_FLASH_ALWAYS_ON, value);
	}

	public boolean getScanviewFlashAlwaysOn() {
		return settings.getBoolean(KEY_SCANVIEW_FLASH_ALWAYS_ON, false);
	}

	public void setOcr(boolean value) {
		saveValue(KEY_OCR, value);
	}

	public boolean getOcr() {
		return settings.getBoolean(KEY_OCR, true);
	}

	public boolean getRemoveEmojis() {
		return settings.getBoolean(KEY_REMOVE_EMOJIS, false);
	}

	public void setRemoveEmojis(boolean value) {
		saveValue(KEY_REMOVE_EMOJIS, value);
	}

	public boolean getShowLeadPriority() {
		return settings.getBoolean(KEY_SHOW_LEAD_PRIORITY, true);
	}

	public void setShowLeadPriority(boolean value) {
		saveValue(KEY_SHOW_LEAD_PRIORITY, value);
	}

	public boolean getEnableSignature() {
		return settings.getBoolean(KEY_ENABLE_SIGNATURE, false);
	}

	public void setEnableSignature(boolean value) {
		saveValue(KEY_ENABLE_SIGNATURE, value);
	}

	public void setUrl(String value) {
		saveValue(KEY_URL, value);
	}

	/**
	 * A URL saved with setUrl is returned as stored; the literal is used only while no URL has
	 * been saved.
	 */
	public String getUrl() {
		if (isDebug()) {
			return settings.getString(KEY_URL, "https://api.eventscan.example");
		}

		return settings.getString(KEY_URL, "https://api.eventscan.example");
	}

	public void setShowSnackbar(boolean value) {
		saveValue(KEY_SHOW_SNACKBAR, value);
	}

	public boolean getShowSnackbar() {
		return settings.getBoolean(KEY_SHOW_SNACKBAR, true);
	}

	public void setLiveMode(boolean value) {
		saveValue(KEY_LIVE_MODE, value);
	}

	public boolean getLiveMode() {
		return settings.getBoolean(KEY_LIVE_MODE, true);
	}

	public boolean getDeleteRecordAfterSync() {
		return settings.getBoolean(KEY_DELETE_RECORD_AFTER_SYNC, false);
	}

	public void setDeleteRecordAfterSync(boolean value) {
		saveValue(KEY_DELETE_RECORD_AFTER_SYNC, value);
	}

	public boolean getUpdateOnBottombarSync() {
		return settings.getBoolean(KEY_UPDATE_ON_BOTTOMBAR_SYNC, false);
	}

	public void setUpdateOnBottombarSync(boolean value) {
		saveValue(KEY_UPDATE_ON_BOTTOMBAR_SYNC, value);
	}


	public boolean getAutoLogout() {
		return settings.getBoolean(KEY_AUTOLOGOUT, false);
	}

	public void setAutoLogout(boolean value) {
		saveValue(KEY_AUTOLOGOUT, value);
	}



	public void setExhibitorId(int exhibitorId)
	{
		saveValue(KEY_EXHIBITOR_ID, exhibitorId);
	}

	public int getExhibitorId()
	{
		// Returns 0 until an id is saved, and setConfigured(false) writes 0 back.
		return settings.getInt(KEY_EXHIBITOR_ID, 0);
	}

	public void setExhibitorName(String exhibitorName)
	{
		saveValue(KEY_EXHIBITOR_NAME, exhibitorName);
	}

	public String getExhibitorName()
	{
		return settings.getString(KEY_EXHIBITOR_NAME, "");
	}

	public void setEventId(int eventId)
	{
		saveValue(KEY_EVENT_ID, eventId);
	}

	public int getEventId()
	{
		return settings.getInt(KEY_EVENT_ID, 0);
	}

	public void setEventTitle(String eventTitle)
	{
		saveValue(KEY_EVENT_TITLE, eventTitle);
	}

	public String getEventTitle()
	{
		// Unlike getExhibitorName, which falls back to an empty string, this returns null when no
		// title is stored.
		return settings.getString(KEY_EVENT_TITLE, null);
	}

	public boolean getCached()
	{
		return settings.getBoolean(KEY_CACHED, false);
	}

	public void setCached(boolean isCached)
	{
		saveValue(KEY_CACHED, isCached);
	}

	private long getTime()
	{
		// Defaulting to the current time makes the elapsed time about zero when no stamp exists,
		// so isTimedout stays false until resetTime has saved one.
		return settings.getLong(KEY_TIME, System.currentTimeMillis());
	}

	public void resetTime()
	{
		// Callers refresh this stamp to restart the five-minute window.
		saveValue(KEY_TIME, System.currentTimeMillis());
	}

	public boolean isTimedout()
	{
		// 5min timeout
		return (System.currentTimeMillis() - getTime()) > 300000;
	}

	public boolean getDebug() {
		return settings.getBoolean(KEY_DEBUG, false);
	}

	public void setDebug(boolean value) {
		saveValue(KEY_DEBUG, value);
	}

	public boolean getDisablePincodeInDebugMode() {
		return settings.getBoolean(KEY_DISABLE_PINCODE_IN_DEBUGMODE, true);
	}

	public void setDisablePincodeInDebugMode(boolean value) {
		saveValue(KEY_DISABLE_PINCODE_IN_DEBUGMODE, value);
	}

	public boolean getAutosaveComment() {
		return settings.getBoolean(KEY_AUTOSAVE_COMMENT, true);
	}

	public void setAutosaveComment(boolean value) {
		saveValue(KEY_AUTOSAVE_COMMENT, value);
	}

	public boolean getAutosaveSurvey() {
		return settings.getBoolean(KEY_AUTOSAVE_SURVEY, true);
	}

	public void setAutosaveSurvey(boolean value) {
		saveValue(KEY_AUTOSAVE_SURVEY, value);
	}

	public boolean isDebug()
	{
		// A release build can still report debug if the stored flag is set; getDebug alone
		// reflects only the flag.
		return getDebug() || Debug.isDebugBuild(context);
	}

	public void setConfigured(boolean isConfigured)
	{
		// Clearing happens before the flag is saved. On Android, putString with null removes the
		// key, so afterwards getEventTitle returns null and getExhibitorName returns "". Passing
		// true leaves the identity values as they are.
		if (!isConfigured)
		{
			setEventId(0);
			setEventTitle(null);
			setExhibitorId(0);
			setExhibitorName(null);
		}
		saveValue(KEY_CONFIGURED, isConfigured);
	}

	public boolean isNotConfigured()
	{
		// Inverted: this stays true until setConfigured(true) has been stored, including after
		// clear().
		return !settings.getBoolean(KEY_CONFIGURED, false);
	}

	// ------------------------------------------------------------------------

	public void saveLastStartDate() {
		// Written under a literal key, not one of the constants above; no getter in this class
		// reads it.
		saveValue("lastStartDate", System.currentTimeMillis());
	}

	// ------------------------------------------------------------------------

	/**
	 * Clear the preferences completely.
	 */
	public void clear() {
		// Removes every key, including the configured flag and the time stamp, so all getters
		// return their defaults afterwards.
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.apply();
	}

	/** The following functions will be used to save values. */
	private void saveValue(String key, boolean value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// getter called right after sees the new value. Any exception is swallowed, which leaves
		// the old value in place without notice.
		try {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, value);
			editor.apply();
		} catch (Exception ex) {
			// Nothing to do here.
		}
	}

	private void saveValue(String key, String value) {
		// The same apply-and-swallow pattern as the boolean overload; a null value removes the
		// key.
		try {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.apply();
		} catch (Exception ex) {
			// Nothing to do here.
		}
	}

	private void saveValue(String key, int value) {
		// Used for the event and exhibitor ids.
		try {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, value);
			editor.apply();
		} catch (Exception ex) {
			// Nothing to do here.
		}
	}

	private void saveValue(String key, long value) {
		// Used for the session time stamp and the last start date.
		try {
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(key, value);
			editor.apply();
		} catch (Exception ex) {
			// Nothing to do here.
		}
	}
}
