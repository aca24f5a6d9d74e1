package braga.cobrador.store;

import android.content.Context;
import android.widget.ArrayAdapter;

import braga.cobrador.dao.ProduktDAO;
import braga.cobrador.model.Produkt;

/**
 * Singleton that builds the spinner adapter of the products a cash transfer can be taken for.
 */
public class ProductSelector {

    private static final ProductSelector instance = new ProductSelector();

    private ProductSelector() {
    }

    public static ProductSelector getInstance() {
        return instance;
    }

    /**
     * The current products of the cash-transfer category, by name. Built anew on every call, so
     * products added by a sync show up on the next client search.
     */
    public ArrayAdapter<Produkt> getAdapterForSpinnerForWplata(Context context, int layout) {
        ArrayAdapter<Produkt> produktArrayAdapter = new ArrayAdapter<>(context, layout);
        produktArrayAdapter.setDropDownViewResource(layout);
        for (Produkt produkt : ProduktDAO.getProduktyKategorii(Produkt.KATEGORIA_CASH_TRANSFER)) {
            produktArrayAdapter.add(produkt);
        }
        return produktArrayAdapter;
    }
}
