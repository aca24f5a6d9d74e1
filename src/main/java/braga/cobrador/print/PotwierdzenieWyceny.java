/*
 * Assembles a plain-text printout for a Wycena from its cena, przedmiot and nrwyceny, the current
 * user and the PARAGON_HEADER setting, stamped with the current time. It hands the text to
 * setContent with a #...# suffix built from getHashCode of the body.
 */
package braga.cobrador.print;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.model.Wycena;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PotwierdzenieWyceny extends BTWydruk {

	protected Wycena wycena;
	
	public PotwierdzenieWyceny(Wycena wycena) {
		super();
		this.wycena = wycena;
	}

	
	@Override
	public void decorate() {
		// Works on a fresh copy, so the caller's wycena keeps its own nrwyceny and dataWyceny.
		// Only cena, przedmiot and nrwyceny are carried over.
		Wycena wycenaLocal = new Wycena();
		wycenaLocal.cena = wycena.cena;
		wycenaLocal.przedmiot = wycena.przedmiot;
		wycenaLocal.nrwyceny = wycena.nrwyceny;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		final long now = System.currentTimeMillis();
		Date dateNow = new Date(now);
		wycenaLocal.dataWyceny = sdf.format(dateNow);		
		// The printed number gets the current user's id appended. For example, nrwyceny "12" and
		// idUzytkownik 5 give "12/5".
		wycenaLocal.nrwyceny = wycenaLocal.nrwyceny + "/" + 
				Uzytkownik.getCurrentUser().idUzytkownik;
		String body = "--------------------------------\n";
		body += UstawienieDAO.get("PARAGON_HEADER").wartosc + "\n";
		body += "PROTOKÓŁ WYCENY NR " + wycenaLocal.nrwyceny + "\n";
		body += "sporządzony dnia" + "\n";
		body += wycenaLocal.dataWyceny + "\n";
		body += "\nDokonano wyceny na podstawie\n";
		body += "średnich cen rynkowych\n";
		body += "następujących przedmiotów:\n\n";
		body += wycenaLocal.przedmiot + " " + "\n";
		body += "o średniej wartości rynkowej" + "\n";
		body += wycenaLocal.cena + " " + "\n\n";
		body += "Wycenę wykonał  " + Uzytkownik.getCurrentUser().pelnaNazwa + "\n\n";
		body += "        " + wycenaLocal.dataWyceny + " " + "\n";
		body += "--------------------------------\n";
		// The hash covers the body without the suffix line, and the four trailing newlines are
		// added after it.
		String bodyFinal = body + "          #" + getHashCode(body) + "#";
		setContent(bodyFinal + "\n\n\n\n");		
	}
	
}
