/*
 * Robolectric tests of the summons screen. The drukuj helper opens the screen from the main
 * screen, finds client ABC123, picks a contract by spinner position and taps send. With a contract
 * the printout names the loan; a test camera returns a rotated photo, and the queued SavePrewentka
 * must carry the loan, the client code, the printed text and an upright photo. Without a contract
 * the general summons is printed.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import braga.cobrador.AppTest;
import braga.cobrador.R;
import braga.cobrador.dao.OfflineDAO;

/** Job 24: a summons left at the client's door, printed, photographed and queued. */
public class PrewentkaActivityTest extends AppTest {

    /** Client ABC123 found, the contract at this spinner position chosen, the print tapped. */
    private PrewentkaActivity drukuj(int umowa) throws Exception {
        // Opening goes through the main screen's own click handler, and nextScreen returns the
        // activity that handler started.
        signIn().onClickStartPrewentka(null);
        PrewentkaActivity prewentka = nextScreen();
        ((EditText) prewentka.findViewById(R.id.prewentka_edit_client_code)).setText("ABC123");
        prewentka.onClickSearchKlient(null);
        ((Spinner) prewentka.findViewById(R.id.prewentka_select_object)).setSelection(umowa);
        later();
        prewentka.onClickSendPrewentka(null);
        idle();
        return prewentka;
    }

    @Test
    public void printsTheSummonsForALoanAndQueuesItWithThePhotoTurnedUpright() throws Exception {
        // A camera activity is registered for ACTION_IMAGE_CAPTURE with the default category, so
        // the screen can resolve a capture intent after printing.
        ComponentName aparat = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(aparat);
        IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(aparat, f);

        PrewentkaActivity prewentka = drukuj(1);

        assertTrue(paper(), paper().contains("ABC123") && paper().contains("pożyczki P/1001"));
        // The capture request the screen started is taken here, and its intent is answered further
        // down.
        ShadowActivity.IntentForResult aparatu = shadowOf(prewentka).getNextStartedActivityForResult();
        // A 40x30 landscape JPEG is written to the path the screen chose for the photo and tagged
        // ROTATE_90 in EXIF, so it only looks upright once turned.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(prewentka.currentPhotoPath));
        ExifInterface exif = new ExifInterface(prewentka.currentPhotoPath);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(prewentka).receiveResult(aparatu.intent, Activity.RESULT_OK, new Intent());
        // The summons sits in the offline queue, and this call sends it to the server.
        OfflineDAO.synchonize();
        idle();

        JSONObject p = server.received("SavePrewentka").get(0).getJSONObject("prewentka");
        assertEquals("1001", p.getString("idPozyczka"));
        assertEquals("ABC123", p.getString("kodKlienta"));
        assertTrue(p.getString("printContent").contains("pożyczki"));
        BufferedImage foto = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(p.getJSONObject("foto").getString("zdjecieBin"))));
        // The received photo is 768x1024, portrait with the same 3:4 ratio as the 30x40 image you
        // get by turning the 40x30 original upright.
        assertEquals(768, foto.getWidth());
        assertEquals(1024, foto.getHeight());
    }

    @Test
    public void withoutAContractPrintsTheGeneralSummons() throws Exception {
        // Spinner position 0 means no contract, so the general text is printed with no mention of
        // amounts due.
        drukuj(0);
        assertTrue(paper(), paper().contains("Wzywamy do kontaktu w Pani/Pana sprawie.") && !paper().contains("należności"));
    }
}
