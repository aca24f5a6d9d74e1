/*
 * Creates and migrates the app's local SQLite schema, keeping the schema version as a text number
 * under the key WERSJA in the settings table. check first looks up each of five base tables in
 * sqlite_master and creates any that are missing, starting with the settings table, which is
 * seeded with version 1. It then reads WERSJA and enters a fall-through switch at that number, so
 * every upgradeSchemaToN method after it runs in ascending order. Each step sends its DDL or data
 * updates through a new DB object and then stores its own number back into WERSJA. The stored
 * value therefore names the last step that reached its save, and the next call resumes from there.
 */
package braga.cobrador.db;

import android.util.Log;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.model.Ustawienie;

/**
 * Holds no instance state; every method creates its own DB object, so the only things calls share
 * are the database itself and the WERSJA row that the steps read and rewrite.
 */
public class DBSchema {

    /**
     * Table names are concatenated directly into SQL text, both for CREATE and ALTER statements
     * and for the sqlite_master lookups. Renaming a constant would leave tables created under the
     * old name on existing databases unseen by check, and the base-table checks would then create
     * a new empty table under the new name.
     */
    public static final String TABLE_NAME_ABONAMENT = "abonament";

    /**
     * Created only by step 61, so this table exists only on databases whose stored version has
     * reached 61.
     */
    public static final String TABLE_NAME_LOMBARDOWA = "lombardowa";
    public static final String TABLE_NAME_POZYZKA_FIRMOWA = "pozyczka_firmowa";
    public static final String TABLE_NAME_LEASING = "leasing";
    public static final String TABLE_NAME_ZADANIA = "zadania";
    public static final String TABLE_NAME_PARAGON = "paragon";
    public static final String TABLE_NAME_WIERZYTELNOSC = "wierzytelnosc";
    /**
     * Created by step 7 and extended by steps 21, 33, 36 and 37, each of which needs the table to
     * exist already, which the ascending order of the steps ensures.
     */
    public static final String TABLE_NAME_OFFLINE = "offline";
    public static final String TABLE_NAME_KONTO = "konto";
    /**
     * Key/value table; its WERSJA row is the schema version that modifySchema parses and that
     * every upgrade step overwrites with its own number.
     */
    public static final String TABLE_NAME_USTAWIENIA = "ustawienia";
    public static final String TABLE_NAME_FIRMA = "firma";
    public static final String TABLE_NAME_KLIENT = "klient";
    public static final String TABLE_NAME_POZYCZKA = "pozyczka";
    public static final String TABLE_NAME_RATA = "rata";
    public static final String TABLE_NAME_PRODUKT = "produkt";
    public static final String TABLE_NAME_USLUGA = "usluga";
    public static final String TABLE_NAME_FAKTURA = "faktura";
    public static final String TABLE_NAME_PRZEKAZ = "przekaz";

    /**
     * Brings any database to the latest layout. Each call repeats the five existence lookups and
     * then runs only the steps numbered above the stored version, so on a database already at 61
     * it issues five sqlite_master queries and one WERSJA read, and no DDL.
     */
    public void check(){
        // Creating the settings table also writes WERSJA = "1", the row modifySchema parses at the
        // end; on a fresh database this is what makes every upgrade step from 2 onward run.
        if(!isSettingOk()){
            createTableSettings();
        }

        // The other base tables are created with only their earliest columns, and the upgrade
        // steps add the rest. A new install and an old one therefore reach the same layout by the
        // same route.
        if(!isFirmaOk()){
            createTableFirma();
        }

        if(!isKlientOk()){
            createTableKlient();
        }

        if(!isPozyczkaOk()){
            createTablePozyczka();
        }

        if(!isRataOk()){
            createTableRata();
        }

        // Must run after the base tables exist, because the earliest steps alter klient, pozyczka,
        // rata and firma.
        modifySchema();
    }

