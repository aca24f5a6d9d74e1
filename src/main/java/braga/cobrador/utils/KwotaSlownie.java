/*
 * Spells a złoty amount in Polish words. translacja rounds the amount to whole grosze, splits it
 * into złote and grosze, and spells each part with liczba plus the noun form that forma picks.
 * liczba cuts a number into three-digit groups, spells each group with trzyCyfry, and names each
 * group's order from RZEDY.
 */
package braga.cobrador.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount in Polish words for the printed documents, e.g. 1234.56 gives "tysiąc dwieście
 * trzydzieści cztery złote pięćdziesiąt sześć groszy".
 */
public class KwotaSlownie {

    private static final String[] JEDNOSTKI = {"", "jeden", "dwa", "trzy", "cztery", "pięć", "sześć", "siedem", "osiem", "dziewięć",
            "dziesięć", "jedenaście", "dwanaście", "trzynaście", "czternaście", "piętnaście", "szesnaście", "siedemnaście", "osiemnaście", "dziewiętnaście"};
    private static final String[] DZIESIATKI = {"", "", "dwadzieścia", "trzydzieści", "czterdzieści", "pięćdziesiąt", "sześćdziesiąt", "siedemdziesiąt", "osiemdziesiąt", "dziewięćdziesiąt"};
    private static final String[] SETKI = {"", "sto", "dwieście", "trzysta", "czterysta", "pięćset", "sześćset", "siedemset", "osiemset", "dziewięćset"};
    // Forms for 1, for 2-4 and for 5 and more, from the thousands up.
    private static final String[][] RZEDY = {
            {"tysiąc", "tysiące", "tysięcy"},
            {"milion", "miliony", "milionów"},
            {"miliard", "miliardy", "miliardów"},
            {"bilion", "biliony", "bilionów"}};

    private KwotaSlownie() {
    }

    public static String translacja(Double kwota) {
        // Rounding half-up to two places and shifting the point gives a whole count of grosze,
        // e.g. 12.345 gives 1235. A null kwota fails on unboxing.
        BigDecimal grosze = BigDecimal.valueOf(kwota).setScale(2, RoundingMode.HALF_UP).movePointRight(2);
        String minus = grosze.signum() < 0 ? "minus " : "";
        // The sign is taken before abs, so -0.004 rounds to zero and gets no minus. longValueExact
        // throws ArithmeticException past the long range.
        long wszystkie = grosze.abs().longValueExact();
        long zlote = wszystkie / 100;
        long gr = wszystkie % 100;
        return minus + liczba(zlote) + " " + forma(zlote, "złoty", "złote", "złotych")
                + " " + liczba(gr) + " " + forma(gr, "grosz", "grosze", "groszy");
    }

    private static String liczba(long n) {
        // Only here is zero spoken, since trzyCyfry(0) is empty; 0.50 reads "zero złotych
        // pięćdziesiąt groszy".
        if (n == 0) {
            return "zero";
        }
        StringBuilder sb = new StringBuilder(trzyCyfry((int) (n % 1000)));
        n /= 1000;
        for (int rzad = 0; n > 0; rzad++, n /= 1000) {
            int grupa = (int) (n % 1000);
            if (grupa > 0) {
                String[] f = RZEDY[rzad];
                // A group of exactly 1 is the bare noun, so 1000 gives "tysiąc" rather than "jeden
                // tysiąc", while 2000 gives "dwa tysiące".
                String slowo = grupa == 1 ? f[0] : trzyCyfry(grupa) + " " + forma(grupa, f[0], f[1], f[2]);
                // Higher groups go in front, with a space only when lower words exist; 2000 leaves
                // the lowest group empty.
                sb.insert(0, sb.length() > 0 ? slowo + " " : slowo);
            }
        }
        return sb.toString();
    }

    private static String trzyCyfry(int n) {
        StringBuilder sb = new StringBuilder(SETKI[n / 100]);
        int reszta = n % 100;
        // Below 20 the number is one word; above that it is tens plus units, e.g. 45 gives
        // "czterdzieści pięć".
        String dziesiatki = reszta < 20 ? JEDNOSTKI[reszta] : DZIESIATKI[reszta / 10] + (reszta % 10 > 0 ? " " + JEDNOSTKI[reszta % 10] : "");
        if (!dziesiatki.isEmpty()) {
            sb.append(sb.length() > 0 ? " " : "").append(dziesiatki);
        }
        return sb.toString();
    }

    /**
     * Polish noun form for a count: exactly 1; ending in 2-4 but not 12-14; the rest.
     */
    private static String forma(long n, String jeden, String dwa, String piec) {
        if (n == 1) {
            return jeden;
        }
        long d = n % 10;
        // 22 takes the 2-4 form, while 12, 25 and 21 take the last, since only exactly 1 takes the
        // first.
        long s = n % 100;
        return d >= 2 && d <= 4 && (s < 12 || s > 14) ? dwa : piec;
    }
}
