/*
 * Stand-in for the company's server (test source, not the real server): its state, held in memory
 * and loaded from the seed JSON (stubs/server/seed.json), and what each request the app sends
 * reads from it or changes in it (../shared/server-api.md, sections 3, 4 and 9.4).
 */
package cobrador.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class Dane {

    /** Table, its id field, its seed section. Seed records without wersja get one in this order. */
    static final String[][] TABELE = {
            {"firma", "idFirma", "firmy"},
            {"klient", "kod", "klienci"},
            {"pozyczka", "idPozyczka", "pozyczki"},
            {"wierzytelnosc", "idWierzytelnosc", "wierzytelnosci"},
            {"leasing", "idLeasing", "leasingi"},
            {"pozyczkaFirmowa", "idPozyczkaFirmowa", "pozyczkiFirmowe"},
            {"usluga", "idUsluga", "uslugi"},
            {"faktura", "idFaktura", "faktury"},
            {"zadanie", "idZadanie", "zadania"},
            {"abonament", "idAbonament", "abonamenty"},
            {"lombardowa", "idLombardowa", "lombardowe"}};

    /** Arrear categories of /getZaleglosci and the ESB transfer: category, table, due amount, label. */
    static final String[][] KATEGORIE = {
            {"1", "pozyczka", "kwotaNastepnejRaty", "Pożyczka"},
            {"2", "leasing", "kwotaNastepnejRaty", "Leasing"},
            {"3", "pozyczkaFirmowa", "kwotaNastepnejRaty", "Pożyczka firmowa"},
            {"4", "abonament", "kwotaWymagana", "Abonament"},
            {"5", "lombardowa", "kwotaWymagana", "Pożyczka lombardowa"}};

    final Map<String, LinkedHashMap<String, JSONObject>> tabele = new HashMap<>();
    final LinkedHashMap<String, String> ustawienia = new LinkedHashMap<>();
    final List<JSONObject> uzytkownicy;
    final List<JSONObject> produkty;
    /** Agent accounts by "idFirma|idRodzajKonta". */
    final LinkedHashMap<String, Double> konta = new LinkedHashMap<>();
    /** Advances awaiting acceptance, by idFirma. */
    final LinkedHashMap<String, Double> zaliczki = new LinkedHashMap<>();
    final List<JSONObject> usuniete = new ArrayList<>();
    /** Online-renewal offers by the guid of the loan or debt they renew. */
    final LinkedHashMap<String, JSONObject> oferty = new LinkedHashMap<>();
    final List<JSONObject> oddzialy;
    final List<JSONObject> produktyPrzekazu;
    final LinkedHashMap<String, JSONObject> przekazy = new LinkedHashMap<>();
    final JSONObject zaleglosci;
    final List<JSONObject> ceneo;
    final int pageSize;
    long wersja;
    double wplaty, wyplaty;
    int wyceny;
    /** The user whose token came with the request being handled (null without one). */
    JSONObject uzytkownik;

    Dane(String plik) throws Exception {
        JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get(plik)), StandardCharsets.UTF_8));
        JSONObject cfg = obiekt(s, "config");
        pageSize = cfg.optInt("pageSize", 50);
        wersja = Long.parseLong(str(cfg, "startVersion", "20250101000000"));
        for (String[] t : TABELE)
            for (JSONObject r : lista(s.optJSONArray(t[2])))
                if (r.has("wersja")) wersja = Math.max(wersja, liczba(r, "wersja"));
        for (String[] t : TABELE) {
            LinkedHashMap<String, JSONObject> m = new LinkedHashMap<>();
            tabele.put(t[0], m);
            for (JSONObject r : lista(s.optJSONArray(t[2]))) {
                if (!r.has("wersja")) touch(t[0], r);
                m.put(str(r, t[1]), r);
            }
        }
        // Objects deleted on the server ({type, idObject}, type as GetDeleted names it): gone from
        // their table and logged for GetDeleted after every seeded record.
        for (JSONObject r : lista(s.optJSONArray("usuniete"))) {
            if (tabele.containsKey(str(r, "type"))) tabele.get(str(r, "type")).remove(str(r, "idObject"));
            usuniete.add(new JSONObject().put("type", str(r, "type")).put("idObject", str(r, "idObject")).put("version", nextVer()));
        }
        JSONObject u = obiekt(s, "settings");
        for (Iterator<String> i = u.keys(); i.hasNext(); ) {
            String k = i.next();
            ustawienia.put(k, str(u, k));
        }
        uzytkownicy = lista(s.optJSONArray("users"));
        produkty = lista(s.optJSONArray("produkty"));
        for (JSONObject k : lista(s.optJSONArray("konta")))
            konto(str(k, "idFirma"), str(k, "idRodzajKonta"), d(k, "saldo"));
        for (JSONObject z : lista(s.optJSONArray("pendingAdvances")))
            zaliczki.merge(str(z, "idFirma"), d(z, "amount"), Double::sum);
        JSONObject st = obiekt(s, "settlement");
        wplaty = d(st, "cashInTotal");
        wyplaty = d(st, "cashOutTotal");
        for (JSONObject o : lista(s.optJSONArray("offers")))
            oferty.put(str(o, "sourceGuid"), o.getJSONObject("oferta"));
        JSONObject esb = obiekt(s, "esb");
        oddzialy = lista(esb.optJSONArray("oddzialy"));
        produktyPrzekazu = lista(esb.optJSONArray("produktyPrzekazu"));
        for (JSONObject p : lista(esb.optJSONArray("przekazy"))) przekazy.put(str(p, "idPrzekaz"), p);
        zaleglosci = obiekt(esb, "zaleglosci");
        ceneo = lista(s.optJSONArray("ceneo"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    static String str(JSONObject o, String k) {
        return str(o, k, "");
    }

    static String str(JSONObject o, String k, String domyslny) {
        Object v = o == null ? null : o.opt(k);
        return v == null || v == JSONObject.NULL ? domyslny : String.valueOf(v);
    }

    static double d(JSONObject o, String k) {
        return d(o == null ? null : o.opt(k));
    }

    /** An amount sent as a number or as text ("12.5", "12,50", "1 234,56 zł", "1.0E7"). */
    static double d(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v == null || v == JSONObject.NULL) return 0;
        String s = v.toString().trim();
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            s = s.replaceAll("[^0-9,.\\-]", "").replace(',', '.');
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    static double r2(double x) {
        return Math.round(x * 100) / 100.0;
    }

    static String kw(double x) {
        return String.format(Locale.ROOT, "%.2f", x);
    }

    static String dzis() {
        return LocalDate.now().toString();
    }

    static long liczba(JSONObject r, String pole) {
        try {
            return Long.parseLong(str(r, pole, "0").trim());
        } catch (NumberFormatException e) {
            return (long) d(r, pole);
        }
    }

    static JSONObject obiekt(JSONObject o, String k) throws Exception {
        JSONObject w = o.optJSONObject(k);
        if (w == null && o.opt(k) instanceof String) w = new JSONObject((String) o.opt(k));
        return w == null ? new JSONObject() : w;
    }

    static List<JSONObject> lista(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    static JSONArray tablica(Collection<JSONObject> l) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject r : l) a.put(wire(r));
        return a;
    }

    /** The record as sent: without the server-only fields starting with "_". */
    static JSONObject wire(JSONObject r) throws Exception {
        JSONObject o = new JSONObject();
        for (Iterator<String> i = r.keys(); i.hasNext(); ) {
            String k = i.next();
            if (!k.startsWith("_")) o.put(k, r.get(k));
        }
        return o;
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("error", new JSONArray());
    }

    static JSONObject blad(String numer, String opis) throws Exception {
        return new JSONObject().put("error", new JSONArray().put(new JSONObject().put("number", numer).put("description", opis)));
    }

    /** Sets an amount, keeping the field's JSON type: a number stays a number, else "0.00" text. */
    static void ustaw(JSONObject r, String k, double v) throws Exception {
        if (r.opt(k) instanceof Number) r.put(k, r2(v));
        else r.put(k, kw(v));
    }

    static JSONObject meta(JSONObject r) throws Exception {
        JSONObject m = obiekt(r, "meta");
        r.put("meta", m);
        return m;
    }

    String nextVer() {
        return String.format("%014d", ++wersja);
    }

    /** Gives the record the next version, so the next change feed delivers it. */
    void touch(String tabela, JSONObject r) throws Exception {
        String v = nextVer();
        if (tabela.equals("abonament") || tabela.equals("lombardowa")) r.put("wersja", Long.parseLong(v));
        else r.put("wersja", v);
    }

    void dodaj(String tabela, JSONObject r) throws Exception {
        touch(tabela, r);
        tabele.get(tabela).put(str(r, idPole(tabela)), r);
    }

    static String idPole(String tabela) {
        for (String[] t : TABELE) if (t[0].equals(tabela)) return t[1];
        throw new IllegalArgumentException(tabela);
    }

    JSONObject rekord(String tabela, String id) {
        return tabele.get(tabela).get(id);
    }

    JSONObject poGuid(String tabela, String guid) {
        for (JSONObject r : tabele.get(tabela).values()) if (str(r, "guid").equals(guid)) return r;
        return null;
    }

    String noweId(String tabela) {
        List<String> ids = new ArrayList<>(tabele.get(tabela).keySet());
        if (tabela.equals("pozyczka")) for (JSONObject o : oferty.values()) ids.add(str(o, "idPozyczka"));
        long max = 0;
        for (String id : ids) {
            try {
                max = Math.max(max, Long.parseLong(id));
            } catch (NumberFormatException e) {
                // a non-numeric id takes no part in numbering
            }
        }
        return String.valueOf(max + 1);
    }

    void konto(String idFirma, String rodzaj, double kwota) {
        konta.merge(idFirma + "|" + rodzaj, kwota, Double::sum);
    }

    JSONObject uzytkownik(String login) {
        for (JSONObject u : uzytkownicy) if (str(u, "login").equals(login)) return u;
        return null;
    }

    // ---- change feeds (section 3) ---------------------------------------------------------------

    /** Records with a version above the request's, ascending, one page; key null when none. */
    JSONObject strona(Collection<JSONObject> rekordy, String pole, String klucz, long od, int rozmiar) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : rekordy) if (liczba(r, pole) > od) l.add(r);
        l.sort(Comparator.comparingLong(r -> liczba(r, pole)));
        List<JSONObject> s = l.subList(0, Math.min(rozmiar, l.size()));
        return new JSONObject().put("pozostalo", l.size() - s.size()).put(klucz, s.isEmpty() ? JSONObject.NULL : tablica(s));
    }

    JSONObject zmiany(String tabela, String klucz, JSONObject b) throws Exception {
        return strona(tabele.get(tabela).values(), "wersja", klucz, liczba(b, "wersja"), pageSize);
    }

    JSONObject getCompany(JSONObject b) throws Exception {
        return strona(tabele.get("firma").values(), "wersja", "firma", liczba(b, "wersja"), Integer.MAX_VALUE);
    }

    JSONObject getDeleted(JSONObject b) throws Exception {
        return strona(usuniete, "version", "delectedObject", liczba(b, "wersja"), pageSize);
    }

    JSONObject getAccountInfo(JSONObject b) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Double> e : konta.entrySet()) {
            String[] k = e.getKey().split("\\|");
            a.put(new JSONObject().put("idFirma", k[0]).put("idRodzajKonta", k[1]).put("saldo", kw(e.getValue())));
        }
        return new JSONObject().put("konto", a);
    }

    JSONObject getSettings(JSONObject b) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, String> e : ustawienia.entrySet())
            a.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
        return new JSONObject().put("settings", a);
    }

    JSONObject getUserInfo(JSONObject b) throws Exception {
        JSONObject u = wire(uzytkownik);
        u.remove("password");
        return new JSONObject().put("user", u);
    }

    JSONObject getProdukts(JSONObject b) throws Exception {
        return new JSONObject().put("produkt", tablica(produkty));
    }

    /** Raises the user's next receipt number past every receipt number the operation carries. */
    void sekwencje(JSONObject b) throws Exception {
        if (uzytkownik == null) return;
        for (String k : new String[]{"paragon", "aneks", "faktura", "paragonWplaty", "paragonPrzeksiegowania", "aneksDocument"})
            nastepny("nextParagonNumber", b.optJSONObject(k));
        nastepny("nextPrewentkaNumber", b.optJSONObject("prewentka"));
    }

    void nastepny(String pole, JSONObject dokument) throws Exception {
        if (dokument == null || !dokument.has("sequenceNumber")) return;
        long n = liczba(dokument, "sequenceNumber") + 1;
        if (n > liczba(uzytkownik, pole)) uzytkownik.put(pole, String.valueOf(n));
    }

    // ---- cash-in (9.4) --------------------------------------------------------------------------

    static double pozostalo(String tabela, JSONObject r) {
        switch (tabela) {
            case "pozyczka":
                return (r.has("kapitalPozostalo") ? d(r, "kapitalPozostalo") : d(r, "kapital"))
                        + (r.has("kosztyPozostalo") ? d(r, "kosztyPozostalo") : d(r, "koszty"));
            case "wierzytelnosc":
                return d(r, "kwota");
            case "leasing":
            case "pozyczkaFirmowa":
                return d(r, "pozostaloDoSplacenia");
            case "usluga":
                return d(r, "kwotaBruttoPozostalo");
            case "faktura":
                return d(r, "kwotaDoZaplacenia");
            default:
                return d(r, "pozostaloDoZaplacenia");
        }
    }

    /** Applies a payment of a to one record; b gives the flags splacona, odroczenie, zmienHarmonogram. */
    void wplac(String tabela, JSONObject r, double a, JSONObject b) throws Exception {
        boolean splacona = b.optBoolean("splacona");
        double reszta = Math.max(0, pozostalo(tabela, r) - a);
        switch (tabela) {
            case "pozyczka": {
                double koszty = r.has("kosztyPozostalo") ? d(r, "kosztyPozostalo") : d(r, "koszty");
                double zKosztow = Math.min(a, koszty);
                double rata = r.has("kwotaNastepnejRaty") ? d(r, "kwotaNastepnejRaty") : d(r, "kapital") + d(r, "koszty");
                ustaw(r, "kosztyPozostalo", koszty - zKosztow);
                ustaw(r, "kapitalPozostalo", reszta - (koszty - zKosztow));
                ustaw(r, "zaplacono", d(r, "zaplacono") + a);
                ustaw(r, "kwotaNastepnejRaty", Math.min(rata, reszta));
                meta(r).put("kwotaZamkniecia", r2(reszta));
                break;
            }
            case "wierzytelnosc": {
                JSONObject m = meta(r);
                ustaw(r, "kwota", reszta);
                ustaw(r, "kapitalPozostalo", Math.max(0, d(r, "kapitalPozostalo") - a));
                ustaw(r, "kwotaNastepnejRaty", Math.min(r.has("kwotaNastepnejRaty") ? d(r, "kwotaNastepnejRaty") : reszta, reszta));
                m.put("kwotaZamkniecia", r2(Math.max(0, d(m, "kwotaZamkniecia") - a)));
                m.put("zaplacono", r2(d(m, "zaplacono") + a));
                break;
            }
            case "leasing":
            case "pozyczkaFirmowa": {
                String idRaty = tabela.equals("leasing") ? "idRataLeasingu" : "idRataPozyczkiFirmowej";
                JSONObject rata = r.optJSONObject("rataDoZaplaty");
                ustaw(r, "pozostaloDoSplacenia", reszta);
                ustaw(r, "zaplacono", d(r, "zaplacono") + a);
                if (rata != null && b.has(idRaty) && str(rata, idRaty).equals(str(b, idRaty)))
                    ustaw(rata, "kwotaZaplacona", d(rata, "kwotaZaplacona") + a);
                if (r.has("maxKwotaZamkniecia")) {
                    double max = Math.max(0, d(r, "maxKwotaZamkniecia") - a);
                    ustaw(r, "maxKwotaZamkniecia", max);
                    if (d(r, "minKwotaZamkniecia") > max) ustaw(r, "minKwotaZamkniecia", max);
                }
                if (b.optBoolean("odroczenie")) r.put("skladoweOdroczenia", new JSONArray());
                if (b.optBoolean("zmienHarmonogram")) harmonogramLight(r);
                break;
            }
            case "usluga":
                r.put("kwotaBruttoZaplacona", r2(d(r, "kwotaBruttoZaplacona") + a));
                r.put("kwotaBruttoPozostalo", r2(Math.max(0, d(r, "kwotaBrutto") - d(r, "kwotaBruttoZaplacona"))));
                break;
            case "faktura":
                ustaw(r, "kwotaZaplacona", d(r, "kwotaZaplacona") + a);
                ustaw(r, "kwotaDoZaplacenia", reszta);
                if (reszta < 0.005) r.put("idStatus", 500);
                break;
            default:
                ustaw(r, "pozostaloDoZaplacenia", reszta);
        }
        if ((reszta < 0.005 || splacona) && (tabela.startsWith("pozyczka") || tabela.equals("wierzytelnosc") || tabela.equals("leasing")))
            zamknij(tabela, r);
        touch(tabela, r);
    }

    static void harmonogramLight(JSONObject r) throws Exception {
        if (r.has("rataLight") && !r.isNull("rataLight")) ustaw(r, "kwotaNastepnejRaty", d(r, "rataLight"));
    }

    /** Ends a contract: a loan, leasing or company loan becomes 300, a debt 200; its tasks go. */
    void zamknij(String tabela, JSONObject r) throws Exception {
        r.put("status", tabela.equals("wierzytelnosc") ? 200 : 300);
        if (tabela.equals("pozyczka") || tabela.equals("wierzytelnosc")) r.put("moznaOdnawiac", false);
        String pole = idPole(tabela);
        for (Iterator<JSONObject> i = tabele.get("zadanie").values().iterator(); i.hasNext(); ) {
            JSONObject z = i.next();
            if (str(z, pole).equals(str(r, pole)) && z.has(pole)) {
                i.remove();
                usuniete.add(new JSONObject().put("type", "zadanie").put("idObject", str(z, "idZadanie")).put("version", nextVer()));
            }
        }
    }

    /** Pays a contract off in full: balances to 0, then ended. */
    void zakoncz(String tabela, JSONObject r) throws Exception {
        String[] pola = tabela.equals("pozyczka") ? new String[]{"kapitalPozostalo", "kosztyPozostalo", "kwotaNastepnejRaty"}
                : tabela.equals("wierzytelnosc") ? new String[]{"kwota", "kapitalPozostalo", "kwotaNastepnejRaty"}
                : new String[]{"pozostaloDoSplacenia", "kwotaNastepnejRaty", "maxKwotaZamkniecia", "minKwotaZamkniecia"};
        for (String k : pola) ustaw(r, k, 0);
        if (tabela.equals("pozyczka") || tabela.equals("wierzytelnosc")) meta(r).put("kwotaZamkniecia", 0.0);
        zamknij(tabela, r);
        touch(tabela, r);
    }

    JSONObject addCashIn(JSONObject b) throws Exception {
        String[][] cele = {{"idPozyczka", "pozyczka"}, {"idWierzytelnosc", "wierzytelnosc"}, {"idLeasing", "leasing"},
                {"idUsluga", "usluga"}, {"idPozyczkaFirmowa", "pozyczkaFirmowa"}, {"idAbonament", "abonament"},
                {"idLombardowa", "lombardowa"}};
        double a = d(b, "kwota");
        String tabela = null;
        JSONObject r = null;
        for (String[] c : cele) {
            String id = str(b, c[0]);
            if (!id.isEmpty() && !id.equals("0")) {
                tabela = c[1];
                r = rekord(tabela, id);
                break;
            }
        }
        if (tabela == null) {
            tabela = "pozyczka";
            for (JSONObject p : tabele.get(tabela).values())
                if (str(p, "numerUmowy").equals(str(b, "numerUmowy")) && str(p, "idFirma").equals(str(b, "idFirma"))) r = p;
        }
        String firma = str(b, "idFirma");
        if (r != null) {
            wplac(tabela, r, a, b);
            firma = str(r, "idFirma");
        }
        wplaty += a;
        konto(firma, "-340", a);
        return null;
    }

    JSONObject addCashInForPayment(JSONObject b) throws Exception {
        double a = d(b, "kwota"), reszta = a;
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject u : tabele.get("usluga").values())
            if (str(u, "kodKlienta").equals(str(b, "kodKlienta")) && str(u, "idFirma").equals(str(b, "idFirma"))
                    && d(u, "kwotaBruttoPozostalo") > 0) l.add(u);
        l.sort(Comparator.comparing(u -> str(u, "dataPlatnosci")));
        for (JSONObject u : l) {
            double x = Math.min(reszta, d(u, "kwotaBruttoPozostalo"));
            if (x <= 0) break;
            wplac("usluga", u, x, b);
            reszta -= x;
        }
        for (JSONObject z : lista(b.optJSONArray("zmienHarmonogram"))) {
            JSONObject r = rekord("leasing", str(z, "idLeasing"));
            if (r != null && z.optBoolean("zmienHarmonogram")) {
                harmonogramLight(r);
                touch("leasing", r);
            }
        }
        wplaty += a;
        konto(str(b, "idFirma"), "-340", a);
        return null;
    }

    JSONObject addCashInForService(JSONObject b) {
        wplaty += d(b, "kwota");
        return null;
    }

    JSONObject addCashInForInvoice(JSONObject b) throws Exception {
        JSONObject r = rekord("faktura", str(b, "idFaktura"));
        double a = d(b, "kwota");
        if (r != null) {
            wplac("faktura", r, a, b);
            konto(str(r, "idFirma"), "-340", a);
        }
        wplaty += a;
        return null;
    }

    /** CloseLeasing, ClosePozyczkaFirmowa and /closeCashIn: the contract is paid off. */
    JSONObject zamkniecie(String tabela, JSONObject b) throws Exception {
        JSONObject r = rekord(tabela, str(b, idPole(tabela)));
        double a = d(b, "kwota");
        if (r != null) {
            if (r.has("zaplacono")) ustaw(r, "zaplacono", d(r, "zaplacono") + a);
            zakoncz(tabela, r);
            konto(str(r, "idFirma"), "-340", a);
        }
        wplaty += a;
        return null;
    }

    JSONObject closeCashIn(JSONObject b) throws Exception {
        if (b.has("idPozyczka")) return zamkniecie("pozyczka", b);
        if (b.has("idWierzytelnosc")) return zamkniecie("wierzytelnosc", b);
        return null;
    }

    JSONObject aneksujLeasing(JSONObject b) throws Exception {
        JSONObject r = rekord("leasing", str(b, "idLeasing"));
        double a = d(b, "kwotaWplatyKosztow");
        if (r != null) {
            ustaw(r, "kosztyDoSplaceniaBrutto", Math.max(0, d(r, "kosztyDoSplaceniaBrutto") - a));
            meta(r).put("mozliwoscAneksowania", false);
            touch("leasing", r);
            konto(str(r, "idFirma"), "-340", a);
        }
        wplaty += a;
        return null;
    }

    JSONObject addCashTransfer(JSONObject b) {
        double a = d(b, "kwota") + d(b, "oplata");
        wplaty += a;
        konto(str(b, "idFirma"), "-340", a);
        return null;
    }

    // ---- cash-out -------------------------------------------------------------------------------

    JSONObject addCashOut(JSONObject b) throws Exception {
        String[][] cele = {{"idPozyczka", "pozyczka"}, {"idLeasing", "leasing"}, {"idPozyczkaFirmowa", "pozyczkaFirmowa"},
                {"idLombardowa", "lombardowa"}};
        double a = d(b, "kwota");
        String firma = str(b, "idFirma");
        for (String[] c : cele) {
            JSONObject r = b.has(c[0]) ? rekord(c[1], str(b, c[0])) : null;
            if (r == null && c[1].equals("pozyczka") && b.has(c[0])) {
                // a loan the server does not know is a new one, granted by this payout
                JSONObject zrodlo = new JSONObject().put("kodKlienta", str(b, "kodKlienta")).put("kapital", kw(a));
                dodaj("pozyczka", nowaPozyczka(zrodlo, null, str(b, "guid"), str(b, "numerUmowy"), firma));
                break;
            }
            if (r != null) {
                r.put("status", 200);
                r.put("dataUdzielenia", dzis());
                touch(c[1], r);
                firma = str(r, "idFirma");
                break;
            }
        }
        konto(firma, "-310", -a);
        konto(firma, "-320", a);
        wyplaty += a;
        return null;
    }

    // ---- renewals -------------------------------------------------------------------------------

    /** A new loan renewing zrodlo (a loan or a debt); stara is the loan it copies, or null. */
    JSONObject nowaPozyczka(JSONObject zrodlo, JSONObject stara, String guid, String numer, String idFirma) throws Exception {
        JSONObject p = stara == null ? new JSONObject() : new JSONObject(stara.toString());
        double kapital = zrodlo.has("kapitalPozyczkiOdnawianej") ? d(zrodlo, "kapitalPozyczkiOdnawianej")
                : zrodlo.has("kapitalPozostalo") ? d(zrodlo, "kapitalPozostalo") : d(zrodlo, "kapital");
        double koszty = d(p, "koszty");
        p.put("idPozyczka", noweId("pozyczka")).put("guid", guid).put("numerUmowy", numer).put("idFirma", idFirma)
                .put("kodKlienta", str(zrodlo, "kodKlienta")).put("dataUdzielenia", dzis())
                .put("kapital", kw(kapital)).put("koszty", kw(koszty)).put("kapitalPozostalo", kw(kapital))
                .put("kosztyPozostalo", kw(koszty)).put("kapitalPozyczkiOdnawianej", kw(kapital))
                .put("kwotaNastepnejRaty", kw(kapital + koszty)).put("zaplacono", "0.00")
                .put("kosztyOdnowienia", str(p, "kosztyOdnowienia", "0.00")).put("idProdukt", p.optInt("idProdukt", -1))
                .put("status", 200).put("moznaOdnawiac", true).put("harmParagon", "");
        meta(p).put("kwotaZamkniecia", r2(kapital + koszty));
        return p;
    }

    JSONObject renewLoan(JSONObject b) throws Exception {
        JSONObject stara = rekord("pozyczka", str(b, "idPozyczka"));
        double a = d(b, "kwotaWplatyKosztow");
        if (stara != null) {
            JSONObject nowa = obiekt(b, "newLoan");
            JSONObject p = nowaPozyczka(stara, stara, str(b, "guid"), str(nowa, "numerUmowy"), str(nowa, "idFirma"));
            zakoncz("pozyczka", stara);
            dodaj("pozyczka", p);
            konto(str(stara, "idFirma"), "-340", a);
        }
        wplaty += a;
        return null;
    }

    JSONObject deptToLoan(JSONObject b) throws Exception {
        JSONObject w = rekord("wierzytelnosc", str(b, "idWierzytelnosc"));
        double a = d(b, "wplata");
        if (w != null) {
            JSONObject p = nowaPozyczka(w, rekord("pozyczka", str(w, "idPozyczka")), str(b, "guid"),
                    str(b, "numerUmowy"), str(b, "idFirma"));
            if (b.optBoolean("zamknacWierzytelnosc")) zakoncz("wierzytelnosc", w);
            else wplac("wierzytelnosc", w, a, new JSONObject());
            dodaj("pozyczka", p);
            konto(str(w, "idFirma"), "-340", a);
        }
        wplaty += a;
        return null;
    }

    /** /przygotujOdnowieniePozyczki and /przygotujOdnowienieWierzytelnosc: an offer, kept aside. */
    JSONObject przygotujOdnowienie(String tabela, String poleGuid, JSONObject b) throws Exception {
        String guid = str(b, poleGuid);
        JSONObject zrodlo = poGuid(tabela, guid);
        if (zrodlo != null) {
            JSONObject stara = tabela.equals("pozyczka") ? zrodlo : rekord("pozyczka", str(zrodlo, "idPozyczka"));
            JSONObject o = nowaPozyczka(zrodlo, stara, UUID.randomUUID().toString(), str(b, "numerUmowyNowePozyczki"), str(b, "idFirma"));
            o.put("status", 100).put("moznaOdnawiac", false).put("kosztyOdnowienia", "0.00");
            touch("pozyczka", o);
            oferty.put(guid, o);
        }
        return null;
    }

    JSONObject ofertaDla(String klucz, String poleGuid, JSONObject b) throws Exception {
        String guid = str(b, poleGuid);
        JSONObject o = oferty.get(guid);
        return new JSONObject().put(klucz, guid).put("pozyczkaOferta", o == null ? JSONObject.NULL : wire(o));
    }

    /** /odnowPozyczke and /odnowWierzytelnosc: the offer (by its guid) becomes an active loan. */
    JSONObject odnow(JSONObject b) throws Exception {
        double a = d(b, "kwotaWplaty");
        for (Map.Entry<String, JSONObject> e : oferty.entrySet()) {
            JSONObject o = e.getValue();
            if (!str(o, "guid").equals(str(b, "guid"))) continue;
            JSONObject zrodlo = poGuid("pozyczka", e.getKey());
            if (zrodlo != null) zakoncz("pozyczka", zrodlo);
            else if ((zrodlo = poGuid("wierzytelnosc", e.getKey())) != null) zakoncz("wierzytelnosc", zrodlo);
            o.put("status", 200).put("moznaOdnawiac", true);
            dodaj("pozyczka", o);
            oferty.remove(e.getKey());
            konto(str(o, "idFirma"), "-340", a);
            break;
        }
        wplaty += a;
        return null;
    }

    JSONObject ofertyPozyczek(JSONObject b) throws Exception {
        JSONObject w = new JSONObject();
        for (String t : new String[]{"pozyczka", "pozyczkaFirmowa", "leasing", "lombardowa"}) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject r : tabele.get(t).values())
                if (str(r, "kodKlienta").equals(str(b, "kodKlienta")) && r.optInt("status") == 100) l.add(r);
            if (!l.isEmpty()) w.put(t, tablica(l));
        }
        return w;
    }

    // ---- advances and settlement (4.7) ------------------------------------------------------------

    JSONObject getAdvancePayment(JSONObject b) throws Exception {
        double s = 0;
        for (double x : zaliczki.values()) s += x;
        return ok().put("amountTotal", kw(s));
    }

    JSONObject acceptAdvancePayment(JSONObject b) throws Exception {
        for (Map.Entry<String, Double> e : zaliczki.entrySet()) konto(e.getKey(), "-310", e.getValue());
        zaliczki.clear();
        return ok();
    }

    JSONObject getAdvanceReturn(JSONObject b) throws Exception {
        double s = 0;
        for (Map.Entry<String, Double> e : konta.entrySet()) if (e.getKey().endsWith("|-310")) s += e.getValue();
        return ok().put("amountTotal", r2(s));
    }

    JSONObject returnAdvance(JSONObject b) throws Exception {
        for (Map.Entry<String, Double> e : konta.entrySet()) if (e.getKey().endsWith("|-310")) e.setValue(0.0);
        return ok();
    }

    JSONObject getAdvanceReturnDetails(JSONObject b) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Double> e : konta.entrySet())
            if (e.getKey().endsWith("|-310") && e.getValue() > 0)
                a.put(new JSONObject().put("idCompany", e.getKey().split("\\|")[0]).put("amount", kw(e.getValue())));
        return ok().put("advance", a);
    }

    JSONObject returnPartAdvance(JSONObject b) throws Exception {
        JSONObject z = obiekt(b, "advance");
        double a = d(z, "amount");
        Double saldo = konta.get(str(z, "idCompany") + "|-310");
        if (saldo == null || a > saldo + 0.005)
            return blad("1", "Kwota zwrotu " + kw(a) + " przekracza saldo zaliczki " + kw(saldo == null ? 0 : saldo));
        konto(str(z, "idCompany"), "-310", -a);
        return ok();
    }

    JSONObject getSettlementOperation(JSONObject b) throws Exception {
        return ok().put("cashInTotal", kw(wplaty)).put("cashOutTotal", kw(wyplaty));
    }

    JSONObject sendSettlementOperation(JSONObject b) throws Exception {
        wplaty = 0;
        wyplaty = 0;
        return ok();
    }

    // ---- clients, day, valuation ----------------------------------------------------------------

    void kontakt(String kod, String email, String telefon) throws Exception {
        JSONObject k = rekord("klient", kod.toUpperCase());
        if (k == null) return;
        if (email != null) k.put("email", email);
        if (telefon != null) k.put("mobile", telefon);
        k.put("dataAktualizacjiDanychKontaktowych", LocalDate.now().plusDays(180).toString());
        touch("klient", k);
    }

    JSONObject updateClientsContacts(JSONObject b) throws Exception {
        kontakt(str(b, "kodKlienta"), b.has("email") && !b.optBoolean("odmowaAktualizacjiEmail") ? str(b, "email") : null,
                b.has("mobile") && !b.optBoolean("odmowaAktualizacjiMobile") ? str(b, "mobile") : null);
        return null;
    }

    JSONObject saveDaneTeleadresowe(JSONObject b) throws Exception {
        kontakt(str(b, "kodKlienta"), b.has("email") ? str(b, "email") : null, b.has("telefon") ? str(b, "telefon") : null);
        return null;
    }

    JSONObject getKlient(JSONObject b) throws Exception {
        JSONObject k = rekord("klient", str(b, "kodKlienta").toUpperCase());
        if (k == null) throw new Server.Blad(404, "Nie znaleziono klienta " + str(b, "kodKlienta"));
        return new JSONObject().put("klient", wire(k));
    }

    JSONObject addMotoEvent(JSONObject b) {
        String rodzaj = str(b, "rodzajZdarzenia");
        if (!str(b, "stanLicznika").isEmpty()) ustawienia.put("STAN_LICZNIKA_SAMOCHODU", str(b, "stanLicznika"));
        if (rodzaj.equals("ROZPCZECIE_DNIA")) ustawienia.put("DATA_ROZPOCZETEGO_DNIA", str(b, "dataZdarzenia"));
        if (rodzaj.equals("ZAKONCZNIE_DNIA")) ustawienia.put("DATA_ZAKONCZONEGO_DNIA", str(b, "dataZdarzenia"));
        if (rodzaj.equals("TRYB_PRYWATNY")) ustawienia.put("TRYB_UZYCIA_SAMOCHODU", "Prywatny");
        if (rodzaj.equals("TRYB_SLUZBOWY")) ustawienia.put("TRYB_UZYCIA_SAMOCHODU", "Służbowy");
        return null;
    }

    JSONObject nadajNumerFakturze(JSONObject b) throws Exception {
        JSONObject f = rekord("faktura", str(b, "idFaktura"));
        JSONObject u = uzytkownik != null ? uzytkownik : uzytkownicy.get(0);
        String numer = str(f, "numerFaktury");
        if (numer.isEmpty() || numer.equals("null")) {
            String rok = String.valueOf(LocalDate.now().getYear());
            if (!rok.equals(str(u, "rokFaktury"))) u.put("rokFaktury", rok).put("nextFakturaNumber", "1");
            long n = Math.max(1, liczba(u, "nextFakturaNumber"));
            u.put("nextFakturaNumber", String.valueOf(n + 1));
            numer = n + "/" + str(u, "idUser") + "/" + rok;
            if (f != null) {
                f.put("numerFaktury", numer).put("dataWystawienia", dzis());
                touch("faktura", f);
            }
        }
        return new JSONObject().put("numerFaktury", numer).put("dataWystawienia", str(f, "dataWystawienia", dzis()));
    }

    JSONObject getCeneo(JSONObject b) throws Exception {
        String szukane = str(b, "productName").toUpperCase();
        JSONArray w = new JSONArray();
        for (JSONObject c : ceneo)
            if (str(c, "nazwa").toUpperCase().contains(szukane)) w.put(str(c, "nazwa") + "@" + str(c, "cena"));
        if (w.length() == 0) for (JSONObject c : ceneo) w.put(str(c, "nazwa") + "@" + str(c, "cena"));
        return ok().put("produkty", w);
    }

    JSONObject saveCeneo(JSONObject b) throws Exception {
        return ok().put("odp", "W/" + (++wyceny));
    }

    // ---- money transfers (4.12) ---------------------------------------------------------------

    JSONObject getZaleglosci(JSONObject b) throws Exception {
        String kod = str(b, "kodKlienta").toUpperCase();
        JSONArray z = zaleglosci.optJSONArray(kod);
        if (z == null) {
            z = new JSONArray();
            for (String[] k : KATEGORIE)
                for (JSONObject r : tabele.get(k[1]).values()) {
                    double kwota = Math.min(d(r, k[2]), pozostalo(k[1], r));
                    JSONObject firma = rekord("firma", str(r, "idFirma"));
                    if (!str(r, "kodKlienta").equals(kod) || r.optInt("status") != 200 || kwota <= 0 || firma == null) continue;
                    z.put(new JSONObject().put("idKategoria", Integer.parseInt(k[0])).put("idObiekt", str(r, idPole(k[1])))
                            .put("obiektNumerUmowy", str(r, "numerUmowy")).put("obiektOpis", k[3] + " " + str(r, "numerUmowy"))
                            .put("idFirma", Integer.parseInt(str(r, "idFirma"))).put("nazwaFirmy", str(firma, "nazwa"))
                            .put("kwota", r2(kwota)).put("oczekiwanaDataSplaty", dzis()));
                }
        }
        return new JSONObject().put("zaleglosc", z);
    }

    JSONObject wycenPrzekaz(String idProdukt, String kwota) throws Exception {
        for (JSONObject p : produktyPrzekazu)
            if (str(p, "idProdukt").equals(idProdukt))
                return new JSONObject().put("cena", r2(Math.max(d(p, "_oplataMinimalna"), d(kwota) * d(p, "_oplataProcent") / 100)));
        throw new Server.Blad(404, "Nie znaleziono produktu " + idProdukt);
    }

    /** An address-book entry in its read form: every field the app requires, "" where not sent. */
    static JSONObject ksiazka(JSONObject k) throws Exception {
        JSONObject w = k == null ? new JSONObject() : new JSONObject(k.toString());
        JSONObject adres = obiekt(w, "adres");
        for (String f : new String[]{"kodPocztowy", "miejscowosc", "ulica", "numerDomu", "numerLokalu"})
            if (!adres.has(f)) adres.put(f, "");
        w.put("adres", adres);
        if (!w.has("idKsiazkaAdresowa")) w.put("idKsiazkaAdresowa", 0);
        if (!w.has("dataUtworzenia")) w.put("dataUtworzenia", dzis());
        for (String f : new String[]{"uid", "kodKlienta", "nip", "nazwa", "pesel", "telefon", "email"})
            if (!w.has(f)) w.put(f, "");
        return w;
    }

    static String wydruk(String naglowek, JSONObject p) {
        return naglowek + "\nPrzekaz nr " + str(p, "idPrzekaz") + "\nTytuł: " + str(p, "tytul")
                + "\nNadawca: " + str(p.optJSONObject("nadawca"), "nazwa") + "\nOdbiorca: " + str(p.optJSONObject("odbiorca"), "nazwa")
                + "\nKwota: " + kw(d(p, "kwota")) + " zł\nOpłata: " + kw(d(p, "oplata")) + " zł\nData: " + dzis() + "\n";
    }

    JSONObject przekaz(JSONObject b) throws Exception {
        JSONObject p = obiekt(b, "przekaz");
        long id = 0;
        for (String k : przekazy.keySet()) id = Math.max(id, Long.parseLong(k));
        JSONObject n = new JSONObject().put("idPrzekaz", ++id).put("kwota", r2(d(p, "kwota"))).put("oplata", r2(d(p, "oplata")))
                .put("idProdukt", p.optInt("idProdukt")).put("zleceniodawca", ksiazka(p.optJSONObject("zleceniodawca")))
                .put("nadawca", ksiazka(p.optJSONObject("nadawca"))).put("odbiorca", ksiazka(p.optJSONObject("odbiorca")))
                .put("dataNadania", dzis()).put("oczekiwanaDataDoreczenia", dzis()).put("dataDoreczenia", JSONObject.NULL)
                .put("status", "NADANY").put("tytul", str(p, "tytul")).put("uid", str(p, "guid"));
        przekazy.put(String.valueOf(id), n);
        JSONObject m = obiekt(b, "metaCobrador");
        for (String[] k : KATEGORIE) {
            JSONObject r = k[0].equals(str(m, "idKategoria")) ? rekord(k[1], str(m, "idObiekt")) : null;
            if (r != null) wplac(k[1], r, d(n, "kwota"), new JSONObject());
        }
        wplaty += d(n, "kwota") + d(n, "oplata");
        return new JSONObject().put("wydruk", wydruk("REJESTRACJA PRZEKAZU", n)).put("info", "Zarejestrowano przekaz " + id);
    }

    JSONObject przekazList(String lista, String kod) throws Exception {
        boolean doNadania = lista.equals("doNadania");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject p : przekazy.values())
            if (str(p, "status").equals(doNadania ? "DO_NADANIA" : "DO_DORECZENIA")
                    && str(p.optJSONObject(doNadania ? "nadawca" : "odbiorca"), "kodKlienta").equals(kod)) l.add(p);
        return new JSONObject().put("lista", tablica(l));
    }

    /** nadaj: the agent takes the cash from the sender; dorecz: hands it to the recipient. */
    JSONObject nadajDorecz(String id, boolean nadaj) throws Exception {
        JSONObject p = przekazy.get(id);
        if (p == null) throw new Server.Blad(404, "Nie znaleziono przekazu " + id);
        String wymagany = nadaj ? "DO_NADANIA" : "DO_DORECZENIA";
        if (!str(p, "status").equals(wymagany))
            throw new Server.Blad(400, "Przekaz " + id + " ma status " + str(p, "status"));
        if (nadaj) {
            p.put("status", "NADANY").put("dataNadania", dzis());
            wplaty += d(p, "kwota") + d(p, "oplata");
        } else {
            p.put("status", "DORECZONY").put("dataDoreczenia", dzis());
            wyplaty += d(p, "kwota");
        }
        return new JSONObject().put("przekaz", wire(p)).put("wydruk", wydruk(nadaj ? "NADANIE PRZEKAZU" : "DORĘCZENIE PRZEKAZU", p));
    }
}
