package braga.cobrador.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import braga.cobrador.R;
import braga.cobrador.services.SynchronizeService;

/**
 * Tests paper confirmation of contact data. A client is searched, the statement is printed and the
 * camera is started for a result, and with a photo the data is sent to /saveDaneTeleadresowe on
 * the next sync. aparat must register a camera activity before the print tap. printAndPhoto
 * answers the camera request itself and writes the photo file first when asked.
 */
public class PapierowePotwierdzanieEmailActivityTest extends OnlineTest {

    private PapierowePotwierdzanieEmailActivity search(String kod) throws Exception {
        PapierowePotwierdzanieEmailActivity a = open("Papierowe potwierdzenie danych");
        type(a, R.id.teleadresowe_edit_client_code, kod);
        tap(a, "Szukaj");
        return a;
    }

    /** The phone has a camera app. */
    private void aparat() throws Exception {
        // Registers an activity with an ACTION_IMAGE_CAPTURE filter in the DEFAULT category, so
        // the shadow package manager can resolve the screen's camera intent.
        ComponentName aparat = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(aparat);
        IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(aparat, f);
    }

    /** Prints the statement and answers the camera with this result, a photo written first when asked. */
    private void printAndPhoto(PapierowePotwierdzanieEmailActivity a, int result, boolean photo) throws Exception {
        tap(a, "Drukuj oświadczenie i zrób zdjęcie");
        // The camera intent is taken from those the screen started for a result, so the tap must
        // have started one.
        ShadowActivity.IntentForResult aparatu = shadowOf(a).getNextStartedActivityForResult();
        // A 40x30 RGB JPEG is written to the screen's photo path before the result is delivered,
        // so the saved record has image bytes; the tests want more than 100 characters of
        // zdjecieBin.
        if (photo) ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(a.currentPhotoPath));
        shadowOf(a).receiveResult(aparatu.intent, result, new Intent());
    }

    @Test
    public void printsTheFormTakesAPhotoAndQueuesTheContactData() throws Exception {
        aparat();
        PapierowePotwierdzanieEmailActivity a = search("NAK001");
        assertEquals("nak001@mail.example", ((TextView) a.findViewById(R.id.teleadresowe_klient_edit_email)).getText().toString());
        type(a, R.id.teleadresowe_klient_edit_email, "Nowy@Mail.example");
        printAndPhoto(a, Activity.RESULT_OK, true);
        assertTrue(paper(), paper().contains("nowy@mail.example"));
        SynchronizeService.sync();
        idle();
        JSONObject dane = server.received("/saveDaneTeleadresowe").get(0);
        assertEquals("nowy@mail.example", dane.getString("email"));
        // The phone comes from the client's existing data, since none was typed.
        assertEquals("600100200", dane.getString("telefon"));
        assertTrue(dane.getJSONObject("foto").getString("zdjecieBin").length() > 100);
    }

    @Test
    public void savesTheDataOnlyWithAPhotoAndOnlyOnce() throws Exception {
        aparat();
        PapierowePotwierdzanieEmailActivity a = search("NAK001");
        // A cancelled camera with no file saves nothing and says so, and the retry with a photo
        // then saves.
        printAndPhoto(a, Activity.RESULT_CANCELED, false);
        assertEquals("Brak zdjęcia oświadczenia - dane nie zostały zapisane", dialog());
        printAndPhoto(a, Activity.RESULT_OK, true);
        // A new search and a second print are refused as already printed, so only one record
        // reaches the server.
        tap(a, "Szukaj");
        tap(a, "Drukuj oświadczenie i zrób zdjęcie");
        assertEquals(a.getString(R.string.oswiadcznie_zostalo_juz_wydrukowana), dialog());
        SynchronizeService.sync();
        idle();
        assertEquals(1, server.received("/saveDaneTeleadresowe").size());
        assertTrue(server.received("/saveDaneTeleadresowe").get(0).getJSONObject("foto").getString("zdjecieBin").length() > 100);
    }

    @Test
    public void refusesAClientNotAllowedOnPaperAndABadPhone() throws Exception {
        PapierowePotwierdzanieEmailActivity a = search("ABC123");
        assertEquals("Nie można uruchomić potwierdzenia danych na papierze dla tego klienta", dialog());
        type(a, R.id.teleadresowe_edit_client_code, "NAK001");
        tap(a, "Szukaj");
        TextView telefon = a.findViewById(R.id.teleadresowe_klient_edit_telefon);
        // A two-digit phone is refused on the field before anything is printed.
        telefon.setText("12");
        tap(a, "Drukuj oświadczenie i zrób zdjęcie");
        assertEquals("Numer telefonu jest niepoprawny", telefon.getError().toString());
        assertEquals("", paper());
    }
}