    // Each case falls through so that all later upgrades are applied in order
    private void modifySchema() {
        // Integer.parseInt throws NumberFormatException if the stored value is not a plain
        // integer. A value of 61 or more, or below 1, matches no case and leaves the schema as it
        // is.
        int version = Integer.parseInt(UstawienieDAO.get("WERSJA").wartosc);
        // Example: a stored "47" enters at case 47 and runs upgradeSchemaTo48 through
        // upgradeSchemaTo61 in order, ending with WERSJA = "61". A stored "1" runs every step,
        // beginning with upgradeSchemaTo2.
        switch (version){
            case 1:
                upgradeSchemaTo2();
            case 2:
                upgradeSchemaTo3();
            case 3:
                upgradeSchemaTo4();
            case 4:
                upgradeSchemaTo5();
            case 5:
                upgradeSchemaTo6();
            case 6:
                upgradeSchemaTo7();
            case 7:
                upgradeSchemaTo8();
            case 8:
                upgradeSchemaTo9();
            case 9:
                upgradeSchemaTo10();
            case 10:
                upgradeSchemaTo11();
            case 11:
                upgradeSchemaTo12();
            case 12:
                upgradeSchemaTo13();
            case 13:
                upgradeSchemaTo14();
            case 14:
                upgradeSchemaTo15();
            case 15:
                upgradeSchemaTo16();
            case 16:
                upgradeSchemaTo17();
            case 17:
                upgradeSchemaTo18();
            case 18:
                upgradeSchemaTo19();
            case 19:
                upgradeSchemaTo20();
            case 20:
                upgradeSchemaTo21();
            case 21:
                upgradeSchemaTo22();
            case 22:
                upgradeSchemaTo23();
            case 23:
                upgradeSchemaTo24();
            case 24:
                upgradeSchemaTo25();
            case 25:
                upgradeSchemaTo26();
            case 26:
                upgradeSchemaTo27();
            case 27:
                upgradeSchemaTo28();
            case 28:
                upgradeSchemaTo29();
            case 29:
                upgradeSchemaTo30();
            case 30:
                upgradeSchemaTo31();
            case 31:
                upgradeSchemaTo32();
            case 32:
                upgradeSchemaTo33();
            case 33:
                upgradeSchemaTo34();
            case 34:
                upgradeSchemaTo35();
            case 35:
                upgradeSchemaTo36();
            case 36:
                upgradeSchemaTo37();
            case 37:
                upgradeSchemaTo38();
            case 38:
                upgradeSchemaTo39();
            case 39:
                upgradeSchemaTo40();
            case 40:
                upgradeSchemaTo41();
            case 41:
                upgradeSchemaTo42();
            case 42:
                upgradeSchemaTo43();
            case 43:
                upgradeSchemaTo44();
            case 44:
                upgradeSchemaTo45();
            case 45:
                upgradeSchemaTo46();
            case 46:
                upgradeSchemaTo47();
            case 47:
                upgradeSchemaTo48();
            case 48:
                upgradeSchemaTo49();
            case 49:
                upgradeSchemaTo50();
            case 50:
                upgradeSchemaTo51();
            case 51:
                upgradeSchemaTo52();
            case 52:
                upgradeSchemaTo53();
            case 53:
                upgradeSchemaTo54();
            case 54:
                upgradeSchemaTo55();
            // Case 55 shares case 56's call, so both a stored "55" and a stored "56" go straight
            // to upgradeSchemaTo57, and the value then becomes "57".
            case 55:
            case 56:
                upgradeSchemaTo57();
            case 57:
                upgradeSchemaTo58();
            case 58:
                upgradeSchemaTo59();
            case 59:
                upgradeSchemaTo60();
            case 60:
                // After this call WERSJA is "61", which no case matches, so later calls to check
                // run no step. A further step needs its own case 61 placed after this line, so
                // that databases at 61 still fall into it and the earlier steps keep falling
                // through to it.
                upgradeSchemaTo61();
        }
    }

