/*
 * Wraps every setting of the app in one private SharedPreferences file, "BiblioTekPref". Typed
 * getPrefValue/setPrefValue overloads do the reads and writes, and each named getter/setter pair
 * picks its overload through the Java type of its default or value argument, so a key must always
 * be read with the type it was written with. Writes go through commit(), so each setter stores its
 * value before returning. The current filter and sort are kept as database ids and turned back
 * into Filter or Sort objects on read, and clearing them removes the key.
 */
package zaltario.common.entity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import zaltario.common.constant.Navigation;
import zaltario.common.database.DbItem;

public class biblioTekSharePrefences {
    /**
     * Name of the shared preferences file; every accessor opens the same file in MODE_PRIVATE.
     */
    public static final String PREFERENCES = "BiblioTekPref";

    /**
     * Only the string values are stored keys: renaming a constant is harmless, but changing its
     * string hides values already saved under the old key.
     */
    public static final String UpdateUniqueID = "UpdateUniqueID";
    public static final String firstExecution = "isFirstExecution";
    public static final String UpdateSortName = "UpdateSortName";
    public static final String JoinCommunity = "joinCommunity";
    public static final String DefaultUser = "defaultUser";
    public static final String CoverQuality = "CoverQuality";
    public static final String currentFilterPref = "currentFilterId";
    public static final String currentSortPref = "currentSortPref";
    public static final String firstInstalledVersion = "firstVersion";
    public static final String showCover = "showCover";
    public static final String migrateFromLite = "migrateFromLite";
    public static final String needRunOncev13 = "needrunOnceV13";
    public static final String setAutoSaveOnScan = "autoSaveOnScan";
    public static final String lastVersion = "lastVersion";
    public static final String askBeforeQuitAndNotSaved = "askBeforeQuitAndNotSaved";
    public static final String autoCleanPref = "autoclean";
    public static final String showShortcutsOnStarts = "showShortcutsOnStarts";
    public static final String DefaultGotFlagValue = "DefaultGotFlagValue";
    public static final String DefaultReadFlagValue = "DefaultReadFlagValue";
    public static final String DefaultFormatValue = "DefaultFormatValue";
    public static final String SyncConfigured = "SyncConf";
    public static final String SyncDeviceName = "SyncDeviceName";
    public static final String ViewMode = "viewMode";
    public static final String Theme = "Theme";
    public static final String LastModifiedTime = "LastModifiedTime";
    public static final String sendExportByMail = "sendExportByMail";
    public static final String showHelpOnStart = "showHelpOnStart";

    /**
     * Boolean accessors are public; the String, int, float and long overloads are private and
     * reached only through the named methods below.
     */
    public static  Boolean getPrefValue(Context context, String pref, boolean defaultValue){
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(pref, defaultValue);
    }
    public static  void setPrefValue(Context context, String pref, boolean value){
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
        myPrefsEditor.putBoolean(pref, value);
        // commit() writes synchronously and returns a success flag, which is ignored here.
        myPrefsEditor.commit();
    }

    /**
     * Overload resolution picks the type: a null default matches only this String version, since
     * the other overloads take primitives.
     */
    private static String getPrefValue(Context context, String pref, String defaultValue){
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return myPrefs.getString(pref, defaultValue);
    }
    private static void setPrefValue(Context context, String pref, String value){
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
        myPrefsEditor.putString(pref, value);
        myPrefsEditor.commit();
    }
    private static int getPrefValue(Context context, String pref, int defaultValue){
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // SharedPreferences throws ClassCastException when a key holds a value of another type, so
        // an int key must not be reused with the long or float versions.
        return myPrefs.getInt(pref, defaultValue);
    }
    private static void setPrefValue(Context context, String pref, int value){
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
        myPrefsEditor.putInt(pref, value);
        myPrefsEditor.commit();
    }

    private static void setPrefValue(Context context, String pref, float value){
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
        myPrefsEditor.putFloat(pref, value);
        myPrefsEditor.commit();
    }
    private static float getPrefValue(Context context, String pref, float defaultValue){
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return myPrefs.getFloat(pref, defaultValue);
    }

    private static void setPrefValue(Context context, String pref, long value){
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
        myPrefsEditor.putLong(pref, value);
        myPrefsEditor.commit();
    }
    private static long getPrefValue(Context context, String pref, long defaultValue){
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return myPrefs.getLong(pref, defaultValue);
    }

    public static String getSyncDeviceName(Context context) {
        // Returns null when no device name has been saved.
        return getPrefValue(context, SyncDeviceName, null);
    }

    public static void setSyncDeviceName(Context context, String deviceName) {
        setPrefValue(context, SyncDeviceName, deviceName);
    }

    public static boolean getSynchronizationConfigurated(Context context) {
        return getPrefValue(context, SyncConfigured, false);
    }

