/*
 * Tracks the settlement of one leasing installment: which parts the collector has marked as paid
 * and how much that comes to. The constructor splits on status. A regular installment keeps copies
 * of its own components and also gets a built deferral installment whose components come from the
 * leasing's getSkladoweOdroczenia list. Any other status makes the given installment itself the
 * deferral. The other methods branch on whether rataRegularna is null and read the payed flags;
 * reset clears them.
 */
package braga.cobrador.model;

import java.util.ArrayList;

public class RataLeasinguSplacana extends BaseModel {



    /**
     * Set when the whole regular installment is chosen; czyCalaSplacana and getKwotaDoZaplacenia
     * then skip the deferral components.
     */
    public Boolean payed = false;
    public Boolean decision = false;

    public Boolean splataCalkowita = false;
    public Boolean splataMinimalna = false;
    public Boolean odroczenie = false;

    Leasing leasing;
    ArrayList<SkladowaRatyLeasinguSplacana> skladoweRegularne;

    /**
     * Null exactly when the constructor got a non-regular installment, and every method branches
     * on that.
     */
    RataLeasingu rataRegularna;
    ArrayList<SkladowaRatyLeasinguSplacana> skladoweOdroczenia;

    RataLeasingu odroczonaRataLeasingu;

    public RataLeasinguSplacana(RataLeasingu rata, Leasing l) {
        this.leasing = l;
        if (rata.status.equals(RataLeasingu.STATUS_REGULAR)) {
            skladoweRegularne = new ArrayList<>();
            rataRegularna = rata;
            for (SkladowaRatyLeasingu sk : rata.skladowe) {
                skladoweRegularne.add(new SkladowaRatyLeasinguSplacana(sk));
            }

            skladoweOdroczenia = new ArrayList<>();
            // The built deferral gets only status, number and a fixed label in place of a payment
            // date; its kwota and skladowe stay null.
            odroczonaRataLeasingu = new RataLeasingu();
            odroczonaRataLeasingu.status = RataLeasingu.STATUS_POSTPONE;
            odroczonaRataLeasingu.numer = rata.numer;
            odroczonaRataLeasingu.dataPlatnosci = "Odroczenie";
            for (SkladowaRatyLeasingu sk : leasing.getSkladoweOdroczenia()) {
                skladoweOdroczenia.add(new SkladowaRatyLeasinguSplacana(sk));
            }

        } else {
            skladoweOdroczenia = new ArrayList<>();
            odroczonaRataLeasingu = rata;
            for (SkladowaRatyLeasingu sk : rata.skladowe) {
                skladoweOdroczenia.add(new SkladowaRatyLeasinguSplacana(sk));
            }
        }
    }

    /**
     * A regular installment counts as settled when payed is set, otherwise only when every
     * deferral component is marked paid; an empty deferral list counts as settled.
     */
    public Boolean czyCalaSplacana() {


        if (rataRegularna == null) {
            for (SkladowaRatyLeasinguSplacana sks : skladoweOdroczenia) {
                if (!sks.payed) return false;
            }
            return true;
        } else {
            if (payed) {
                return true;
            } else {
                for (SkladowaRatyLeasinguSplacana sks : skladoweOdroczenia) {
                    if (!sks.payed) return false;
                }
            }
        }

        return true;
    }

    /**
     * For a deferral-only installment this sums kwotaWymagana of all components whatever their
     * flags, e.g. 40.0 and 10.0 give 50.0; for a regular one it returns kwota when payed, else the
     * sum of only the deferral components marked paid.
     */
    public Double getKwotaDoZaplacenia() {
        Double sum = 0.0;
        if (rataRegularna == null) {
            for (SkladowaRatyLeasinguSplacana sks : getSkladoweOdroczenia()) {
                sum += sks.skladowa.kwotaWymagana;
            }

            return sum;
        } else {
            if (payed) {
                return rataRegularna.kwota;
            } else {
                for (SkladowaRatyLeasinguSplacana sks : getSkladoweOdroczenia()) {
                    if (sks.payed)
                        sum += sks.skladowa.kwotaWymagana;
                }

                return sum;
            }
        }
    }

    public ArrayList<SkladowaRatyLeasinguSplacana> getSkladoweOdroczenia() {
        return skladoweOdroczenia;
    }

    public RataLeasingu getRata() {
        return rataRegularna == null ? odroczonaRataLeasingu : rataRegularna;
    }

    /**
     * Leaves splataCalkowita, splataMinimalna, odroczenie and the flags of the regular component
     * copies as they are.
     */
    public void reset() {
        payed = false;
        decision = false;
        for (SkladowaRatyLeasinguSplacana s : skladoweOdroczenia) s.payed = false;
    }


    public Double getSumaSkladowychOdroczeniaDoZaplacenia() {
        Double sum = 0.0;

        for (SkladowaRatyLeasinguSplacana s : skladoweOdroczenia) {
            if (s.payed)
                sum += s.skladowa.kwotaWymagana;
        }
        return sum;
    }

    /**
     * Requires a regular installment; with rataRegularna null this dereference throws
     * NullPointerException.
     */
    public Double getKwotaRatyRegularnejDoZaplacenia() {
        return rataRegularna.kwota;
    }
}
