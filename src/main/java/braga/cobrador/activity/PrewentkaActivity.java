/*
 * Two-step screen that prints a Prewentka for one of a client's objects, then photographs it and
 * sends it. Step one looks up a Klient by code through KlientDAO. If checkBase passes, it reveals
 * step two, whose spinner lists that client's objects from ClientArtefacts. Sending builds a
 * Prewentka, prints a BTWydruk and launches the camera. onActivityResult turns the photo into a
 * scaled, EXIF-rotated, base64 JPEG and calls registerOperation, which passes it to savePreventka.
 * The fields klient, prewentka, currentPhotoPath and imageUri carry state between these steps. The
 * last two must be set by createImageFile and dispatchTakePictureIntent before the camera result
 * arrives.
 */
package braga.cobrador.activity;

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
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Foto;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Leasing;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.model.Prewentka;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.print.BTWydruk;
import braga.cobrador.print.WydrukPrewentkaOgolna;
import braga.cobrador.print.WydrukPrewentkaSzczegolna;
import braga.cobrador.store.ClientArtefacts;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.SpinnerItemData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PrewentkaActivity extends AppCompatActivity {
    EditText editKodKlienta;
    LinearLayout layoutDrugiKrok;
    Spinner spinnerSelectObject;

    Klient klient;
    Prewentka prewentka;

    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    String currentPhotoPath;
    Uri imageUri;

    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prewentka);
    }

    /**
     * Called from onResume, so each time the screen comes back to the foreground, step two is
     * hidden again and the code field gets focus. That includes returning from the camera, because
     * onActivityResult runs just before onResume.
     */
    protected void initWidgets() {
        editKodKlienta = findViewById(R.id.prewentka_edit_client_code);
        // The filter uppercases text as it is typed; the toUpperCase in onClickSearchKlient also
        // covers text that bypasses the filter.
        editKodKlienta.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        layoutDrugiKrok = findViewById(R.id.prewentka_layout_second_step);
        layoutDrugiKrok.setVisibility(View.GONE);
        spinnerSelectObject = findViewById(R.id.prewentka_select_object);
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
            String kod = editKodKlienta.getText().toString().toUpperCase();
            // An empty code only marks the field; no lookup is made, and step two stays hidden.
            if (kod.length() == 0) {
                editKodKlienta.setError(getResources().getString(R.string.no_client_code));
                editKodKlienta.requestFocus();
            } else {
                // KlientDAO.get signals an unknown code with BrakDanychException, caught below as
                // "no client found". The result is kept in the field because onClickSendPrewentka
                // reads klient.kod later.
                klient = KlientDAO.get(kod);
                prepareForm(klient);
            }
        } catch (BrakDanychException e) {
            editKodKlienta.setError(getResources().getString(R.string.no_client_found));
            editKodKlienta.requestFocus();
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void prepareForm(Klient klient) {
        if (ConditionsChecker.checkBase(this, this)) {
            layoutDrugiKrok.setVisibility(View.VISIBLE);
            // The adapter is rebuilt for each search, so the spinner always lists the objects of
            // the client just found.
            spinnerSelectObject.setAdapter(ClientArtefacts.getLoanAndDepstForKlient(klient, this));
        }
    }

    public void onClickSendPrewentka(View view) {
        // Same 3-second guard as other screens: an accepted press at 10000 ms ignores another at
        // 12000 ms. This matters because each accepted press prints and opens the camera.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        try {
            prewentka = new Prewentka();
            prewentka.foto = new braga.cobrador.model.Foto();
            // All three object fields get getDummmy values first, so the kinds not chosen in the
            // spinner are never null; the branch below overwrites just one of them.
            prewentka.pozyczka = Pozyczka.getDummmy();
            prewentka.wierzytelnosc = Wierzytelnosc.getDummmy();
            prewentka.leasing = Leasing.getDummmy();
            // If no client has been found yet, klient is null here. The exception then lands in
            // the outer catch, whose alert closes the screen.
            prewentka.kodKlienta = klient.kod;

            BTWydruk wydruk = null;
            SpinnerItemData spinnerItemData = (SpinnerItemData) spinnerSelectObject.getSelectedItem();
            if (spinnerItemData.getObj() instanceof Pozyczka) {
                prewentka.pozyczka = (Pozyczka) spinnerItemData.getObj();
                // Only a Pozyczka with an empty idPozyczka gets the general printout. Every other
                // selection falls through to WydrukPrewentkaSzczegolna below.
                if (prewentka.pozyczka.idPozyczka.equals("")) {
                    wydruk = new WydrukPrewentkaOgolna(prewentka);
                }
            } else if (spinnerItemData.getObj() instanceof Leasing) {
                prewentka.leasing = (Leasing) spinnerItemData.getObj();
            } else if (spinnerItemData.getObj() instanceof Wierzytelnosc) {
                prewentka.wierzytelnosc = (Wierzytelnosc) spinnerItemData.getObj();
            }

            if (isOperacjaOK(prewentka)) {
                try {
                    if (wydruk == null) {
                        wydruk = new WydrukPrewentkaSzczegolna(prewentka);
                    }
                    // The printout happens before the photo is taken. If the camera never returns
                    // a result, the printout exists but registerOperation is not called.
                    wydruk.decorate();
                    wydruk.print(this);
                    // The stored file name is fixed per login. It differs from the temporary file
                    // on disk, whose name createTempFile extends with generated characters.
                    prewentka.foto.nazwaPliku = Uzytkownik.getCurrentUser().login + ".cobrador" + ".jpg";
                    dispatchTakePictureIntent(Uzytkownik.getCurrentUser().login + ".cobrador");
                } catch (Throwable th) {
                    Telemetry.telemetryException("WyplataActivity", th);
                    showAlert(th.getMessage());
                }
            }
        } catch (Throwable th) {
            showAlert(th.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // When the user cancels the camera, no image is attached, but registerOperation below
            // still sends the Prewentka without zdjecieBin.
            if (resultCode == RESULT_OK) {
                Bitmap originalBitmap = null;
                try {
                    originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    // The rotation is read from the file's EXIF data, because the decoded bitmap
                    // keeps the sensor's orientation.
                    int rotate = getCameraPhotoOrientation(currentPhotoPath);
                    int width = 1024;
                    int height = 768;
                    // The photo is always scaled to 1024x768, whatever its own aspect ratio. After
                    // a 90 or 270 degree rotation the result is 768x1024.
                    Bitmap resized = Bitmap.createScaledBitmap(originalBitmap, width, height, true);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(), resized.getHeight(), matrix, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    // Base64.DEFAULT breaks the output into lines, so the encoded string contains
                    // newline characters.
                    prewentka.foto.zdjecieBin = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    File f = new File(currentPhotoPath);
                    // The temporary file is deleted only on this success path; if any step above
                    // throws, it stays in the app's pictures directory.
                    f.delete();
                } catch (FileNotFoundException e) {
                    Log.wtf("CobradorLog", e.getMessage());
                } catch (IOException e) {
                    Log.wtf("CobradorLog", e.getMessage());
                } catch (Throwable th) {
                    Log.wtf("CobradorLog", th.getMessage());
                    th.printStackTrace();
                }
            }
            // This sits outside the RESULT_OK check, so it runs for both a taken and a cancelled
            // photo.
            registerOperation(prewentka);
        }
    }

// rotationcode

    public int getCameraPhotoOrientation(String imagePath) {
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);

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
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    private void registerOperation(Prewentka prewentka) {
        // The flag is set before the request is sent, and savePreventka takes no callback, so this
        // screen never sees whether the save succeeded.
        prewentka.isSended = true;
        CobradorApiClient cobradorApiClient = new CobradorApiClient();
        cobradorApiClient.savePreventka(prewentka);
    }

    /**
     * Returns false after showing an alert, which also closes the screen. The login check comes
     * first, then the already-sent check.
     */
    protected Boolean isOperacjaOK(Prewentka obj) {
        if (!Uzytkownik.isLogIn()) {
            showAlert(getResources().getString(R.string.not_logged_in));
            return false;
        }

        if (obj.isSended) {
            showAlert(getResources().getString(R.string.prewentka_zostala_juz_wydrukowana));
            return false;
        }

        return true;
    }

    /**
     * OK finishes the activity, so every error routed here ends the whole flow.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                PrewentkaActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Same dialog as showAlert, but OK only dismisses it and the screen stays open.
     */
    private void showMeessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_error_red_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void dispatchTakePictureIntent(String fname) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app installed, nothing is started and no message is shown.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(fname);
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // This authority must match a FileProvider declared for the app, otherwise
                // getUriForFile throws IllegalArgumentException. That exception would then reach
                // the catch in onClickSendPrewentka.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.example.android.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Kept because onActivityResult reads the photo back through this content URI; the
                // camera app does not return it in the result Intent.
                this.imageUri = photoURI;
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile(String fname) throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts generated characters between the prefix and ".jpg", so each photo
        // gets a new file. The prefix must be at least 3 characters, which login + ".cobrador"
        // always is.
        File image = File.createTempFile(
                fname,          /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Saved for onActivityResult, which reads the EXIF orientation from this path and deletes
        // the file afterwards.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }
}
