/*
 * Stand-in for the company's server, which can't be had: one small HTTP server on 127.0.0.1 that
 * answers what the app calls (mobi.v1, mobi.v2 and the ESB transference.v1, ../shared/server-api.md)
 * from the in-memory state in Dane, seeded from stubs/server/seed.json. Test source only.
 * In-process: Server s = Server.start(0, "stubs/server/seed.json"); s.url(); s.received("AddCashIn"); s.stop().
 * Command line: java cobrador.server.Server [port [seed]] prints its URL and serves until killed.
 */
package cobrador.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Server {

    /** An HTTP error reply: the status and the description for {"error":[{number, description}]}. */
    static class Blad extends RuntimeException {
        final int kod;

        Blad(int kod, String opis) {
            super(opis);
            this.kod = kod;
        }
    }

    interface Akcja {
        JSONObject wykonaj(JSONObject b) throws Exception;
    }

    /** Queued operations (server-api.md section 2): answered {"serial"} and applied once per serial. */
    static final Set<String> KOLEJKA = Set.of("AddCashIn", "AddCashInForPayment", "AddCashInForService",
            "AddCashInForInvoice", "AddCashOut", "AddCashOutOnline", "CloseLeasing", "ClosePozyczkaFirmowa", "RenewLoan",
            "DeptToLoan", "UpdateClientsContacts", "SavePrewentka", "AddMotoEvent", "Telemetry", "Ping",
            "/przygotujOdnowieniePozyczki", "/przygotujOdnowienieWierzytelnosc", "/odnowPozyczke", "/odnowWierzytelnosc",
            "/firebase", "/addCashTransfer", "/closeCashIn", "/aneksujLeasing", "/saveDaneTeleadresowe");

    /** Let through without a token. */
    static final Set<String> BEZ_TOKENU = Set.of("Auth", "Telemetry", "Ping");

    private final HttpServer http;
    private final Dane dane;
    private final Map<String, Akcja> akcje = new HashMap<>();
    private final Map<String, JSONObject> tokeny = new HashMap<>();
    private final Set<String> seriale = new HashSet<>();
    private final List<Object[]> odebrane = new ArrayList<>();
    private boolean dziennik;

    private Server(int port, String seed) throws Exception {
        dane = new Dane(seed);
        Dane d = dane;
        akcje.put("Auth", this::auth);
        akcje.put("Hello", b -> new JSONObject().put("out", "Witaj " + Dane.str(d.uzytkownik, "fullName")));
        akcje.put("GetUserInfo", d::getUserInfo);
        akcje.put("GetSettings", d::getSettings);
        akcje.put("GetClientsChanged", b -> d.zmiany("klient", "klient", b));
        akcje.put("GetLoansChanged", b -> d.zmiany("pozyczka", "pozyczka", b));
        akcje.put("GetDeptsChanged", b -> d.zmiany("wierzytelnosc", "wierzytelnosc", b));
        akcje.put("GetLeasingChanged", b -> d.zmiany("leasing", "leasing", b));
        akcje.put("GetCompanyLoansChanged", b -> d.zmiany("pozyczkaFirmowa", "pozyczka", b));
        akcje.put("GetServicesChanged", b -> d.zmiany("usluga", "usluga", b));
        akcje.put("GetInvoiceChanged", b -> d.zmiany("faktura", "faktura", b));
        akcje.put("GetTaskChanged", b -> d.zmiany("zadanie", "zadanie", b));
        akcje.put("GetDeleted", d::getDeleted);
        akcje.put("GetCompany", d::getCompany);
        akcje.put("GetAccountInfo", d::getAccountInfo);
        akcje.put("GetAdvancePayment", d::getAdvancePayment);
        akcje.put("AcceptAdvancePayment", d::acceptAdvancePayment);
        akcje.put("GetAdvanceReturn", d::getAdvanceReturn);
        akcje.put("ReturnAdvance", d::returnAdvance);
        akcje.put("GetAdvanceReturnDetails", d::getAdvanceReturnDetails);
        akcje.put("ReturnPartAdvance", d::returnPartAdvance);
        akcje.put("GetSettlementOperation", d::getSettlementOperation);
        akcje.put("SendSettlementOperation", d::sendSettlementOperation);
        akcje.put("GetCeneo", d::getCeneo);
        akcje.put("SaveCeneo", d::saveCeneo);
        akcje.put("AddCashIn", d::addCashIn);
        akcje.put("AddCashInForPayment", d::addCashInForPayment);
        akcje.put("AddCashInForService", d::addCashInForService);
        akcje.put("AddCashInForInvoice", d::addCashInForInvoice);
        akcje.put("AddCashOut", d::addCashOut);
        akcje.put("AddCashOutOnline", d::addCashOut);
        akcje.put("CloseLeasing", b -> d.zamkniecie("leasing", b));
        akcje.put("ClosePozyczkaFirmowa", b -> d.zamkniecie("pozyczkaFirmowa", b));
        akcje.put("RenewLoan", d::renewLoan);
        akcje.put("DeptToLoan", d::deptToLoan);
        akcje.put("UpdateClientsContacts", d::updateClientsContacts);
        akcje.put("AddMotoEvent", d::addMotoEvent);
        for (String a : new String[]{"SavePrewentka", "Telemetry", "Ping", "/firebase", "/startProcesConfirmTeleAddressData"})
            akcje.put(a, b -> new JSONObject());
        akcje.put("/abonamentChanged", b -> d.zmiany("abonament", "abonament", b));
        akcje.put("/lombardowaChanged", b -> d.zmiany("lombardowa", "lombardowa", b));
        akcje.put("/getProdukts", d::getProdukts);
        akcje.put("/ofertaDlaPozyczki", b -> d.ofertaDla("guidPozyczkaOdnawiana", "guidPozyczka", b));
        akcje.put("/ofertaDlaWierzytelnosci", b -> d.ofertaDla("guidWierzytelnoscOdnawiana", "guidWierzytelnosci", b));
        akcje.put("/ofertyPozyczek", d::ofertyPozyczek);
        akcje.put("/nadajNumerFakturze", d::nadajNumerFakturze);
        akcje.put("/getKlient", d::getKlient);
        akcje.put("/getZaleglosci", d::getZaleglosci);
        akcje.put("/przygotujOdnowieniePozyczki", b -> d.przygotujOdnowienie("pozyczka", "guidPozyczka", b));
        akcje.put("/przygotujOdnowienieWierzytelnosc", b -> d.przygotujOdnowienie("wierzytelnosc", "guidWierzytelnosc", b));
        akcje.put("/odnowPozyczke", d::odnow);
        akcje.put("/odnowWierzytelnosc", d::odnow);
        akcje.put("/addCashTransfer", d::addCashTransfer);
        akcje.put("/closeCashIn", d::closeCashIn);
        akcje.put("/aneksujLeasing", d::aneksujLeasing);
        akcje.put("/saveDaneTeleadresowe", d::saveDaneTeleadresowe);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::obsluz);
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) with its state loaded from the seed file. */
    public static Server start(int port, String seed) throws Exception {
        Server s = new Server(port, seed);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The bodies the server received for an action, oldest first: a mobi.v1 action ("AddCashIn"), a
     * mobi.v2 path ("/closeCashIn") or an ESB path ("/transference.v1/przekaz/11001/nadaj"). A queued
     * operation appears once per serial.
     */
    public synchronized List<JSONObject> received(String akcja) {
        List<JSONObject> l = new ArrayList<>();
        for (Object[] o : odebrane) if (o[0].equals(akcja)) l.add((JSONObject) o[1]);
        return l;
    }

    /** A valid token for a seed user, as Auth would issue it (for a test that starts logged in). */
    public synchronized String token(String login) {
        String t = "T." + Dane.str(dane.uzytkownik(login), "idUser") + "." + UUID.randomUUID();
        tokeny.put(t, dane.uzytkownik(login));
        return t;
    }

    private JSONObject auth(JSONObject b) throws Exception {
        JSONObject u = dane.uzytkownik(Dane.str(b, "username"));
        if (u == null || !Dane.str(u, "password").equals(Dane.str(b, "password")))
            throw new Blad(403, "Nieprawidłowy login lub hasło");
        return new JSONObject().put("jwt", token(Dane.str(u, "login")));
    }

    private void obsluz(HttpExchange ex) {
        int kod = 200;
        String odp;
        String sciezka = ex.getRequestURI().getPath();
        try {
            String tekst = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                odp = route(ex, sciezka, tekst).toString();
            }
        } catch (Blad b) {
            kod = b.kod;
            odp = blad(b.kod, b.getMessage());
        } catch (Exception e) {
            kod = 400;
            odp = blad(400, e.toString());
        }
        if (dziennik) System.err.println(ex.getRequestMethod() + " " + sciezka + " -> " + kod);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] b = odp.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(kod, b.length);
            out.write(b);
        } catch (Exception e) {
            System.err.println("cobrador.server: " + e);
        }
    }

    private static String blad(int kod, String opis) {
        try {
            return Dane.blad(String.valueOf(kod), opis).toString();
        } catch (Exception e) {
            return "{\"error\":[]}";
        }
    }

    private JSONObject route(HttpExchange ex, String sciezka, String tekst) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        dane.uzytkownik = auth == null ? null : tokeny.get(auth.replaceFirst("^Bearer ", ""));
        if (sciezka.startsWith("/mobi.v1/")) {
            String json = tekst.startsWith("parameters=") ? tekst.substring("parameters=".length()) : tekst;
            JSONObject b;
            try {
                b = new JSONObject(json);
            } catch (JSONException e) {
                b = new JSONObject(URLDecoder.decode(json, StandardCharsets.UTF_8));
            }
            return wykonaj(sciezka.substring("/mobi.v1/".length()), b);
        }
        JSONObject b = tekst.isBlank() ? new JSONObject() : new JSONObject(tekst);
        if (sciezka.startsWith("/mobi.v2/")) {
            JSONObject odp = wykonaj(sciezka.substring("/mobi.v2".length()), b);
            if (b.has("serial")) odp.put("serial", b.get("serial"));
            return odp;
        }
        if (!sciezka.startsWith("/transference.v1/")) throw new Blad(404, "Nieznany adres " + sciezka);
        if (dane.uzytkownik == null) throw new Blad(403, "Brak autoryzacji");
        odebrane.add(new Object[]{sciezka, b});
        String[] c = sciezka.substring("/transference.v1/".length()).split("/");
        String klucz = c[0] + "/" + c.length;
        JSONObject odp;
        if (klucz.equals("oddzialListDlaTworzeniaPrzekazu/3"))
            odp = new JSONObject().put("lista", Dane.tablica(dane.oddzialy));
        else if (klucz.equals("produktListDla/3"))
            odp = new JSONObject().put("lista", Dane.tablica(dane.produktyPrzekazu));
        else if (klucz.equals("wycenPrzekaz/3"))
            odp = dane.wycenPrzekaz(c[1], c[2]);
        else if (klucz.equals("przekaz/1"))
            odp = dane.przekaz(b);
        else if (klucz.equals("przekazList/3"))
            odp = dane.przekazList(c[1], c[2]);
        else if (klucz.equals("przekaz/3") && (c[2].equals("nadaj") || c[2].equals("dorecz")))
            odp = dane.nadajDorecz(c[1], c[2].equals("nadaj"));
        else
            throw new Blad(404, "Nieznany adres " + sciezka);
        if (b.has("serial")) odp.put("serial", b.get("serial"));
        return odp;
    }

    private JSONObject wykonaj(String akcja, JSONObject b) throws Exception {
        Akcja a = akcje.get(akcja);
        if (a == null) throw new Blad(404, "Nieznana akcja " + akcja);
        if (dane.uzytkownik == null && !BEZ_TOKENU.contains(akcja)) throw new Blad(403, "Brak autoryzacji");
        if (!KOLEJKA.contains(akcja)) {
            odebrane.add(new Object[]{akcja, b});
            return a.wykonaj(b);
        }
        String serial = Dane.str(b, "serial");
        if (seriale.add(serial)) {
            odebrane.add(new Object[]{akcja, b});
            try {
                dane.sekwencje(b);
                a.wykonaj(b);
            } catch (Exception e) {
                System.err.println("cobrador.server: " + akcja + " " + serial + ": " + e);
            }
        }
        return new JSONObject().put("serial", serial);
    }

    public static void main(String[] args) throws Exception {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "stubs/server/seed.json");
        s.dziennik = true;
        System.out.println(s.url());
    }
}
