package braga.cobrador.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import braga.cobrador.MainActivity;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.AbonamentDAO;
import braga.cobrador.dao.FakturaDAO;
import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.KontoDAO;
import braga.cobrador.dao.LeasingDAO;
import braga.cobrador.dao.LombardowaDAO;
import braga.cobrador.dao.OfflineDAO;
import braga.cobrador.dao.PozyczkaDAO;
import braga.cobrador.dao.PozyczkaFirmowaDAO;
import braga.cobrador.dao.ProduktDAO;
import braga.cobrador.dao.UslugaDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.dao.UsunietyObiektDAO;
import braga.cobrador.dao.WierzytelnoscDAO;
import braga.cobrador.dao.ZadaniaDAO;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.utils.Utils;

/**
 * Background data sync: a round every OKRES_SYNCHRONIZACJI ms while the service runs, and on
 * demand through sync(). Progress, toasts and form changes reach MainActivity as broadcasts.
 */
public class SynchronizeService extends Service {

    private static final long OKRES_SYNCHRONIZACJI = 60 * 1000;

    /**
     * Set before the login form opens, cleared once the server confirms the session.
     */
    private static boolean zatrzymana = false;

    private Handler handler;

    private final Runnable runda = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, OKRES_SYNCHRONIZACJI);
            sync();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runda, OKRES_SYNCHRONIZACJI);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runda);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One round: each DAO sends its request and fetches further pages itself while the server
     * has more; the paging DAOs skip the call while their previous chain is still running.
     */
    public static void sync() {
        try {
            if (zatrzymana || !Uzytkownik.isLogIn()) {
                return;
            }
            UstawienieDAO.synchronize();
            FirmaDAO.synchronize();
            KontoDAO.synchronize();
            ProduktDAO.synchronize();
            KlientDAO.synchronize();
            PozyczkaDAO.synchronize();
            WierzytelnoscDAO.synchronize();
            LeasingDAO.synchronize();
            PozyczkaFirmowaDAO.synchronize();
            UslugaDAO.synchronize();
            FakturaDAO.synchronize();
            ZadaniaDAO.synchronize();
            AbonamentDAO.synchronize();
            LombardowaDAO.synchronize();
            UsunietyObiektDAO.synchronize();
            OfflineDAO.synchonize();
        } catch (Throwable e) {
            Telemetry.telemetryException("SynchronizeService", e);
            sendToast("Błąd synchronizacji danych");
        }
    }

    public static void stopSync() {
        zatrzymana = true;
    }

    /**
     * Called once the server confirms the session, so a round starts at once.
     */
    public static void resumeSync() {
        zatrzymana = false;
        sync();
    }

    public static void sendToast(String msg) {
        Intent intent = new Intent(MainActivity.FILTER_ACTION_SHOW_TOAST);
        intent.putExtra("msg", msg);
        send(intent);
    }

    public static void sendShowButtons() {
        Intent intent = new Intent(MainActivity.FILTER_ACTION_FORM_CHANGE);
        intent.putExtra(MainActivity.KEY_MAKE_BUTTONS, 1);
        send(intent);
    }

    public static void updateUserInfoSyncStats() {
        send(new Intent(MainActivity.FILTER_ACTION_USER_INFO_CHANGED));
    }

    public static void updateKlientSyncStats(int pozostalo) {
        sendSyncProgress("klienci", pozostalo);
    }

    public static void updatePozyczkiSyncStats(int pozostalo) {
        sendSyncProgress("pozyczki", pozostalo);
    }

    public static void updateWierzytelnosciSyncStats(int pozostalo) {
        sendSyncProgress("wierzytelnosci", pozostalo);
    }

    public static void updateFakturySyncStats(int pozostalo) {
        sendSyncProgress("faktury", pozostalo);
    }

    public static void updateLeasingSyncStats(int pozostalo) {
        sendSyncProgress("leasings", pozostalo);
    }

    public static void updateUslugiSyncStats(int pozostalo) {
        sendSyncProgress("uslugi", pozostalo);
    }

    public static void updateAbonamentsSyncStats(int pozostalo) {
        sendSyncProgress("concierge", pozostalo);
    }

    public static void updateLombardowasSyncStats(int pozostalo) {
        sendSyncProgress("lombard", pozostalo);
    }

    /**
     * Tasks and company loans have no counter in the progress bar; MainActivity then only
     * refreshes its stats.
     */
    public static void updateZadaniaSyncStats(int pozostalo) {
        sendSyncProgress("zadania", pozostalo);
    }

    public static void updateCompanyLoansSyncStats(int pozostalo) {
        sendSyncProgress("pozyczkiFirmowe", pozostalo);
    }

    private static void sendSyncProgress(String klucz, int pozostalo) {
        Intent intent = new Intent(MainActivity.FILTER_ACTION_UPDATE_SYNCH_PROGRES);
        intent.putExtra(klucz, pozostalo);
        send(intent);
    }

    /**
     * MainActivity's receiver is not exported, so broadcasts are addressed to this app.
     */
    private static void send(Intent intent) {
        Context context = Utils.getContext();
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
