/*
 * Checks the helper rules the screens rely on: Polish amounts in words, money text that parses
 * back in any locale, date strings that share one format, phone and e-mail checks, and
 * ConditionsChecker.checkBase asking for the base permissions. These are plain calls, except
 * checkBase, which needs a Robolectric activity.
 */
package braga.cobrador.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the jobs rest on: amounts in words on the printed annexes, money text that parses back,
 * the contact-data checks and the permissions every operation starts with.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * The nouns follow the Polish counts. 1 takes "złoty"/"grosz". 2 to 4 take "złote"/"groszy",
     * also after tens, as 22 shows. Other counts, such as 101 and 12300, take "złotych". A single
     * thousand is "tysiąc" with no "jeden", and zero grosze are still written out.
     */
    @Test
    public void kwotaSlownieUsesPolishFormsOfZlotyGroszAndThousands() {
        assertEquals("jeden złoty jeden grosz", KwotaSlownie.translacja(1.01));
        assertEquals("dwa złote dwanaście groszy", KwotaSlownie.translacja(2.12));
        assertEquals("dwadzieścia dwa złote zero groszy", KwotaSlownie.translacja(22.0));
        assertEquals("sto jeden złotych czterdzieści pięć groszy", KwotaSlownie.translacja(101.45));
        assertEquals("tysiąc dwieście trzydzieści cztery złote pięćdziesiąt sześć groszy", KwotaSlownie.translacja(1234.56));
        assertEquals("dwanaście tysięcy trzysta złotych zero groszy", KwotaSlownie.translacja(12300.0));
        assertEquals("trzy miliony dwa tysiące pięć złotych dziewięćdziesiąt dziewięć groszy", KwotaSlownie.translacja(3002005.99));
    }

    @Test
    public void moneyHasADotInAnyLocaleAndDatesShareOneFormat() {
        // Germany writes a comma as the decimal separator, so this shows that formatMoney ignores
        // the default locale. The finally block restores the locale for later tests.
        Locale domyslny = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1234.50", Utils.formatMoney(1234.5));
            // 9.999 rounds up to "10.00", which parses back as 10.
            assertEquals(10.0, Double.parseDouble(Utils.formatMoney(9.999)), 0);
        } finally {
            Locale.setDefault(domyslny);
        }
        // currentData is year-month-day, and now() starts with the same date. Because a
        // zero-padded year-month-day string sorts in date order, tomorow compares greater as a
        // string.
        assertTrue(Utils.currentData().matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(Utils.currentData(), Utils.now().substring(0, 10));
        assertTrue(Utils.tomorow().compareTo(Utils.currentData()) > 0);
    }

    @Test
    public void contactChecksTellPolishMobileAndLandlineNumbersAndEmails() {
        assertTrue(Utils.isEmailValid("jan.kowalski@poczta.example"));
        assertFalse(Utils.isEmailValid("jan.kowalski@"));
        // Mobile numbers pass with spaces or a +48 prefix. A number starting 22 and one of eight
        // digits do not pass.
        assertTrue(Utils.isMobile("600 100 200"));
        assertTrue(Utils.isMobile("+48501234567"));
        assertFalse(Utils.isMobile("221234567"));
        assertFalse(Utils.isMobile("60010020"));
        // Landline numbers pass with dashes, while a mobile number and one with a leading 0 fail.
        assertTrue(Utils.isLandingPhoneNumber("22-123-45-67"));
        assertFalse(Utils.isLandingPhoneNumber("600100200"));
        assertFalse(Utils.isLandingPhoneNumber("021234567"));
    }

    @Test
    public void checkBaseAsksForLocationAndBluetoothUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] wymagane = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT};

        // Without the grants, checkBase returns false, shows a toast and asks for fine location,
        // coarse location and BLUETOOTH_CONNECT in that order.
        assertFalse(ConditionsChecker.checkBase(activity, activity));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertArrayEquals(wymagane, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(wymagane);
        // The reset keeps the first call's toast from passing for one from the second call. With
        // the grants given, the second call must show none.
        ShadowToast.reset();
        assertTrue(ConditionsChecker.checkBase(activity, activity));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
