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

public class PapierowePotwierdzanieEmailActivityTest extends OnlineTest {

    private PapierowePotwierdzanieEmailActivity search(String kod) throws Exception {
        PapierowePotwierdzanieEmailActivity a = open("Papierowe potwierdzenie danych");
        type(a, R.id.teleadresowe_edit_client_code, kod);
        tap(a, "Szukaj");
        return a;
    }

    @Test
    public void printsTheFormTakesAPhotoAndQueuesTheContactData() throws Exception {
        ComponentName aparat = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(aparat);
        IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(aparat, f);

        PapierowePotwierdzanieEmailActivity a = search("NAK001");
        assertEquals("nak001@mail.example", ((TextView) a.findViewById(R.id.teleadresowe_klient_edit_email)).getText().toString());
        type(a, R.id.teleadresowe_klient_edit_email, "Nowy@Mail.example");
        tap(a, "Drukuj oświadczenie i zrób zdjęcie");
        assertTrue(paper(), paper().contains("nowy@mail.example"));

        ShadowActivity.IntentForResult aparatu = shadowOf(a).getNextStartedActivityForResult();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(a.currentPhotoPath));
        shadowOf(a).receiveResult(aparatu.intent, Activity.RESULT_OK, new Intent());
        SynchronizeService.sync();
        idle();
        JSONObject dane = server.received("/saveDaneTeleadresowe").get(0);
        assertEquals("nowy@mail.example", dane.getString("email"));
        assertEquals("600100200", dane.getString("telefon"));
        assertTrue(dane.getJSONObject("foto").getString("zdjecieBin").length() > 100);
    }

    @Test
    public void refusesAClientNotAllowedOnPaperAndABadPhone() throws Exception {
        PapierowePotwierdzanieEmailActivity a = search("ABC123");
        assertEquals("Nie można uruchomić potwierdzenia danych na papierze dla tego klienta", dialog());
        type(a, R.id.teleadresowe_edit_client_code, "NAK001");
        tap(a, "Szukaj");
        TextView telefon = a.findViewById(R.id.teleadresowe_klient_edit_telefon);
        telefon.setText("12");
        tap(a, "Drukuj oświadczenie i zrób zdjęcie");
        assertEquals("Numer telefonu jest niepoprawny", telefon.getError().toString());
        assertEquals("", paper());
    }
}
