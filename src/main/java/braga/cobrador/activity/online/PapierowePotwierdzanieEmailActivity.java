/*
 * Looks up a client by code, lets the operator correct the client's email and phone, prints a
 * statement with WydrukDaneTeleadresowe, then photographs it and sends the data with the photo. A
 * search tap fetches the client asynchronously and, if paper confirmation is allowed, fills and
 * reveals the second-step form. A send tap validates the fields, prints, and starts the camera.
 * The camera result arrives in onActivityResult, which shrinks, rotates and Base64-encodes the
 * photo and only then registers the operation. The fields daneTeleAdresowe, currentPhotoPath and
 * imageUri carry state from the send tap to the camera result, and isSended blocks a second send
 * once one is registered.
 */
package braga.cobrador.activity.online;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApi2Client;
import braga.cobrador.comm.ResponseHandler;
import braga.cobrador.comm.ResponseInfo;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.DaneTeleAdresowe;
import braga.cobrador.model.Foto;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.print.BTWydruk;
import braga.cobrador.print.WydrukDaneTeleadresowe;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PapierowePotwierdzanieEmailActivity extends AppCompatActivity {

    EditText editKodKlienta;
    /**
     * Built anew on each accepted send tap and read again in onActivityResult, so it must still
     * hold that send's data when the camera returns.
     */
    DaneTeleAdresowe daneTeleAdresowe;
    Klient klient;
    LinearLayout layoutDrugiKrok;
    /**
     * Absolute path of the temp file the camera writes into; set by createImageFile, read for EXIF
     * orientation and deleted after encoding.
     */
    String currentPhotoPath;
    /**
     * Content URI for the same file, handed to the camera as EXTRA_OUTPUT; the captured bitmap is
     * loaded back through it.
     */
    Uri imageUri;
    /**
     * Ties the startActivityForResult call in dispatchTakePictureIntent to its branch in
     * onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * elapsedRealtime of the last accepted send tap, used for the 3-second debounce.
     */
    private long mLastClickTime = 0;
    /**
     * Becomes true in registerOperation and is copied into each new DaneTeleAdresowe, so
     * isOperacjaOK refuses every later send in this activity instance.
     */
    private boolean isSended = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_papierowe_potwierdzanie_email);
    }


    /**
     * Called from onResume, so each resume, including the return from the camera app, looks the
     * views up again, reapplies the filters and hides the second step until another search.
     */
    protected void initWidgets() {
        editKodKlienta = findViewById(R.id.teleadresowe_edit_client_code);
        editKodKlienta.setFilters(new InputFilter[]{new InputFilter.AllCaps()});


        EditText editEmail = findViewById(R.id.teleadresowe_klient_edit_email);

        // Extends AllCaps but overrides filter to lowercase each inserted chunk, so typed, pasted
        // or set text enters the email field in lower case.
        InputFilter emailFilter = new InputFilter.AllCaps() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return String.valueOf(source).toLowerCase();
            }
        };
        editEmail.setFilters(new InputFilter[]{emailFilter});

        layoutDrugiKrok = findViewById(R.id.teleadresowe_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);

        editKodKlienta.requestFocus();
    }


    @Override
    protected void onResume() {
        super.onResume();
        initWidgets();
        editKodKlienta.requestFocus();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }


    public void onClickSearchKlient(View view) {
        try {
            // Hidden first so the previous client's form is not shown while the new lookup runs.
            layoutDrugiKrok.setVisibility(View.GONE);

            String kod = editKodKlienta.getText().toString().toUpperCase();

            if (kod.length() == 0) {
                editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                editKodKlienta.requestFocus();
            } else {
                CobradorApi2Client client = new CobradorApi2Client();

                // The lookup is asynchronous; the form is only touched inside these callbacks.
                client.getKlient(kod, new ResponseHandler() {

                    @Override
                    public void handleResponse(ResponseInfo ri) {
                        try {
                            // klient is replaced before parsing; the form appears only when
                            // parsing succeeds and the flag below allows paper confirmation.
                            klient = new Klient();
                            JSONObject jObject = new JSONObject(ri.response);
                            klient.updateFromJSON(jObject.getJSONObject("klient"));


                            if (klient.czyMoznaPotwierdzicPapierowo) {
                                prepareForm(klient);
                            } else {
                                showMeessage(getResources().getString(R.string.nie_mozna_uruchomic_potwierdznia_papierem));
                                editKodKlienta.requestFocus();
                            }
                        } catch (JSONException e) {
                            showMeessage(e.getMessage());
                        }


                    }

                    @Override
                    public void handleException(ResponseInfo ri) {
                        // Lookup errors use the dismiss-only dialog, so the operator can correct
                        // the code and search again.
                        showMeessage(ri.getError().description);
                    }
                });
            }
        } catch (BrakDanychException ex) {
            // A BrakDanychException raised while starting the lookup is shown as an unknown-client
            // error on the code field.
            editKodKlienta.setError(getResources().getString(R.string.no_client_found));
            editKodKlienta.requestFocus();
        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    private void prepareForm(Klient klient) {

        // When checkBase returns false nothing is filled and the second step stays hidden.
        if (ConditionsChecker.checkBase(this, this)) {
            TextView tEmail = findViewById(R.id.teleadresowe_klient_edit_email);
            tEmail.setText(klient.email);

            TextView tTel = findViewById(R.id.teleadresowe_klient_edit_telefon);
            tTel.setText(klient.telefon);

            TextView tHitelbox = findViewById(R.id.teleadresowe_klient_edit_email_hitelbox);
            tHitelbox.setText(klient.getEmailHitelbox());

            layoutDrugiKrok.setVisibility(View.VISIBLE);
        }
    }


    public void onClickSendDaneAdresowe(View view) {
        // A tap at 12 500 ms after one accepted at 10 000 ms is ignored (2 500 < 3000);
        // mLastClickTime is not updated, so a tap at 13 100 ms passes.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        daneTeleAdresowe = new DaneTeleAdresowe();
        // Copying the activity flag lets isOperacjaOK reject the send once a registration has
        // happened.
        daneTeleAdresowe.isSended = isSended;

        // Same Klient object as the activity field, so the email and phone edits below also change
        // klient.
        daneTeleAdresowe.klient = klient;

        TextView tEmail = findViewById(R.id.teleadresowe_klient_edit_email);
        daneTeleAdresowe.klient.email = tEmail.getText().toString();

        TextView tTel = findViewById(R.id.teleadresowe_klient_edit_telefon);
        daneTeleAdresowe.klient.telefon = tTel.getText().toString();

        daneTeleAdresowe.foto = new Foto();


        // Order is validate, print, then photograph; if printing throws, the alert closes the
        // activity on OK and the camera is never started.
        if (isOperacjaOK(daneTeleAdresowe)) {
            try {
                BTWydruk b = new WydrukDaneTeleadresowe(daneTeleAdresowe);
                b.decorate();
                b.print(this);

                // A fixed login-based name; the file on disk gets random digits from
                // createTempFile, so the two names differ.
                daneTeleAdresowe.foto.nazwaPliku = Uzytkownik.getCurrentUser().login + ".cobrador.jpg";
                dispatchTakePictureIntent(Uzytkownik.getCurrentUser().login + ".cobrador");

            } catch (Throwable ex) {
                Telemetry.telemetryException("WyplataActivity", ex);
                showAlert(ex.getMessage());
            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                try {
                    // Full-size image read through the content URI the camera wrote to.
                    Bitmap bOriginal = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);

                    // the content URI path is not a filesystem path; use the file created for the capture
                    int rotate = getCameraPhotoOrientation(currentPhotoPath);

                    // Scaled to exactly 1024x768 whatever the source aspect ratio, then rotated: a
                    // 4000x3000 shot with EXIF rotate 90 ends up 768x1024.
                    Bitmap bResised = Bitmap.createScaledBitmap(bOriginal, 1024, 768, true);

                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    bResised = Bitmap.createBitmap(bResised, 0, 0, bResised.getWidth(), bResised.getHeight(), matrix, true);

                    ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                    // JPEG at quality 85; Base64.DEFAULT inserts line breaks into the encoded
                    // text.
                    bResised.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayBitmapStream);
                    byte[] b = byteArrayBitmapStream.toByteArray();
                    daneTeleAdresowe.foto.zdjecieBin = Base64.encodeToString(b, Base64.DEFAULT);

                    // The temp file is deleted only after encoding succeeds; an exception above
                    // leaves it in the app's pictures directory.
                    File f = new File(currentPhotoPath);
                    f.delete();

                } catch (FileNotFoundException ex) {
                    // Failures are only logged; zdjecieBin is not assigned, so the check below
                    // reports the missing photo.
                    Log.wtf("CobradorLog", ex.getMessage());
                } catch (IOException ex) {
                    Log.wtf("CobradorLog", ex.getMessage());
                } catch (Throwable ex) {
                    Log.wtf("CobradorLog", ex.getMessage());
                    ex.printStackTrace();
                }
            }

            // Only a photo read into the Foto is saved; a cancelled capture or a photo that could
            // not be read saves nothing, so the statement can be photographed again.
            if (daneTeleAdresowe.foto.zdjecieBin != null) {
                registerOperation(daneTeleAdresowe);
            } else {
                showMeessage("Brak zdjęcia oświadczenia - dane nie zostały zapisane");
            }
        }

    }


    /**
     * Maps the EXIF orientation tag to clockwise degrees; only the 90, 180 and 270 rotations are
     * recognised, any other value, including a missing tag read as NORMAL, gives 0, and an
     * exception such as an unreadable file also gives 0, leaving the photo unrotated.
     */
    public int getCameraPhotoOrientation(String filepath) {
        int rotate = 0;
        try {
            File imageFile = new File(filepath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                default:
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }


    private void registerOperation(DaneTeleAdresowe daneTeleAdresowe) {
        // Both flags are set before the request; no response handler is passed to
        // saveDaneTeleadresowe, so its outcome is not seen here.
        isSended = daneTeleAdresowe.isSended = true;

        CobradorApi2Client apiCobrClient = new CobradorApi2Client();
        apiCobrClient.saveDaneTeleadresowe(daneTeleAdresowe);
    }


    /**
     * Checks run in order and the first failure returns false; the login and already-sent failures
     * use showAlert, which closes the activity on OK, while field failures set an inline error and
     * focus.
     */
    protected Boolean isOperacjaOK(DaneTeleAdresowe daneTeleAdresowe) {

        if (!Uzytkownik.isLogIn()) {
            showAlert(getResources().getString(R.string.not_logged_in));
            return false;
        }

        if (daneTeleAdresowe.isSended) {
            showAlert(getResources().getString(R.string.oswiadcznie_zostalo_juz_wydrukowana));
            return false;
        }

        // An empty email is accepted; a non-empty one must pass isEmailValid.
        if (!((EditText) findViewById(R.id.teleadresowe_klient_edit_email)).getText().toString().isEmpty() &&
                !Utils.isEmailValid(((EditText) findViewById(R.id.teleadresowe_klient_edit_email)).getText().toString())) {
            ((EditText) findViewById(R.id.teleadresowe_klient_edit_email)).requestFocus();
            ((EditText) findViewById(R.id.teleadresowe_klient_edit_email)).setError("Adres email jest niepoprawny");

            return false;
        }

        String tel = ((EditText) findViewById(R.id.teleadresowe_klient_edit_telefon)).getText().toString();

        // The phone must pass either the mobile or the landline check.
        if (!Utils.isMobile(tel) && !Utils.isLandingPhoneNumber(tel)) {
            ((EditText) findViewById(R.id.teleadresowe_klient_edit_telefon)).requestFocus();
            ((EditText) findViewById(R.id.teleadresowe_klient_edit_telefon)).setError("Numer telefonu jest niepoprawny");

            return false;
        }

        return true;
    }


    /**
     * Closes the activity when OK is pressed, unlike showMeessage, which only dismisses.
     */
    private void showAlert(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert);
        b.setTitle("Alert");
        b.setMessage(msg);
        b.setIcon(R.drawable.ic_error_red_24dp);

        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });

        b.show();
    }


    private void showMeessage(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert);
        b.setTitle("Alert");
        b.setMessage(msg);
        b.setIcon(R.drawable.ic_error_red_24dp);

        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        b.show();
    }


    /**
     * When no camera app resolves or the file cannot be created, nothing is started, so no result
     * arrives and nothing is registered even though printing has already happened.
     */
    private void dispatchTakePictureIntent(String filePrefix) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile(filePrefix);
            } catch (IOException ex) {
            }

            if (photoFile != null) {
                // The authority must match a FileProvider declared in the manifest; otherwise
                // getUriForFile throws IllegalArgumentException, which the Throwable handler in
                // onClickSendDaneAdresowe catches.
                Uri photoURI = FileProvider.getUriForFile(this,"com.example.android.fileprovider", photoFile );
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                imageUri = photoURI;
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }


    private File createImageFile(String prefix) throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Lives in app-specific external storage; createTempFile puts random digits between the
        // prefix and ".jpg", so repeated captures never share a file.
        File image = File.createTempFile(prefix, ".jpg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

}
