/*
 * Tracks the settlement of one company-loan installment, with the same logic as the leasing
 * counterpart. A regular installment keeps copies of its own components plus a built deferral
 * installment filled from pozyczkaFirmowa.getSkladoweOdroczenia. Any other status turns the passed
 * installment into the deferral and leaves rataRegularna null. The payed flag and the
 * per-component flags drive czyCalaSplacana and the amount getters, and reset clears them.
 */
package braga.cobrador.model;

import java.util.ArrayList;

public class RataPozyczkiFirmowejSplacana extends BaseModel {



    /**
     * When true on a regular installment, the full regular amount is due and the deferral
     * components are skipped.
     */
    public Boolean payed = false;
    public Boolean decision = false;

    public Boolean splataCalkowita = false;
    public Boolean splataMinimalna = false;
    public Boolean odroczenie = false;

    PozyczkaFirmowa pozyczkaFirmowa;
    ArrayList<SkladowaRatyPozyczkiFirmowejSplacana> skladoweRegularne;

    /**
     * Null for a deferral-only installment; the getters and getRata test it to pick a branch.
     */
    RataPozyczkiFirmowej rataRegularna;
    ArrayList<SkladowaRatyPozyczkiFirmowejSplacana> skladoweOdroczenia;

    RataPozyczkiFirmowej odroczonaRataPozyczkiFirmowej;

    public RataPozyczkiFirmowejSplacana(RataPozyczkiFirmowej rata, PozyczkaFirmowa pozyczkaFirmowa) {
        this.pozyczkaFirmowa = pozyczkaFirmowa;
        if (rata.status.equals(RataPozyczkiFirmowej.STATUS_REGULAR)) {
            skladoweRegularne = new ArrayList<>();
            rataRegularna = rata;
            for (SkladowaRatyPozyczkiFirmowej sk : rata.skladowe) {
                skladoweRegularne.add(new SkladowaRatyPozyczkiFirmowejSplacana(sk));
            }

            skladoweOdroczenia = new ArrayList<>();
            // Holds only status, number and a fixed label in the date field; kwota and skladowe
            // remain null.
            odroczonaRataPozyczkiFirmowej = new RataPozyczkiFirmowej();
            odroczonaRataPozyczkiFirmowej.status = RataPozyczkiFirmowej.STATUS_POSTPONE;
            odroczonaRataPozyczkiFirmowej.numer = rata.numer;
            odroczonaRataPozyczkiFirmowej.dataPlatnosci = "Odroczenie";
            for (SkladowaRatyPozyczkiFirmowej sk : pozyczkaFirmowa.getSkladoweOdroczenia()) {
                skladoweOdroczenia.add(new SkladowaRatyPozyczkiFirmowejSplacana(sk));
            }

        } else {
            skladoweOdroczenia = new ArrayList<>();
            odroczonaRataPozyczkiFirmowej = rata;
            for (SkladowaRatyPozyczkiFirmowej sk : rata.skladowe) {
                skladoweOdroczenia.add(new SkladowaRatyPozyczkiFirmowejSplacana(sk));
            }
        }
    }

    /**
     * The loop returns false on the first unpaid deferral component; with none unpaid, or an empty
     * list, the installment counts as settled.
     */
    public Boolean czyCalaSplacana() {


        if (rataRegularna == null) {
            for (SkladowaRatyPozyczkiFirmowejSplacana sks : skladoweOdroczenia) {
                if (!sks.payed) return false;
            }
            return true;
        } else {
            if (payed) {
                return true;
            } else {
                for (SkladowaRatyPozyczkiFirmowejSplacana sks : skladoweOdroczenia) {
                    if (!sks.payed) return false;
                }
            }
        }


        return true;
    }

    /**
     * A deferral-only installment sums every component regardless of flags; a regular one yields
     * kwota when payed, otherwise only the deferral components marked paid, e.g. flags true and
     * false on 30.0 and 5.0 give 30.0.
     */
    public Double getKwotaDoZaplacenia() {
        Double sum = 0.0;
        if (rataRegularna == null) {
            for (SkladowaRatyPozyczkiFirmowejSplacana sks : getSkladoweOdroczenia()) {
                sum += sks.skladowa.kwotaWymagana;
            }

            return sum;
        } else {
            if (payed) {
                return rataRegularna.kwota;
            } else {
                for (SkladowaRatyPozyczkiFirmowejSplacana sks : getSkladoweOdroczenia()) {
                    if (sks.payed)
                        sum += sks.skladowa.kwotaWymagana;
                }

                return sum;
            }
        }
    }

    public ArrayList<SkladowaRatyPozyczkiFirmowejSplacana> getSkladoweOdroczenia() {
        return skladoweOdroczenia;
    }

    public RataPozyczkiFirmowej getRata() {
        return rataRegularna == null ? odroczonaRataPozyczkiFirmowej : rataRegularna;
    }

    /**
     * Only the two selection flags and the deferral components are cleared; the regular component
     * copies keep their flags.
     */
    public void reset() {
        payed = false;
        decision = false;
        for (SkladowaRatyPozyczkiFirmowejSplacana s : skladoweOdroczenia) s.payed = false;
    }


    /**
     * Same sum as the unpaid regular branch of getKwotaDoZaplacenia, but computed without looking
     * at payed or at the installment kind.
     */
    public Double getSumaSkladowychOdroczeniaDoZaplacenia() {
        Double sum = 0.0;

        for (SkladowaRatyPozyczkiFirmowejSplacana s : skladoweOdroczenia) {
            if (s.payed)
                sum += s.skladowa.kwotaWymagana;
        }
        return sum;
    }

    /**
     * Throws NullPointerException for a deferral-only installment, since rataRegularna is null
     * there.
     */
    public Double getKwotaRatyRegularnejDoZaplacenia() {
        return rataRegularna.kwota;
    }
}
