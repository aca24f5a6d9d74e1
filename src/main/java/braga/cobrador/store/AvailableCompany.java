/*
 * Builds Android ArrayAdapters of Firma records for company spinners, reached through one shared
 * singleton instance. Every list comes from FirmaDAO: all companies in sorted order, only the
 * czyKapitalowa companies behind a placeholder, or the companies that
 * FirmaDAO.getFirmaHavingUslugi returns for a client. The all-companies adapter is built once and
 * kept in a field until clean() drops it, so later calls reuse it. The other two adapters are
 * rebuilt on every call.
 */
package braga.cobrador.store;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Firma;
import braga.cobrador.model.Klient;
import braga.cobrador.model.Pozyczka;

import java.util.ArrayList;

public class AvailableCompany {

    /**
     * Created eagerly; the private constructor means no other instance can exist.
     */
    private static final AvailableCompany instance = new AvailableCompany();

    /**
     * Cached all-companies adapter; null until the first getAdapterForSpinnerForWplata call and
     * again after clean().
     */
    private ArrayAdapter<Firma> adapterWszystkie;
    /**
     * Overwritten on every getAdapterForSpinnerFromKlientHavingUslugi call and not read back in
     * this class.
     */
    private ArrayAdapter<Firma> adapterUsluga;

    private AvailableCompany() {
    }

    public static AvailableCompany getInstance() {
        return instance;
    }

    /**
     * Returns a new adapter on each call: a placeholder first, then each company flagged
     * czyKapitalowa, in FirmaDAO sorted order. The pozyczka's meta list decides which rows can be
     * picked.
     */
    public ArrayAdapter<Firma> getAdapterForSpinner(Context context, int layout, final Pozyczka pozyczka) {
        ArrayAdapter<Firma> firmaArrayAdapter = new ArrayAdapter<Firma>(context, layout) {
            @Override
            public boolean isEnabled(int position) {
                // When the KARENCJA_POWIAZANIA_KAPITALOWE setting is the text "true", a row is
                // enabled only if its idFirma matches one of the loan's allowed ids; otherwise
                // every row is enabled. Example: allowed ids [3, 7] enable idFirma "7" and disable
                // idFirma "5".
                if (UstawienieDAO.get("KARENCJA_POWIAZANIA_KAPITALOWE").wartosc.equals("true") ){
                    Firma firma = getItem(position);
                    for (Integer item : pozyczka.getMeta().idFirmaDopuszczalnaDoOdnowienia) {
                        // The Integer id is compared as text with the String idFirma, so "07"
                        // would not match 7.
                        if (item.toString().equals(firma.idFirma)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                // Rows that isEnabled refuses stay in the list but are drawn light grey, while
                // enabled rows are black.
                if (isEnabled(position)) {
                    ((TextView) mView).setTextColor(Color.BLACK);
                } else {
                    ((TextView) mView).setTextColor(Color.LTGRAY);
                }
                return mView;
            }
        };
        firmaArrayAdapter.setDropDownViewResource(layout);

        ArrayList<Firma> firmaArrayList = FirmaDAO.getAllSorted();
        firmaArrayAdapter.add(Firma.getDummy());
        for (Firma firma : firmaArrayList) {
            if (firma.czyKapitalowa) {
                firmaArrayAdapter.add(firma);
            }
        }
        return firmaArrayAdapter;

    }

    public ArrayAdapter<Firma> getAdapterForSpinnerForWplata(Context context, int layout) {
        // Built only on the first call; the context and layout of later calls are ignored until
        // clean() resets the cache.
        if (adapterWszystkie == null) {
            adapterWszystkie = new ArrayAdapter<>(context, layout);
            adapterWszystkie.setDropDownViewResource(layout);
            ArrayList<Firma> firmaArrayList = FirmaDAO.getAllSorted();
            for (Firma firma : firmaArrayList) {
                adapterWszystkie.add(firma);
            }
        }
        return adapterWszystkie;
    }

    public ArrayAdapter<Firma> getAdapterForSpinnerFromKlientHavingUslugi(Context context, int layout, Klient klient) {
        adapterUsluga = new ArrayAdapter<>(context, layout);
        adapterUsluga.setDropDownViewResource(layout);
        ArrayList<Firma> firmaArrayList = FirmaDAO.getFirmaHavingUslugi(klient);
        // With two or more companies a placeholder goes in front so the user must choose one; a
        // single company is left as the only row; with none, a placeholder renamed to say the
        // company has no services becomes the only row.
        if (firmaArrayList.size() > 1) {
            firmaArrayList.add(0, Firma.getDummy());
        }
        if (firmaArrayList.size() == 0) {
            Firma f = Firma.getDummy();
            f.nazwa = "-=Firma nie posiada usług=-";
            firmaArrayList.add(0,f);
        }
        for (Firma firma : firmaArrayList) {
            adapterUsluga.add(firma);
        }
        return adapterUsluga;
    }

    /**
     * Clears only the all-companies cache, so the next getAdapterForSpinnerForWplata call reloads
     * from FirmaDAO.
     */
    public void clean() {
        this.adapterWszystkie = null;
    }
}
