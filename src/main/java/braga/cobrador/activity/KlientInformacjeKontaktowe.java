/*
 * Lets the user confirm or update a client's e-mail and mobile number, plus three declarations
 * that appear only when the "AML" setting is "true". onResume loads the client whose code arrives
 * in the launching intent's extras, fills the fields and wires the declaration switches. The
 * confirm click validates the form, stores a new contact-update date for the client locally, sends
 * the request through CobradorApiClient and returns RESULT_OK. Back returns RESULT_CANCELED, which
 * MipUslugaActivity treats as a reason to abort its payment.
 */
package braga.cobrador.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import braga.cobrador.R;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Klient;
import braga.cobrador.model.UpdateClientsContactsRequest;
import braga.cobrador.utils.Utils;

public class KlientInformacjeKontaktowe extends AppCompatActivity {

	/**
	 * Extras key for the client code; MipUslugaActivity puts the client's kod under this key
	 * before starting this screen.
	 */
	public static final String PARAM_NAME = "kod_klienta";

	EditText email;
	EditText telefon;
	TextView jaImieNazwiskoOswiadczam;
	TextView ustawa;

	Switch switchOdmowaEmail;
	Switch switchOdmowaTelefon;
	Switch switchPolityk;
	Switch switchWspolpracownik;
	Switch switchRodzina;