    public static void setSynchronizationConfigurated(Context context, boolean value) {
        setPrefValue(context, SyncConfigured, value);
    }
    public static long getLastModifiedTime(Context context) {
        // The long literal -1l selects the long overload; -1 means never set.
        return getPrefValue(context, LastModifiedTime, -1l);
    }

    public static void setLastModifiedTime(Context context, long dateLastModified) {
        setPrefValue(context, LastModifiedTime, dateLastModified);
    }

    /**
     * The sku string itself is the key, so it shares the key space with the constants above; the
     * -1 sentinel becomes null, any other value a Date in epoch milliseconds.
     */
    public static Date getLastBillingCheck(Context context, String sku) {
        long lastUpdate = getPrefValue(context, sku, -1l);
        return lastUpdate == -1 ? null : new Date(lastUpdate);
    }

    public static void setBillingCheck(Context context, String sku, long time) {
        setPrefValue(context, sku, time);
    }
    public static void setShowHelp(Context context, boolean showHelp){
        // "showHelp" is a separate key from showHelpOnStart, so the two flags are stored
        // independently.
        setPrefValue(context, "showHelp", showHelp);
    }
    public static boolean getShowHelp(Context context){
        return getPrefValue(context, "showHelp", true);
    }
    public static void setHelpSize(Context context, float helpSize){
        setPrefValue(context, "helpSize", helpSize);
    }
    public static float getShowSize(Context context){
        // Reads the value written by setHelpSize under "helpSize"; the 12.0f float literal selects
        // the float overload.
        return getPrefValue(context, "helpSize", 12.0f);
    }

    /**
     * Removing the key makes the next getter return its default instead of a stored value.
     */
    public static void ResetPref(Context context, String pref){
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
        myPrefsEditor.remove(pref);
        myPrefsEditor.commit();
    }


    public static Boolean GetNeedUpdateSortName(Context context) {
        return getPrefValue(context, UpdateSortName, true);
    }

    public static void setUpdateSortName(Context context, Boolean value) {
        // Unboxing means a null Boolean throws NullPointerException here.
        setPrefValue(context, UpdateSortName, value.booleanValue());
    }

    public static int GetViewMode(Context context) {
        // Defaults to Navigation.VIEW_MODE_LIST when no view mode was stored.
        return getPrefValue(context, ViewMode, Navigation.VIEW_MODE_LIST);
    }

    public static void SetViewMode(Context context, int value) {
        setPrefValue(context, ViewMode, value);
    }

    public static Date GetjoinCommunity(Context context) {
        // With nothing stored, the default is computed on each call as the current time minus
        // 36000 ms, that is 36 seconds before the call, so it changes from call to call.
        long iDate = getPrefValue(context, JoinCommunity, (new Date().getTime()-36000L));
        return new Date(iDate);
    }

    public static void SetJoinCommunity(Context context, Date value) {
        // Stored as epoch milliseconds through the long overload; a null Date throws
        // NullPointerException.
        setPrefValue(context, JoinCommunity, value.getTime());
    }

    public static String GetDefaultUser(Context context) {
        return getPrefValue(context, DefaultUser, null);
    }

    public static void SetDefautUser(Context context, String value) {
        setPrefValue(context, DefaultUser, value);
    }

    public static String GetCoverQuality(Context context) {
        return getPrefValue(context, CoverQuality, "BEST");
    }

    public static void SetCoverQuality(Context context, String value) {
        setPrefValue(context, CoverQuality, value);
    }

    public static int GetTheme(Context context) {
        // The default is the resource id of the platform style Holo_Light_ButtonBar, stored and
        // read as an int.
        return getPrefValue(context, Theme, android.R.style.Holo_Light_ButtonBar);
    }

    public static void SetTheme(Context context, int value) {
        setPrefValue(context, Theme, value);
    }


    public static Boolean GetShowShortcutOnStart(Context context) {
        return getPrefValue(context, showShortcutsOnStarts, false);
    }

    public static void SetShowShortcutOnStart(Context context, boolean value) {
        setPrefValue(context, showShortcutsOnStarts, value);
    }

    public static int GetLastVersion(Context context) {
        // Defaults to 1 when no version has been recorded.
        return getPrefValue(context, lastVersion, 1);
    }

    public static void SetLastVersion(Context context, int value) {
        setPrefValue(context, lastVersion, value);
    }

    public static Boolean GetShowCover(Context context) {
        return getPrefValue(context, showCover, true);
    }

    public static void SetShowCover(Context context, boolean value) {
        setPrefValue(context, showCover, value);
    }

    public static Boolean GetNeedMigrateFromLite(Context context) {
        return getPrefValue(context, migrateFromLite, true);
    }

    public static void SetNeedMigrateFromLite(Context context, boolean value) {
        setPrefValue(context, migrateFromLite, value);
    }