    /**
     * Step 61 creates lombardowa with an INTEGER primary key id_lombardowa and nullable columns;
     * the three kwota columns are typed TEXT. CREATE TABLE without IF NOT EXISTS fails if the
     * table is already present, so the step depends on running only once, which the version saved
     * at the end arranges.
     */
    private void upgradeSchemaTo61() {
        DB dba = new DB();
        String sql = "CREATE TABLE " + TABLE_NAME_LOMBARDOWA + " ( ";
        sql += " id_lombardowa INTEGER PRIMARY KEY ";
        sql += ", id_produkt INTEGER NULL ";
        sql += ", kod_klienta TEXT NULL ";
        sql += ", numer_umowy TEXT NULL ";
        sql += ", data_udzielenia TEXT NULL ";
        sql += ", id_firma INTEGER NULL ";
        sql += ", wersja INTEGER NULL ";
        sql += ", status TEXT NULL ";

        sql += ", kwota TEXT NULL ";
        sql += ", kwota_wymagana TEXT NULL ";
        sql += ", kwota_pozostalo TEXT NULL ";

        sql += ", meta_json TEXT NULL ";

        sql += ")";
        dba.query(sql);

        // The version is saved only after the CREATE. If dba.query throws, WERSJA stays at 60 and
        // the next check runs this step again.
        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 61+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 60 adds harm_paragon to pozyczka. SQLite fills an added column with its default, here
     * NULL, on every existing row.
     */
    private void upgradeSchemaTo60() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA+" ";
        sql += "ADD harm_paragon TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 60+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 59 creates abonament. Compared with lombardowa it has data_uruchomienia instead of
     * data_udzielenia and no plain kwota column. Like every CREATE here, it fails if the table
     * already exists.
     */
    private void upgradeSchemaTo59() {
        DB dba = new DB();
        String sql = "CREATE TABLE " + TABLE_NAME_ABONAMENT + " ( ";
        sql += " id_abonament INTEGER PRIMARY KEY ";
        sql += ", id_produkt INTEGER NULL ";
        sql += ", kod_klienta TEXT NULL ";
        sql += ", numer_umowy TEXT NULL ";

        sql += ", data_uruchomienia TEXT NULL ";
        sql += ", id_firma INTEGER NULL ";
        sql += ", wersja INTEGER NULL ";
        sql += ", status TEXT NULL ";

        sql += ", kwota_wymagana TEXT NULL ";
        sql += ", kwota_pozostalo TEXT NULL ";
        sql += ")";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 59+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 58 adds idregion to klient as a nullable INTEGER; rows from before the step read as
     * NULL.
     */
    private void upgradeSchemaTo58() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_KLIENT+" ";
        sql += "ADD idregion INTEGER NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 58+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 57 adds eight nullable TEXT columns to firma with one ALTER per column, because
     * SQLite's ALTER TABLE ADD takes a single column. If one ALTER throws, those before it stay
     * applied while WERSJA keeps its earlier number, so running the step again would try to add
     * them a second time.
     */
    private void upgradeSchemaTo57() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_FIRMA+" ";
        sql += "ADD nip TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FIRMA+" ";
        sql += "ADD adres TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FIRMA+" ";
        sql += "ADD telefon TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FIRMA+" ";
        sql += "ADD email TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FIRMA+" ";
        sql += "ADD kod_pocztowy TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FIRMA+" ";
        sql += "ADD ulica TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FIRMA+" ";
        sql += "ADD numer_domu TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FIRMA+" ";
        sql += "ADD numer_lokalu TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 57+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 55 adds nazwa_marketingowa_dopelniacz to produkt. It relies on step 50 having created
     * the table, which the fall-through order guarantees.
     */
    private void upgradeSchemaTo55() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_PRODUKT+" ";
        sql += "ADD nazwa_marketingowa_dopelniacz TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 55+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 54 creates pozyczka_firmowa, then adds nip to klient and id_pozyczka_firmowa to usluga,
     * which step 43 created. The new table repeats the column names that leasing had gathered by
     * step 52, with three differences: przedmiot_przewlaszczenia_json in place of
     * przedmiot_leasingu_json, TEXT in place of REAL for the closing and repayment amounts, and
     * its own TEXT key id_pozyczka_firmowa.
     */
    private void upgradeSchemaTo54() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+TABLE_NAME_POZYZKA_FIRMOWA+" ( ";
        sql += " id_pozyczka_firmowa TEXT PRIMARY KEY ";
        sql += ", id_produkt INTEGER NULL ";
        sql += ", kod_klienta TEXT NULL ";

        sql += ", numer_umowy TEXT NULL ";
        sql += ", data_udzielenia TEXT NULL ";
        sql += ", kwota TEXT NULL ";
        sql += ", kapital_pozostalo TEXT NULL ";

        sql += ", zaplacono TEXT NULL ";
        sql += ", id_firma TEXT NULL ";
        sql += ", wersja TEXT NULL ";
        sql += ", status TEXT NULL ";

        sql += ", guid TEXT NULL ";
        sql += ", kwota_nastepnej_raty TEXT NULL ";
        sql += ", rata_do_zaplaty_json TEXT NULL ";
        sql += ", skladowe_odroczenia_json TEXT NULL ";

        // Columns from here on omit the NULL keyword, but in SQLite they are nullable all the
        // same, so they behave like the columns above.
        sql += ", przedmiot_przewlaszczenia_json TEXT ";
        sql += ", data_wystawienia TEXT ";
        sql += ", numer_kolejny INTEGER ";
        sql += ", raty_wymagane_json TEXT ";

        sql += ", raty_json TEXT ";
        sql += ", mozliwa_zmiana_harmonogramu TEXT ";
        sql += ", rata_light TEXT ";
        sql += ", kwota_wykupu_netto TEXT ";

        sql += ", kwota_wykupu_netto_light TEXT ";
        sql += ", opis TEXT ";
        sql += ", max_kwota_zamkniecia TEXT ";
        sql += ", min_kwota_zamkniecia TEXT ";

        sql += ", meta TEXT ";
        sql += ", koszty_do_splaty_netto TEXT ";
        sql += ", kapital_do_splaty_netto TEXT ";
        sql += ", koszty_do_splaty_brutto TEXT ";
        sql += ", kapital_do_splaty_brutto TEXT ";
        sql += ")";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_KLIENT+" ";
        sql += "ADD nip TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_USLUGA+" ";
        sql += "ADD id_pozyczka_firmowa TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 54+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 53 removes raty_json, the column step 42 added to leasing, and any values stored in it
     * are lost.
     */
    private void upgradeSchemaTo53() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_LEASING+" ";
        sql += "DROP COLUMN raty_json ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 53+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 52 adds miejscowosc to firma and five columns to leasing. The four repayment amounts
     * get REAL affinity, while the other leasing amounts are TEXT, so the two groups hold values
     * of different storage classes.
     */
    private void upgradeSchemaTo52() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_FIRMA+" ";
        sql += "ADD miejscowosc TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_LEASING+" ";
        sql += "ADD meta TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_LEASING+" ";
        sql += "ADD koszty_do_splaty_netto REAL NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_LEASING+" ";
        sql += "ADD kapital_do_splaty_netto REAL NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_LEASING+" ";
        sql += "ADD koszty_do_splaty_brutto REAL NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_LEASING+" ";
        sql += "ADD kapital_do_splaty_brutto REAL NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 52+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 51 creates przekaz with no declared primary key, so SQLite gives it only its implicit
     * rowid and identical rows can coexist. The index on data is created right after the table,
     * which it needs to exist.
     */
    private void upgradeSchemaTo51() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+TABLE_NAME_PRZEKAZ+" ( ";
        sql += " data TEXT ";
        sql += ", kwota TEXT NULL ";
        sql += ", oplata TEXT NULL ";
        sql += ", json TEXT NULL ";
        sql += ")";
        dba.query(sql);
        sql = "CREATE INDEX idx_przekaz_data ON "+TABLE_NAME_PRZEKAZ+"(data)";
        dba.query(sql);
        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 51+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 50 creates produkt keyed by id_produkt. Pozyczka (from step 13), leasing, usluga and
     * the other contract tables keep an id_produkt column of their own, but no REFERENCES clause
     * anywhere ties them to this table.
     */
    private void upgradeSchemaTo50() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+TABLE_NAME_PRODUKT+" ( ";
        sql += " id_produkt INTEGER PRIMARY KEY ";
        sql += ", nazwa TEXT NULL ";
        sql += ", nazwa_marketingowa TEXT NULL ";

        sql += ", id_kategoria INTEGER ";
        sql += ", data_wprowadzenia TEXT ";
        sql += ", data_wycofania TEXT ";
        sql += ")";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 50+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 49 adds max_kwota_zamkniecia and min_kwota_zamkniecia to leasing as REAL; both are NULL
     * on rows that existed before the step.
     */
    private void upgradeSchemaTo49() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD max_kwota_zamkniecia REAL NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD min_kwota_zamkniecia REAL NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 49+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 48 adds a nullable opis column to leasing.
     */
    private void upgradeSchemaTo48() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD opis TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 48+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 47 adds kwota_wykupu_netto and kwota_wykupu_netto_light to leasing as TEXT, with one
     * ALTER each.
     */
    private void upgradeSchemaTo47() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD kwota_wykupu_netto TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD kwota_wykupu_netto_light TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 47+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 46 alters three tables: usluga (created in step 43), faktura (created in step 31) and
     * leasing (rebuilt in step 38). Nine ALTERs run before the version is saved, so a failure
     * partway leaves some columns added while WERSJA still reads 45.
     */
    private void upgradeSchemaTo46() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_USLUGA +" ";
        sql += "ADD faktura_przy_wyplacie TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_USLUGA +" ";
        sql += "ADD id_leasing TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FAKTURA +" ";
        sql += "ADD id_usluga TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FAKTURA +" ";
        sql += "ADD data_platnosci TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FAKTURA +" ";
        sql += "ADD pozycje_json TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FAKTURA +" ";
        sql += "ADD data_wystawienia TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_FAKTURA +" ";
        sql += "ADD numer_kolejny TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD mozliwa_zmiana_harmonogramu TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD rata_light TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 46+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 45 creates zadania with a TEXT key id_zadanie, kod_klienta, and one nullable id column
     * for each of pozyczka, usluga, wierzytelnosc, leasing and paragon. Nothing in the schema
     * requires any of those ids to be set or to match an existing row.
     */
    private void upgradeSchemaTo45() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+ TABLE_NAME_ZADANIA +" ( ";
        sql += " id_zadanie TEXT PRIMARY KEY ";
        sql += ", kod_klienta TEXT NULL ";
        sql += ", id_pozyczka TEXT NULL ";
        sql += ", id_usluga TEXT NULL ";
        sql += ", id_wierzytelnosc TEXT NULL ";
        sql += ", id_leasing TEXT NULL ";
        sql += ", id_paragon TEXT NULL ";
        sql += ", wersja TEXT NULL ";
        sql += ", wiadomosc TEXT NULL ";
        sql += ", dane TEXT NULL ";
        sql += ", typ TEXT NULL ";
        sql += ", guid TEXT NULL ";
        sql += ")";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 45+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 44 adds data_platnosci to usluga and depends on step 43 having created the table just
     * before.
     */
    private void upgradeSchemaTo44() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_USLUGA +" ";
        sql += "ADD data_platnosci TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 44+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 43 creates usluga with an INTEGER key. Its links to pozyczka, firma and produkt are
     * plain INTEGER columns, while the amounts and id_status_uslugi are TEXT.
     */
    private void upgradeSchemaTo43() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+TABLE_NAME_USLUGA+" ( ";
        sql += " id_usluga INTEGER PRIMARY KEY ";
        sql += ", id_pozyczka INTEGER NULL ";
        sql += ", id_firma INTEGER NULL ";
        sql += ", id_produkt INTEGER NULL ";
        sql += ", nazwa TEXT NULL ";
        sql += ", kwota_brutto TEXT NULL ";
        sql += ", kwota_brutto_zaplacono TEXT NULL ";
        sql += ", kwota_brutto_pozostalo TEXT NULL ";
        sql += ", elastyczna_kwota TEXT NULL ";
        sql += ", id_status_uslugi TEXT NULL ";
        sql += ", guid TEXT NULL ";
        sql += ", kod_klienta TEXT NULL ";
        sql += ", wersja TEXT NULL ";
        sql += ")";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 43+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 42 adds raty_json to leasing. Step 53 later drops it, so a database at 53 or above no
     * longer has this column.
     */
    private void upgradeSchemaTo42() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD raty_json TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 42+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 41 adds raty_wymagane_json to leasing in the layout that step 38 rebuilt.
     */
    private void upgradeSchemaTo41() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD raty_wymagane_json TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 41+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 40 adds data_wystawienia (TEXT) and numer_kolejny (INTEGER) to leasing in two separate
     * ALTERs.
     */
    private void upgradeSchemaTo40() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD data_wystawienia TEXT NULL ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD numer_kolejny INTEGER NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 40+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 39 adds przedmiot_leasingu_json to leasing.
     */
    private void upgradeSchemaTo39() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_LEASING +" ";
        sql += "ADD przedmiot_leasingu_json TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 39+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 38 drops leasing and recreates it, so every leasing row stored up to this point is
     * deleted. The koszty and max_koszty_odroczenia columns from step 29 are not in the new
     * layout, while rata_do_zaplaty_json and skladowe_odroczenia_json are new.
     */
    private void upgradeSchemaTo38() {
        DB dba = new DB();


        // The drop must come before the CREATE, since CREATE TABLE on a name that already exists
        // fails.
        dba.query("DROP TABLE "+TABLE_NAME_LEASING);

        String sql = "CREATE TABLE "+TABLE_NAME_LEASING+" ( ";
        sql += " id_leasing TEXT PRIMARY KEY ";
        sql += ", id_produkt INTEGER NULL ";
        sql += ", kod_klienta TEXT NULL ";
        sql += ", numer_umowy TEXT NULL ";

        sql += ", data_udzielenia TEXT NULL ";
        sql += ", kwota TEXT NULL ";
        sql += ", kapital_pozostalo TEXT NULL ";
        sql += ", zaplacono TEXT NULL ";

        sql += ", id_firma TEXT NULL ";
        sql += ", wersja TEXT NULL ";
        sql += ", status TEXT NULL ";
        sql += ", guid TEXT NULL ";

        sql += ", kwota_nastepnej_raty TEXT NULL ";
        sql += ", rata_do_zaplaty_json TEXT NULL ";
        sql += ", skladowe_odroczenia_json TEXT NULL ";
        sql += ")";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 38+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 37 adds wersja to offline and then sets it to 1 on every existing row, so rows queued
     * before the step are not left NULL. Rows inserted later get whatever the inserting code
     * writes.
     */
    private void upgradeSchemaTo37() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_OFFLINE +" ";
        sql += "ADD wersja INTEGER NULL ";
        dba.query(sql);

        sql = "UPDATE "+TABLE_NAME_OFFLINE+" ";
        sql += "SET wersja = 1 ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 37+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 36 adds http_method to offline; existing rows keep NULL there.
     */
    private void upgradeSchemaTo36() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_OFFLINE +" ";
        sql += "ADD http_method TEXT NULL ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 36+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 35 wraps both ALTERs in try/finally. Any Throwable from them is caught and logged at
     * info level, and the finally block saves version 35 regardless, so a failure here does not
     * stop the steps after it. If the pozyczka ALTER throws, the wierzytelnosc ALTER is skipped
     * but still counted as done.
     */
    private void upgradeSchemaTo35() {
        DB dba = new DB();
        try {
            String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
            sql += "ADD kapital_odnawianej TEXT NULL ";
            dba.query(sql);

            sql = "ALTER TABLE "+ TABLE_NAME_WIERZYTELNOSC +" ";
            sql += "ADD kapital_odnawianej TEXT NULL ";
            dba.query(sql);
        }catch(Throwable t){
            Log.i("CobradorLog", t.getStackTrace().toString());
        }finally {
            Ustawienie setting = UstawienieDAO.get("WERSJA");
            setting.wartosc = 35+"";
            UstawienieDAO.save(setting);
        }
    }

    /**
     * Step 34 uses the same pattern as step 35 for three contact columns on klient. An exception
     * while adding email skips telefon and data_waznosci_danych_kontaktowych, yet WERSJA still
     * becomes 34.
     */
    private void upgradeSchemaTo34() {
        DB dba = new DB();
        try {
            String sql = "ALTER TABLE " + TABLE_NAME_KLIENT + " ";
            sql += "ADD email TEXT NULL ";
            dba.query(sql);

            sql = "ALTER TABLE " + TABLE_NAME_KLIENT + " ";
            sql += " ADD telefon TEXT NULL ";
            dba.query(sql);

            sql = "ALTER TABLE " + TABLE_NAME_KLIENT + " ";
            sql += " ADD data_waznosci_danych_kontaktowych TEXT NULL ";
            dba.query(sql);
        }catch(Throwable t){
            Log.i("CobradorLog", t.getStackTrace().toString());
        }finally {
            Ustawienie setting = UstawienieDAO.get("WERSJA");
            setting.wartosc = 34+"";
            UstawienieDAO.save(setting);
        }
    }

    /**
     * Step 33 adds priorytet to offline and sets it to 1 on every existing row, which gives queued
     * rows from before the step a value.
     */
    private void upgradeSchemaTo33() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_OFFLINE +" ";
        sql += "ADD priorytet INTEGER NULL ";
        dba.query(sql);

        sql = "UPDATE "+TABLE_NAME_OFFLINE+" ";
        sql += "SET priorytet = 1 ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 33+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 32 adds maksymalne_koszty_odnowienia to wierzytelnosc. With no NULL or DEFAULT clause
     * it is still nullable and starts as NULL.
     */
    private void upgradeSchemaTo32() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_WIERZYTELNOSC +" ";
        sql += "ADD maksymalne_koszty_odnowienia TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 32+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 31 creates faktura with a TEXT key id_faktura. Its client column is named kod_klient,
     * not kod_klienta as in the other tables, so queries on faktura must use that name.
     */
    private void upgradeSchemaTo31() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+ TABLE_NAME_FAKTURA +" ( ";
        sql += " id_faktura TEXT PRIMARY KEY ";
        sql += ", id_firma TEXT NULL ";
        sql += ", kwota_do_zaplacenia TEXT NULL ";
        sql += ", kwota_faktury TEXT NULL ";

        sql += ", kwota_zaplacona TEXT NULL ";
        sql += ", kod_klient TEXT NULL ";
        sql += ", numer_faktury TEXT NULL ";
        sql += ", data_faktury TEXT NULL ";

        sql += ", status TEXT NULL ";
        sql += ", wersja TEXT NULL ";
        sql += ")";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 31+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 30 adds koszty_pozostalo to pozyczka and seeds it from koszty (added in step 11), so
     * the remaining costs of existing loans start equal to their full costs. For example, a row
     * with koszty "120.00" gets koszty_pozostalo "120.00".
     */
    private void upgradeSchemaTo30() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD koszty_pozostalo TEXT ";
        dba.query(sql);

        sql = "UPDATE "+TABLE_NAME_POZYCZKA+" ";
        sql += "SET koszty_pozostalo = koszty ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 30+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 29 creates the first leasing table; step 38 later drops and rebuilds it with a
     * different set of columns.
     */
    private void upgradeSchemaTo29() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+ TABLE_NAME_LEASING +" ( ";
        sql += " id_leasing TEXT PRIMARY KEY ";
        sql += ", id_produkt INTEGER NULL ";
        sql += ", kod_klienta TEXT NULL ";
        sql += ", numer_umowy TEXT NULL ";

        sql += ", data_udzielenia TEXT NULL ";
        sql += ", kwota TEXT NULL ";
        sql += ", kapital_pozostalo TEXT NULL ";
        sql += ", koszty TEXT NULL ";

        sql += ", max_koszty_odroczenia TEXT NULL ";
        sql += ", zaplacono TEXT NULL ";
        sql += ", id_firma TEXT NULL ";
        sql += ", wersja TEXT NULL ";

        sql += ", status TEXT NULL ";
        sql += ", guid TEXT NULL ";
        sql += ", kwota_nastepnej_raty TEXT NULL ";
        sql += ")";

        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 29+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 28 adds max_koszty_odnowienia to pozyczka and copies koszty_odnowienia (added in step
     * 18) into it for every existing row, so the two columns start equal.
     */
    private void upgradeSchemaTo28() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD max_koszty_odnowienia TEXT ";
        dba.query(sql);

        sql = "UPDATE "+TABLE_NAME_POZYCZKA+" ";
        sql += "SET max_koszty_odnowienia = koszty_odnowienia ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 28+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 27 adds meta to wierzytelnosc.
     */
    private void upgradeSchemaTo27() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_WIERZYTELNOSC +" ";
        sql += "ADD meta TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 27+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 26 adds kapital_pozostalo and koszty_odnowienia to wierzytelnosc, the same columns
     * pozyczka received in steps 20 and 18.
     */
    private void upgradeSchemaTo26() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_WIERZYTELNOSC +" ";
        sql += "ADD kapital_pozostalo TEXT ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_WIERZYTELNOSC +" ";
        sql += "ADD koszty_odnowienia TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 26+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 25 adds mozna_odnawiac to pozyczka and sets it to 1 on all existing rows. Rows inserted
     * later are NULL there unless the inserting code sets the column.
     */
    private void upgradeSchemaTo25() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD mozna_odnawiac INTEGER ";
        dba.query(sql);

        sql = "UPDATE "+TABLE_NAME_POZYCZKA+" ";
        sql += "SET mozna_odnawiac = 1 ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 25+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 24 adds kwota_nastepnej_raty to wierzytelnosc, the column step 19 added to pozyczka.
     */
    private void upgradeSchemaTo24() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_WIERZYTELNOSC +" ";
        sql += "ADD kwota_nastepnej_raty TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 24+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 23 adds mozna_odnawiac to wierzytelnosc and sets it to 1 for every row present at that
     * moment, as step 25 later does for pozyczka.
     */
    private void upgradeSchemaTo23() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_WIERZYTELNOSC +" ";
        sql += "ADD mozna_odnawiac INTEGER ";
        dba.query(sql);

        sql = "UPDATE "+TABLE_NAME_WIERZYTELNOSC+" ";
        sql += "SET mozna_odnawiac = 1 ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 23+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 22 adds meta to pozyczka.
     */
    private void upgradeSchemaTo22() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD meta TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 22+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 21 adds serial to offline, which step 7 created.
     */
    private void upgradeSchemaTo21() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_OFFLINE +" ";
        sql += "ADD serial TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 21+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 20 adds kapital_pozostalo to pozyczka.
     */
    private void upgradeSchemaTo20() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD kapital_pozostalo TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 20+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 19 adds kwota_nastepnej_raty to pozyczka.
     */
    private void upgradeSchemaTo19() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD kwota_nastepnej_raty TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 19+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 18 adds koszty_odnowienia to pozyczka, the column step 28 later copies into
     * max_koszty_odnowienia.
     */
    private void upgradeSchemaTo18() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD koszty_odnowienia TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 18+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 17 adds zaplacono to pozyczka.
     */
    private void upgradeSchemaTo17() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD zaplacono TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 17+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 16 adds guid to both pozyczka and wierzytelnosc. It needs wierzytelnosc to exist, which
     * step 15 ensures by running just before it.
     */
    private void upgradeSchemaTo16() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD guid TEXT ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_WIERZYTELNOSC +" ";
        sql += "ADD guid TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 16+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 15 creates wierzytelnosc with a TEXT key and indexes it by kod_klienta. Steps 16, 23,
     * 24, 26, 27, 32 and 35 add its later columns.
     */
    private void upgradeSchemaTo15() {
        DB dba = new DB();

        String sql = "CREATE TABLE "+TABLE_NAME_WIERZYTELNOSC+" ( ";
        sql += " id_wierzytelnosc TEXT PRIMARY KEY ";
        sql += ", kod_klienta TEXT NULL ";
        sql += ", kwota TEXT NULL ";
        sql += ", id_pozyczka TEXT NULL ";
        sql += ", status TEXT NULL ";
        sql += ", data_powstania TEXT NULL ";
        sql += ", numer_umowy TEXT NULL ";
        sql += ", id_firma TEXT NULL ";
        sql += ", wersja TEXT NULL ";
        sql += ")";
        dba.query(sql);

        sql = "CREATE INDEX idx_wierzytelnosc_kod_klienta ";
        sql += "ON "+TABLE_NAME_WIERZYTELNOSC+"(kod_klienta) ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 15+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 14 only records version 14 and issues no SQL.
     */
    private void upgradeSchemaTo14() {
        DB db = new DB();

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 14+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 13 adds id_produkt to pozyczka as INTEGER.
     */
    private void upgradeSchemaTo13() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD id_produkt INTEGER ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 13+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 12 adds status to pozyczka.
     */
    private void upgradeSchemaTo12() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD status TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 12+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 11 adds koszty to pozyczka, the column step 30 later copies into koszty_pozostalo.
     */
    private void upgradeSchemaTo11() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD koszty TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 11+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 10 adds czy_kapitalowa to firma as INTEGER.
     */
    private void upgradeSchemaTo10() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_FIRMA +" ";
        sql += "ADD czy_kapitalowa INTEGER ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 10+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 9 adds nazwa_paragon to firma.
     */
    private void upgradeSchemaTo9() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_FIRMA +" ";
        sql += "ADD nazwa_paragon TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 9+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 8 creates paragon keyed by number (TEXT) and keeps a separate INTEGER column
     * number_int. Because number is the primary key, a second row with the same number is
     * rejected.
     */
    private void upgradeSchemaTo8() {
        DB dba = new DB();

        String sql = "CREATE TABLE "+TABLE_NAME_PARAGON+" ( ";
        sql += "  number TEXT PRIMARY KEY ";
        sql += ", number_int INTEGER ";
        sql += ", kod_klienta TEXT NULL ";
        sql += ", numer_pozyczki TEXT NULL ";
        sql += ", kwota TEXT NULL ";
        sql += ", date TEXT NULL ";
        sql += ", print_content TEXT NULL ";
        sql += ", hash TEXT NULL ";
        sql += ")";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 8+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 7 creates offline with an AUTOINCREMENT key, so SQLite never reuses the id of a deleted
     * row and ids keep rising in insertion order.
     */
    private void upgradeSchemaTo7() {
        DB dba = new DB();

        String sql = "CREATE TABLE "+TABLE_NAME_OFFLINE+" ( ";
        sql += "  id_offline INTEGER PRIMARY KEY AUTOINCREMENT ";
        sql += ", action TEXT NULL ";
        sql += ", params TEXT NULL ";
        sql += ", date TEXT NULL ";
        sql += ")";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 7+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 6 creates konto with a composite key on (id_firma, id_rodzaj_konta), allowing one row
     * per firma and account kind; saldo is REAL.
     */
    private void upgradeSchemaTo6() {
        DB dba = new DB();

        String sql = "CREATE TABLE "+TABLE_NAME_KONTO+" ( ";
        sql += "  id_firma TEXT NOT NULL ";
        sql += ", id_rodzaj_konta TEXT NULL ";
        sql += ", saldo REAL NULL ";
        sql += ", PRIMARY KEY (id_firma, id_rodzaj_konta) ";
        sql += ")";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 6+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 5 adds four indexes, and every indexed column must already exist. klient.wersja and
     * pozyczka.wersja come from step 2, pozyczka.kod_klienta from step 3, and firma.wersja from
     * step 4. CREATE INDEX without IF NOT EXISTS fails if an index of the same name is already
     * present.
     */
    private void upgradeSchemaTo5() {
        DB dba = new DB();

        String sql = "CREATE INDEX idx_klient_wersja ";
        sql += "ON "+TABLE_NAME_KLIENT+"(wersja) ";
        dba.query(sql);

        sql = "CREATE INDEX idx_pozyczka_wersja ";
        sql += "ON "+TABLE_NAME_POZYCZKA+"(wersja) ";
        dba.query(sql);

        sql = "CREATE INDEX idx_pozyczka_kod_klienta ";
        sql += "ON "+TABLE_NAME_POZYCZKA+"(kod_klienta) ";
        dba.query(sql);

        sql = "CREATE INDEX idx_firma_wersja ";
        sql += "ON "+TABLE_NAME_FIRMA+"(wersja) ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 5+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 4 adds wersja to firma; the index on it is created in step 5.
     */
    private void upgradeSchemaTo4() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_FIRMA +" ";
        sql += "ADD wersja INTEGER ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 4+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 3 adds kod_klienta and numer_umowy to pozyczka in two ALTERs; step 5 indexes
     * kod_klienta.
     */
    private void upgradeSchemaTo3() {
        DB dba = new DB();

        String sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD kod_klienta TEXT ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD numer_umowy TEXT ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 3+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Step 2 adds wersja to klient, pozyczka and rata; firma gets its wersja separately in step 4.
     */
    private void upgradeSchemaTo2() {
        DB dba = new DB();
        String sql = "ALTER TABLE "+ TABLE_NAME_KLIENT +" ";
        sql += "ADD wersja INTEGER ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_POZYCZKA +" ";
        sql += "ADD wersja INTEGER ";
        dba.query(sql);

        sql = "ALTER TABLE "+ TABLE_NAME_RATA +" ";
        sql += "ADD wersja INTEGER ";
        dba.query(sql);

        Ustawienie setting = UstawienieDAO.get("WERSJA");
        setting.wartosc = 2+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Creates rata in its original four-column form, with oczekiwana_data_splaty as INTEGER while
     * the other tables here keep dates as TEXT. Step 2 later adds wersja.
     */
    private void createTableRata() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+TABLE_NAME_RATA+" ( ";
        sql += " id_rata INTEGER PRIMARY KEY ";
        sql += ",kwota REAL NULL ";
        sql += ",kwota_splacona REAL NULL ";
        sql += ",oczekiwana_data_splaty INTEGER NULL ";
        sql += ")";
        dba.query(sql);
    }

    /**
     * Looks up rata in sqlite_master, and nextRecord reports whether the query returned a row, so
     * the result is true only when the table exists. Only the table's presence is checked, not its
     * columns, and close is called before returning.
     */
    private boolean isRataOk() {
        String sql = "SELECT * FROM sqlite_master ";
        sql += "WHERE type='table' ";
        sql += "AND name='"+TABLE_NAME_RATA+"'";
        DB dba = new DB();
        dba.query(sql);
        Boolean ok = dba.nextRecord();
        dba.close();
        return ok;
    }

    /**
     * Creates pozyczka with only id_pozyczka, kwota (REAL), data_udzielenia and id_firma. Many
     * later steps add the rest, so code that reads later columns depends on modifySchema having
     * run.
     */
    private void createTablePozyczka() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+TABLE_NAME_POZYCZKA+" ( ";
        sql += " id_pozyczka INTEGER PRIMARY KEY ";
        sql += ",kwota REAL NULL ";
        sql += ",data_udzielenia TEXT NULL ";
        sql += ",id_firma INTEGER NULL ";
        sql += ")";
        dba.query(sql);
    }

    /**
     * Same sqlite_master lookup as isRataOk, for the pozyczka table.
     */
    private boolean isPozyczkaOk() {
        String sql = "SELECT * FROM sqlite_master ";
        sql += "WHERE type='table' ";
        sql += "AND name='"+TABLE_NAME_POZYCZKA+"'";
        DB dba = new DB();
        dba.query(sql);
        Boolean ok = dba.nextRecord();
        dba.close();
        return ok;
    }

    /**
     * Creates klient keyed by kod (TEXT) with personal and address fields. wersja, the contact
     * columns, nip and idregion arrive in steps 2, 34, 54 and 58.
     */
    private void createTableKlient() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+TABLE_NAME_KLIENT+" ( ";
        sql += " kod TEXT PRIMARY KEY ";
        sql += ",pesel TEXT NULL ";
        sql += ",imie TEXT NULL ";
        sql += ",nazwisko TEXT NULL ";
        sql += ",kod_pocztowy TEXT NULL ";
        sql += ",miejscowosc TEXT NULL ";
        sql += ",ulica TEXT NULL ";
        sql += ",numer_domu TEXT NULL ";
        sql += ",numer_lokalu TEXT NULL ";
        sql += ")";
        dba.query(sql);
    }

    /**
     * Same sqlite_master lookup as isRataOk, for the klient table.
     */
    private boolean isKlientOk() {
        String sql = "SELECT * FROM sqlite_master ";
        sql += "WHERE type='table' ";
        sql += "AND name='"+TABLE_NAME_KLIENT+"'";
        DB dba = new DB();
        dba.query(sql);
        Boolean ok = dba.nextRecord();
        dba.close();
        return ok;
    }

    /**
     * Same sqlite_master lookup as isRataOk, for the firma table, but declared to return a boxed
     * Boolean, which check unboxes with !.
     */
    private Boolean isFirmaOk() {
        String sql = "SELECT * FROM sqlite_master ";
        sql += "WHERE type='table' ";
        sql += "AND name='"+TABLE_NAME_FIRMA+"'";
        DB dba = new DB();
        dba.query(sql);
        Boolean ok = dba.nextRecord();
        dba.close();
        return ok;
    }

    /**
     * Creates firma with only id_firma and nazwa; every other firma column comes from steps 4, 9,
     * 10, 52 and 57.
     */
    private void createTableFirma() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+TABLE_NAME_FIRMA+" ( ";
        sql += " id_firma INTEGER PRIMARY KEY ";
        sql += ",nazwa TEXT NULL ";
        sql += ")";
        dba.query(sql);
    }

    /**
     * Creates the key/value settings table and inserts WERSJA = "1", the starting point from which
     * modifySchema runs every step from 2 onward.
     */
    private void createTableSettings() {
        DB dba = new DB();
        String sql = "CREATE TABLE "+TABLE_NAME_USTAWIENIA+" ( ";
        sql += " klucz TEXT PRIMARY KEY ";
        sql += ",wartosc TEXT NULL ";
        sql += ")";
        dba.query(sql);

        // The object is built here instead of being read with UstawienieDAO.get, because the table
        // was just created and holds no row yet.
        Ustawienie setting = new Ustawienie();
        setting.klucz = "WERSJA";
        setting.wartosc = 1+"";
        UstawienieDAO.save(setting);
    }

    /**
     * Same sqlite_master lookup as isRataOk, for the settings table; check runs it first of the
     * five.
     */
    private boolean isSettingOk() {
        String sql = "SELECT * FROM sqlite_master ";
        sql += "WHERE type='table' ";
        sql += "AND name='"+TABLE_NAME_USTAWIENIA+"'";
        DB dba = new DB();
        dba.query(sql);
        Boolean ok = dba.nextRecord();
        dba.close();
        return ok;
    }
}
