package com.drararix.taxi.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.telephony.TelephonyManager;

public class TaxiSettings {

    /** Name of the preferences file*/
    protected static final String FILE_PREFERENCES = "main";
    /** Key for storing the users email address*/
    protected static final String KEY_EMAIL = "email";
    /** Key for storing the users first name*/
    protected static final String KEY_FIRSTNAME = "KEY_FIRSTNAME";
    /** Key for storing the users last name*/
    protected static final String KEY_LASTNAME = "KEY_LASTNAME";
    /** Key for storing the users phone number*/
    protected static final String KEY_PHONE_NUMBER = "phone_number";
    /** This key stores an indication as to whether the phone number has been confirmed*/
    protected static final String KEY_PHONE_NUMBER_CONFIRMED = "phone_number_confirmed";
    /** Key for storing an indication as to whether the user has seen a warning about the email address*/
    protected static final String KEY_EMAIL_WARNING = "email_warning";
    /** Key for storing whether the user wants to receive a email receipt*/
    protected static final String KEY_SEND_RECEIPT = "send_receipt";
    /** Key for storing whether the user wants their trips stored locally*/
    protected static final String KEY_STORE_TRIPS = "store_trips";
    /** Key for storing whether we should display a warning if the user has disabled GPS*/
    protected static final String KEY_DISPLAY_GPS_DISABLED_WARNING = "display_gps_disabled_warning";
    
    /** Stores the {@link Editor} used for updating the preferences when changes are committed*/
    protected Editor editor;

    /** Stores the {@link SharedPreferences} object for the preferences file*/
    protected SharedPreferences sharedPreferences;