    public static Boolean NeedRunOnceV13(Context context) {
        return getPrefValue(context, needRunOncev13, true);
    }

    public static void setNeedRunOnceV13(Context context, boolean value) {
        setPrefValue(context, needRunOncev13, value);
    }

    public static Boolean getAutoSaveOnScan(Context context){
        return getPrefValue(context, setAutoSaveOnScan, false);
    }

    public static void setAutoSaveOnScan(Context context, boolean value){
        setPrefValue(context, setAutoSaveOnScan, value);
    }

    public static Boolean getFirstExecution(Context context){
        return getPrefValue(context, firstExecution, true);
    }

    public static void setFirstExecution(Context context, boolean value){
        setPrefValue(context, firstExecution, value);
    }

    public static Boolean getsendExportByMail(Context context){
        return getPrefValue(context, sendExportByMail, false);
    }

    public static void setsendExportByMail(Context context, boolean value){
        setPrefValue(context, sendExportByMail, value);
    }
    public static Boolean getshowHelpOnStart(Context context){
        return getPrefValue(context, showHelpOnStart, true);
    }
    public static void setshowHelpOnStart(Context context, boolean value){
        setPrefValue(context, showHelpOnStart, value);
    }

    public static void setAskBeforeQuitAndNotSaved(Context context, boolean value) {
        setPrefValue(context, askBeforeQuitAndNotSaved, value);
    }

    public static Boolean getAskBeforeQuitAndNotSaved(Context context) {
        return getPrefValue(context, askBeforeQuitAndNotSaved, true);
    }

    public static Boolean getAutoCleanPreferenceOn(Context context) { return getPrefValue(context, autoCleanPref, false); }
    public static void setAutoCleanPreferenceOn(Context context, boolean value) { setPrefValue(context, autoCleanPref, value);}

    public static Filter getCurrentFilter(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long filterId = myPrefs.getLong(currentFilterPref, DbItem.NoId);
        // DbItem.NoId marks no saved filter, so null comes back; otherwise a Filter is built from
        // the stored id with the given context.
        return filterId == DbItem.NoId ? null : new Filter(context, filterId);
    }

    public static void setCurrentFilter(Context context, Filter filter) {
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
        // A null filter removes the key instead of storing NoId, so getCurrentFilter then returns
        // null.
        if (filter != null) {
            myPrefsEditor.putLong(currentFilterPref,filter.id);
        }
        else{
            myPrefsEditor.remove(currentFilterPref);
        }
        myPrefsEditor.commit();
    }

    public static Sort getCurrentSort(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long sortId = myPrefs.getLong(currentSortPref, DbItem.NoId);
        // Same scheme as the filter: a missing key yields NoId and a null result.
        return sortId == DbItem.NoId ? null : new Sort(context, sortId);
    }

    public static void setCurrentSort(Context currentContext, Sort selectedSort) {
        SharedPreferences myPrefs = currentContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
        // Stores only the sort's id; a null sort clears the saved choice.
        if (selectedSort != null) {
            myPrefsEditor.putLong(currentSortPref, selectedSort.id);
        }
        else {
            myPrefsEditor.remove(currentSortPref);
        }
        myPrefsEditor.commit();
    }
    public static int getDefaultGotFlagValue(Context applicationContext) {
        // Default of 12 when unset; the int literal selects the int overload.
        return getPrefValue(applicationContext, DefaultGotFlagValue, 12);
    }

    public static void setDefaultGotFlagValue(Context context, int value) {
        setPrefValue(context, DefaultGotFlagValue, value);
    }

    public static int getDefaultRedFlagValue(Context applicationContext) {
        // Reads the DefaultReadFlagValue key, the one written by setDefaultReadFlagValue, with the
        // same default of 12.
        return getPrefValue(applicationContext, DefaultReadFlagValue, 12);
    }

    public static void setDefaultReadFlagValue(Context context, int value) {
        setPrefValue(context, DefaultReadFlagValue, value);
    }

    public static int getDefaultFormatValue(Context applicationContext) {
        // Defaults to 1 when no format has been saved.
        return getPrefValue(applicationContext, DefaultFormatValue, 1);
    }

    public static void setDefaultFormatValue(Context context, int value) {
        setPrefValue(context, DefaultFormatValue, value);
    }

    public static boolean GetUpdateUniqueID(Context context) {
        return getPrefValue(context, UpdateUniqueID, false);
    }

    public static void setUpdateUniqueID(Context context, boolean b) {
        setPrefValue(context, UpdateUniqueID, b);
    }
    public static void setMagicNumber(Context context, int number) {
        // Stored under the literal key "version0" as an int.
        setPrefValue(context, "version0", number);
    }

    public static int getMagicNumber(Context context) {
        // -1 means no number has been stored yet.
        return  getPrefValue(context, "version0", -1);
    }
}
