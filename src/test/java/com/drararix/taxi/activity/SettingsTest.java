/*
 * Drives the settings screen inside the running MainActivity, then calls TaxiSettings' static
 * checks directly. The first test edits the name, email and phone number through their dialogs and
 * toggles two checkboxes. It then returns to the main screen and reads the values back through a
 * new TaxiSettings, and finally saves a search query and clears the log. The other tests feed the
 * validators edge inputs and show that a phone number counts as stored only after its confirmation
 * is committed.
 */
package com.drararix.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.drararix.taxi.Host;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.settings.TaxiSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen and the checks that TaxiSettings makes of what is typed.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Fills a text field in a dialog; the cast fails if the id names a view that is not an
     * EditText.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void settingsKeepNameEmailPhoneAndBoxesAndClearTheSearchHistory() throws Exception {
        MainActivity main = Host.main();
        SettingsActivity screen = Host.tab(main, "settings");
        screen.findViewById(R.id.layout_name).performClick();
        OrderTest.enterName(screen);
        assertEquals("Kari Nordmann", ((TextView) screen.findViewById(R.id.text_name)).getText());

        screen.findViewById(R.id.layout_email).performClick();
        Dialog email = shadowOf(screen).getDialogById(SettingsActivity.DIALOG_EMAIL);
        // An address without a dot is refused, so the dialog must still be showing after OK.
        type(email, R.id.edittext_email, "kari@example");
        email.findViewById(R.id.button_ok).performClick();
        assertTrue(email.isShowing());
        type(email, R.id.edittext_email, "kari@example.com");
        email.findViewById(R.id.button_ok).performClick();

        screen.findViewById(R.id.layout_phone_number).performClick();
        Dialog phone = shadowOf(screen).getDialogById(SettingsActivity.DIALOG_PHONE_NUMBER);
        // A confirmation that differs from the number keeps the dialog open; making the two match
        // lets OK close it.
        type(phone, R.id.edittext_phone_number, "12345678");
        type(phone, R.id.edittext_phone_number_confirm, "12345679");
        phone.findViewById(R.id.button_ok).performClick();
        assertTrue(phone.isShowing());
        type(phone, R.id.edittext_phone_number_confirm, "12345678");
        phone.findViewById(R.id.button_ok).performClick();
        assertFalse(phone.isShowing());

        // Each click toggles its box, so the assertions below hold only if the receipt box starts
        // off and trip storage starts on.
        screen.findViewById(R.id.checkbox_email_receipt).performClick();
        screen.findViewById(R.id.checkbox_store_trips).performClick();
        Host.backToMain();
        // The values are read through a new TaxiSettings after leaving the screen, so they must
        // have been saved rather than only held by the screen.
        TaxiSettings settings = new TaxiSettings(main);
        assertEquals("Kari Nordmann", settings.getFullName());
        assertEquals("kari@example.com", settings.getEmail());
        assertTrue(settings.isPhoneNumberStored());
        assertTrue(settings.shouldSendEmailReceipt());
        assertFalse(settings.shouldStoreTrips());

        MainActivity.saveQuery(main, "Storgata 10");
        // The suggestion count is polled with Host.waitFor rather than read once, both for the
        // saved query to appear and for the clear to take effect.
        Host.waitFor(() -> OrderTest.suggestions(main, "s").getCount() == 1);
        screen.findViewById(R.id.button_clear_log).performClick();
        Host.waitFor(() -> OrderTest.suggestions(main, "s").getCount() == 0);
    }

    @Test
    public void aPhoneNumberIsEightCharactersAndCountsAsStoredOnlyOnceConfirmed() throws Exception {
        // Surrounding spaces are ignored, so "  12345678 " passes, while a country prefix or only
        // seven digits fail.
        assertTrue(TaxiSettings.isPhoneNumberValid("  12345678 ", false));
        assertFalse(TaxiSettings.isPhoneNumberValid("+4712345678", true));
        assertFalse(TaxiSettings.isPhoneNumberValid("1234567", true));
        // With the second argument true, blank input passes; null fails when it is false.
        assertTrue(TaxiSettings.isPhoneNumberValid("   ", true));
        assertFalse(TaxiSettings.isPhoneNumberValid(null, false));

        TaxiSettings settings = new TaxiSettings(Host.main());
        settings.setPhoneNumber("12345678");
        settings.commitChanges();
        // Committing the number alone leaves it not stored; only committing the confirmed flag as
        // well makes isPhoneNumberStored true.
        assertFalse(settings.isPhoneNumberStored());
        settings.setPhoneNumberConfirmed(true);
        settings.commitChanges();
        assertTrue(settings.isPhoneNumberStored());
    }

    @Test
    public void anEmailNeedsFiveCharactersAnAtAndADot() {
        assertTrue(TaxiSettings.isEmailValid("a@b.c", false));
        assertFalse(TaxiSettings.isEmailValid("a@bc", false));
        assertFalse(TaxiSettings.isEmailValid("ab.cd", false));
        assertTrue(TaxiSettings.isEmailValid("", true));
        assertFalse(TaxiSettings.isEmailValid(null, false));
    }
}