    /**
     * Constructor
     * @param context {@link Context}
     */
    public TaxiSettings(Context context) {
        // Every instance opens the same private file "main", but each instance keeps its own
        // editor. Changes pending in one instance are not visible to another until they are
        // committed.
        sharedPreferences = context.getSharedPreferences(FILE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Retrieves the Editor object used for updating preferences settings. If the object does
     * not yet exist, it is created and cached, ready for the next time it is requested.
     * @return {@link Editor} object
     */
    protected Editor getEditor() {
        // Every setter writes into this one cached Editor, so nothing reaches the file until
        // commitChanges() runs. Until then, the getters still return the previously committed
        // values, because reads go through sharedPreferences and not the editor.
        if(editor == null) editor = sharedPreferences.edit();

        return editor;
    }

    /**
     * Gets a boolean value matching the provided key
     * @param key String
     * @param defaultValue boolean
     * @return boolean
     */
    protected boolean getBooleanValue(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Set the boolean value
     * @param key String
     * @param value boolean
     */
    protected void setBooleanValue(String key, boolean value) {
        getEditor().putBoolean(key, value);
    }

    /**
     * Commit any changes since the previous commit
     */
    public void commitChanges() {
        // Writes synchronously and discards the boolean result, so a failed write goes unnoticed.
        // The same editor stays cached and collects the next batch of changes.
        getEditor().commit();
    }

    /**
     * Convenience method. Retrieves the user's stored email address. If none is stored, it returns an empty String.
     * @return String
     */
    public String getEmail() {
        return sharedPreferences.getString(KEY_EMAIL, "");
    }

    /**
     * Convenience method. Retrieves the user's stored first name. If none is stored, it returns an empty String.
     * @return String
     */
    public String getFirstName() {
        return sharedPreferences.getString(KEY_FIRSTNAME, "");
    }

    /**
     * Convenience method. Retrieves the user's stored last name. If none is stored, it returns an empty String.
     * @return String
     */
    public String getLastName() {
        return sharedPreferences.getString(KEY_LASTNAME, "");
    }
    
    /**
     * Convenience method. Retrieves the user's stored first and last name, separated by a space.
     * @return String
     */
    public String getFullName() {
        // Missing parts are not skipped. An empty first and last name give " ", and "Ann" with no
        // last name gives "Ann ".
        return getFirstName() + " " + getLastName();
    }

    /**
     * Convenience method. Set the email address to the given string
     * @param email String
     */
    public void setEmail(String email) {
        // Passing null to putString removes the key, so getEmail() then returns "". Whitespace is
        // trimmed before storing.
        getEditor().putString(KEY_EMAIL, email != null ? email.trim() : null);
    }

    /**
     * Convenience method. Retrieves the user's stored phone number. If none is stored, it returns an empty String.
     * @return String
     */
    public String getPhoneNumber() {
        return sharedPreferences.getString(KEY_PHONE_NUMBER, "");
    }
    
    /**
     * Convenience method. Retrieves the user's stored phone number if it is stored and confirmed,
     * otherwise the phone number reported by the device.
     * @return String
     */
    public String getPhoneNumber(Context context) {
        // An unconfirmed or empty stored number is ignored in favour of the device number. The
        // device number may be null or empty.
        return isPhoneNumberStored() ? getPhoneNumber() : getPhoneNumberFromDevice(context);
    }

    /**
     * Convenience method. Retrieves whether the users phone number has been confirmed as their registered number
     * @return boolean
     */
    public boolean isPhoneNumberConfirmed() {
        return sharedPreferences.getBoolean(KEY_PHONE_NUMBER_CONFIRMED, false);
    }

    /**
     * Convenience method. Sets whether the users phone number has been confirmed as their registered number
     * @param confirmed boolean
     */
    public void setPhoneNumberConfirmed(boolean confirmed) {
        getEditor().putBoolean(KEY_PHONE_NUMBER_CONFIRMED, confirmed);
    }

    /**
     * Convenience method. Retrieves whether the email warning has been shown
     * @return boolean
     */
    public boolean isEmailWarningShown() {
        return sharedPreferences.getBoolean(KEY_EMAIL_WARNING, false);
    }

    /**
     * Convenience method. Sets whether the email warning has been shown
     * @param shown boolean
     */
    public void setEmailWarningShown(boolean shown) {
        getEditor().putBoolean(KEY_EMAIL_WARNING, shown);
    }

    /**
     * Convenience method. Set the phone number to the given string
     * @param phoneNumber String
     */
    public void setPhoneNumber(String phoneNumber) {
        getEditor().putString(KEY_PHONE_NUMBER, phoneNumber != null ? phoneNumber.trim() : null);
    }

    /**
     * Convenience method. Set the last name to the given string
     * @param lastname String
     */
    public void setLastName(String lastname) {
        // There is no null check here, unlike setEmail, so callers must pass a non-null last name
        // or a NullPointerException is thrown.
        getEditor().putString(KEY_LASTNAME, lastname.trim());
    }

    /**
     * Convenience method. Set the first name to the given string
     * @param firstname String
     */
    public void setFirstName(String firstname) {
        // There is no null check here either, so callers must pass a non-null first name.
        getEditor().putString(KEY_FIRSTNAME, firstname.trim());
    }

    /**
     * Retrieves the device's phone number using the provided {@link Context}
     * @param context {@link Context}
     * @return String phone number
     */
    public String getPhoneNumberFromDevice(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));

        // Returns null when the telephony service is unavailable. getLine1Number() itself can also
        // return null or an empty string.
        return telephonyManager != null ? telephonyManager.getLine1Number() : null;
    }

    /**
     * Returns true if a non-empty, confirmed phone number is stored in the preferences
     * @return boolean
     */
    public boolean isPhoneNumberStored() {
        String phoneNumber = getPhoneNumber();
        boolean confirmed = isPhoneNumberConfirmed();

        // Both conditions are required: a non-empty number that has not been confirmed does not
        // count as stored.
        return phoneNumber != null && !"".equals(phoneNumber) && confirmed;
    }

    /**
     * Returns true if a non-empty email address is stored in the preferences
     * @return boolean
     */
    public boolean isEmailStored() {
        String email = getEmail();

        return email != null && !"".equals(email);
    }

    /**
     * Returns true if a non-empty first name and last name is stored in the preferences
     * @return boolean
     */
    public boolean isNameStored() {
        String firstName = getFirstName();
        String lastName = getLastName();

        // Both names must be non-empty; a first name alone is not enough.
        return (firstName != null && !"".equals(firstName)) && (lastName != null && !"".equals(lastName));
    }

    /**
     * Validates a phone number: a non-empty number must be 8 characters long after trimming.
     * Null or empty input returns emptyAllowed.
     * @param phoneNumber String phone number
     * @param emptyAllowed boolean, set to true if an empty string is to be considered valid.
     * @return boolean, true if the phone number is valid
     */
    public static boolean isPhoneNumberValid(String phoneNumber, boolean emptyAllowed) {
        // Whitespace-only input is treated the same as null or empty.
        if (phoneNumber != null && !phoneNumber.trim().equals("")) {
            // Any eight characters pass, digits or not, and a country prefix makes the number too
            // long. For example, "  12345678 " is valid, while "+4712345678" (11 characters) is
            // not.
            return phoneNumber.trim().length() == 8;
        } else {
            return emptyAllowed;
        }
    }

    /**
     * Convenience method. Returns whether the user's email address should be sent a receipt
     * @return boolean
     */
    public boolean shouldSendEmailReceipt() {
        return sharedPreferences.getBoolean(KEY_SEND_RECEIPT, false);
    }

    /**
     * Convenience method. Sets whether the user's email address should be sent a receipt
     * @param sendEmailReceipt boolean
     */
    public void setShouldSendEmailReceipt(boolean sendEmailReceipt) {
        getEditor().putBoolean(KEY_SEND_RECEIPT, sendEmailReceipt);
    }

    /**
     * Returns whether the user wants their trips to be stored locally
     * @return boolean
     */
    public boolean shouldStoreTrips() {
        // Defaults to true, so trips are stored until the user turns this off.
        return sharedPreferences.getBoolean(KEY_STORE_TRIPS, true);
    }

    /**
     * Sets whether the user wants their trips to be stored locally
     * @param shouldStoreTrips boolean
     */
    public void setShouldStoreTrips(boolean shouldStoreTrips) {
        getEditor().putBoolean(KEY_STORE_TRIPS, shouldStoreTrips);
    }

    /**
     * Returns whether the application should display a warning if during the rides the user has disabled Location Services
     * @return boolean
     */
    public boolean shouldDisplayGpsDisabledWarning() {
        // Defaults to true, so the warning is shown until it is turned off.
        return sharedPreferences.getBoolean(KEY_DISPLAY_GPS_DISABLED_WARNING, true);
    }

    /**
     * Sets whether the application should display a warning if during the rides the user has disabled Location Services
     * @param shouldDisplayGpsDisabledWarning boolean
     */
    public void setShouldDisplayGpsDisabledWarning(boolean shouldDisplayGpsDisabledWarning) {
        getEditor().putBoolean(KEY_DISPLAY_GPS_DISABLED_WARNING, shouldDisplayGpsDisabledWarning);
    }

    /**
     * Validates the given a email String to ensure that it meets the required format. If null String
     * is passed in, this function returns the value supplied for allowEmpty. If an empty String is
     * provided, this function returns the allowEmpty boolean.
     * @param email String email address
     * @param allowEmpty boolean, set to true if an empty string is to be considered valid.
     * @return boolean, true if the email address is valid
     */
    public static boolean isEmailValid(String email, boolean allowEmpty) {
        if (email != null && !email.trim().equals("")) {
            return (email.trim().length() >= 5 && email.contains("@") && email.contains("."));
        } else {
            return allowEmpty;
        }
    }
}