	/**
	 * Loaded in onResume; the confirm click reads its kod and writes its update date, so it relies
	 * on onResume having found a code.
	 */
	Klient klient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_klient_informacje_kontaktowe);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bundle extras = this.getIntent().getExtras();
		// Views and the client are bound here rather than in onCreate, so every resume reloads the
		// client and resets both text fields to the stored values.
		if(extras != null && extras.containsKey(PARAM_NAME)) {
			this.email = findViewById(R.id.klient_edit_email);
			this.telefon = findViewById(R.id.klient_edit_telefon);

			this.switchOdmowaEmail = findViewById(R.id.klient_odmowa_email);
			this.switchOdmowaTelefon = findViewById(R.id.klient_odmowa_telefon);

			this.jaImieNazwiskoOswiadczam = findViewById(R.id.klient_ja_imie_nazwisko_oswiadczam);

			this.klient = KlientDAO.get(extras.getString(PARAM_NAME));
			this.email.setText(this.klient.email);
			this.telefon.setText(this.klient.telefon);
			// Builds the declaration heading from the client's first and last name, with a space
			// between them.
			String ja_oswiadczam = "Ja, " + this.klient.imie + " " + this.klient.nazwisko + " oświadczam, że:";
			this.jaImieNazwiskoOswiadczam.setText(ja_oswiadczam);

			this.switchPolityk = findViewById(R.id.klient_polityk);
			this.switchPolityk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if(b) {
						((TextView)findViewById(R.id.jestem_politykiem)).setTextColor(
							ContextCompat.getColor(getBaseContext(), R.color.colorBlack)
						);
						((TextView)findViewById(R.id.nie_jestem_politykiem)).setTextColor(
								ContextCompat.getColor(getBaseContext(), R.color.colorGray)
						);
					} else {
						((TextView)findViewById(R.id.jestem_politykiem)).setTextColor(
								ContextCompat.getColor(getBaseContext(), R.color.colorGray)
						);
						((TextView)findViewById(R.id.nie_jestem_politykiem)).setTextColor(
							ContextCompat.getColor(getBaseContext(), R.color.colorBlack)
						);
					}
				}
			});

			// Same two-label colouring as the politician switch, for the co-worker declaration.
			this.switchWspolpracownik = findViewById(R.id.klient_wspolpracownik);
			this.switchWspolpracownik.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if(b) {
						((TextView)findViewById(R.id.jestem_wspolpracownikiem)).setTextColor(
								ContextCompat.getColor(getBaseContext(), R.color.colorBlack)
						);
						((TextView)findViewById(R.id.nie_jestem_wspolpracownikiem)).setTextColor(
								ContextCompat.getColor(getBaseContext(), R.color.colorGray)
						);
					} else {
						((TextView)findViewById(R.id.jestem_wspolpracownikiem)).setTextColor(
								ContextCompat.getColor(getBaseContext(), R.color.colorGray)
						);
						((TextView)findViewById(R.id.nie_jestem_wspolpracownikiem)).setTextColor(
								ContextCompat.getColor(getBaseContext(), R.color.colorBlack)
						);
					}
				}
			});

			// Same two-label colouring, for the family-member declaration.
			this.switchRodzina = findViewById(R.id.klient_czlonek_rodziny);
			this.switchRodzina.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if(b) {
						((TextView)findViewById(R.id.jestem_czlonkiem_rodziny)).setTextColor(
								ContextCompat.getColor(getBaseContext(), R.color.colorBlack)
						);
						((TextView)findViewById(R.id.nie_jestem_czlonkiem_rodziny)).setTextColor(
								ContextCompat.getColor(getBaseContext(), R.color.colorGray)
						);
					} else {
						((TextView)findViewById(R.id.jestem_czlonkiem_rodziny)).setTextColor(
								ContextCompat.getColor(getBaseContext(), R.color.colorGray)
						);
						((TextView)findViewById(R.id.nie_jestem_czlonkiem_rodziny)).setTextColor(
								ContextCompat.getColor(getBaseContext(), R.color.colorBlack)
						);
					}
				}
			});

			this.ustawa = findViewById(R.id.klient_wyciag_z_ustawy);
			// The movement method lets the long statute extract scroll inside its own TextView,
			// and Html.fromHtml renders the markup held in the string resource.
			this.ustawa.setMovementMethod(new ScrollingMovementMethod());
			Spanned spanned = Html.fromHtml(getString(R.string.wyciag_z_ustawy));
			this.ustawa.setText(spanned);

			// Only the exact string "true" keeps the declarations visible; hidden switches are
			// still read on confirm, so their default state is sent.
			if(!UstawienieDAO.get("AML").wartosc.equals("true")) {
				this.jaImieNazwiskoOswiadczam.setVisibility(View.GONE);
				this.switchPolityk.setVisibility(View.GONE);
				this.switchWspolpracownik.setVisibility(View.GONE);
				this.switchRodzina.setVisibility(View.GONE);
				this.ustawa.setVisibility(View.GONE);
			}
		} else {
			// With no client code there is nothing to confirm, so the screen closes with RESULT_OK
			// and the caller carries on.
			setResult(RESULT_OK);
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}


	/**
	 * Copies both fields and all five switch states into the request, stamps the client with
	 * Utils.tomorow(), saves it through KlientDAO and then hands the request to the API client.
	 */
	public void onClickPotwierdzDaneKontaktoweKlienta(View view) {
		if(this.isFormOK()) {
			CobradorApiClient api = new CobradorApiClient();
			UpdateClientsContactsRequest request = new UpdateClientsContactsRequest();
			request.kodKlienta = this.klient.kod;
			request.email = this.email.getText().toString();
			request.mobile = this.telefon.getText().toString();
			request.odmowaAktualizacjiEmail = this.switchOdmowaEmail.isChecked();
			request.odmowaAktualizacjiMobile = this.switchOdmowaTelefon.isChecked();
			request.polityk = this.switchPolityk.isChecked();
			request.wspolpracownik = this.switchWspolpracownik.isChecked();
			request.czlonekRodziny = this.switchRodzina.isChecked();

			// update flag potwierdzenia danych kontaktowych klienta na dzien jutrzejszy
			this.klient.dataAktualizacjiDanychKontaktowych = Utils.tomorow();
			KlientDAO.save(this.klient);
			api.updateClientsContacts(request);
			setResult(RESULT_OK);
			finish();
		}
	}


	/**
	 * An empty field passes only if its refusal switch is on. E-mail is checked first, so each
	 * click flags at most one field, and any non-empty text is accepted.
	 */
	private boolean isFormOK() {
		if(this.email.getText().length() == 0 && !this.switchOdmowaEmail.isChecked()) {
			this.email.setError("Podanie poprawnego adresu email jest wymagane");
			this.email.requestFocus();
			return false;
		} else if(this.telefon.getText().length() == 0 && !this.switchOdmowaTelefon.isChecked()) {
			this.telefon.setError("Podanie poprawnego numeru telefonu komórkowego jest wymagane");
			this.telefon.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Dismiss-only alert that leaves this screen open.
	 */
	private void showMeessage(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
		alertDialog.setTitle("Alert");
		alertDialog.setMessage(message);
		alertDialog.setIcon(R.drawable.ic_error_red_24dp);
		alertDialog.setPositiveButton(
			"OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.cancel();
				}
			}
		);
		alertDialog.show();
	}
}
