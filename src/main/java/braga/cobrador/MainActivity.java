/*
 * Main screen of the app. On creation it restarts the location and sync services, loads the
 * layout, checks the database schema and registers a notification channel. On each resume it
 * schedules a 15-second timer task that refreshes the per-type latest-version labels and the
 * offline count, registers the broadcast receiver once, checks login and sets button visibility
 * from stored settings. Broadcasts from the services then drive the location store, the sync
 * progress bar, toasts, the login form and the menu icons. A static instance reference lets other
 * code reach a context and recolour the printer icon. That only works after onCreate and
 * onCreateOptionsMenu have run.
 */
package braga.cobrador;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import braga.cobrador.activity.AcceptAdvancePaymentActivity;
import braga.cobrador.activity.AneksowanieLeasinguActivity;
import braga.cobrador.activity.CityPostActivity;
import braga.cobrador.activity.MipUslugaActivity;
import braga.cobrador.activity.OnLineMainActivity;
import braga.cobrador.activity.PartReturnAdvanceActivity;
import braga.cobrador.activity.PrewentkaActivity;
import braga.cobrador.activity.ReNewActivity;
import braga.cobrador.activity.ReturnAdvanceActivity;
import braga.cobrador.activity.SettlementOperationActivity;
import braga.cobrador.activity.SplataCalkowitaActivity;
import braga.cobrador.activity.TrybUzyciaSamochodu;
import braga.cobrador.activity.UslugaActivity;
import braga.cobrador.activity.WierzytelnoscActivity;
import braga.cobrador.activity.WplataActivity;
import braga.cobrador.activity.WycenaActivity;
import braga.cobrador.activity.WyplataActivity;
import braga.cobrador.activity.WyplataFromWierzytelnoscActivity;
import braga.cobrador.activity.ZadaniaActivity;
import braga.cobrador.comm.HttpAsyncTask;
import braga.cobrador.comm.HttpResponseHandler;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.AbonamentDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.LeasingDAO;
import braga.cobrador.dao.LombardowaDAO;
import braga.cobrador.dao.OfflineDAO;
import braga.cobrador.dao.PozyczkaDAO;
import braga.cobrador.dao.UslugaDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.dao.WierzytelnoscDAO;
import braga.cobrador.dao.ZadaniaDAO;
import braga.cobrador.db.DBSchema;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.GeoLocation;
import braga.cobrador.model.SynchInfo;
import braga.cobrador.model.Ustawienie;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.print.BTWydruk;
import braga.cobrador.print.WydrukTestowy;
import braga.cobrador.services.CobradorLocationService;
import braga.cobrador.services.SynchronizeService;
import braga.cobrador.store.AvailableCompany;
import braga.cobrador.utils.ConditionsChecker;
import braga.cobrador.utils.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

	/**
	 * Extra keys read from FILTER_ACTION_FORM_CHANGE broadcasts. The receiver tests them in the
	 * order buttons, login form, green, yellow, red, and acts only on the first key present.
	 */
	public static final String KEY_SHOW_LOGIN_FORM = "showLoginForm";
	public static final String KEY_MAKE_BUTTONS = "showButtons";
	public static final String KEY_SYNC_GREEN = "syncNormal";
	public static final String KEY_SYNC_YELLOW = "syncProblem";
	public static final String KEY_SYNC_RED = "syncStoped";
	/**
	 * Actions added to the IntentFilter in onResume. The receiver is registered with
	 * RECEIVER_NOT_EXPORTED, so other apps cannot deliver these broadcasts to it.
	 */
	public static final String FILTER_ACTION_CHANGE_LOCATION = "ChangeLocation";
	public static final String FILTER_ACTION_FORM_CHANGE = "FormChange";
	public static final String FILTER_ACTION_USER_INFO_CHANGED = "UserInfoChanged";
	public static final String FILTER_ACTION_UPDATE_SYNCH_PROGRES = "UpdateSyncProgress";
	public static final String FILTER_ACTION_SHOW_TOAST = "ShowToast";
	public static final String LOG_TAG = "CobradorLog";
	// Message codes
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_CONNECTION_LOST = 6;
	public static final int MESSAGE_UNABLE_CONNECT = 7;
	public static final String TOAST = "toast";
	public static final String DEVICE_NAME = "device_name";
	/**
	 * These two views are made visible only while updateSyncProgresBar finds records still waiting
	 * to be synchronized.
	 */
	ProgressBar progressBar;
	TextView textProgressBar;
	TextView versionInfo;
	TextView offlineInfo;
	// Latest synchronized record versions per data type
	public TextView maxKlientVersion;
	public TextView maxPozyczkaVersion;
	public TextView maxWierzytelnoscVersion;
	public TextView maxLeasingVersion;
	public TextView maxSeriveVersion;
	public TextView maxTaskVersion;
	public TextView maxConciergeVersion;
	public TextView maxLombardVersion;
	/**
	 * Hidden when the stored odometer reading is negative. Otherwise its background shows the
	 * private or on-duty car mode.
	 */
	public Button btnTrybPracySamochodu;
	
	// static instance of this activity
	private static MainActivity instance = null;
	
	/**
	 * Static, so the counters belong to the class rather than one activity object.
	 * updateSyncProgresBar swaps in a fresh object once nothing remains.
	 */
	static SynchInfo synchInfo;//This count max records to synch.
	/**
	 * A single background thread runs statystyki. After onDestroy cancels it, the timer accepts no
	 * new tasks.
	 */
	Timer timer = new Timer();
	// The stats task of the current resume, cancelled at pause; the receiver is registered once
	// and released at destroy.
	TimerTask statystyki;
	/**
	 * Guards both registering in onResume and unregistering in onDestroy. Without it, a second
	 * registration or unregistering a receiver that was never registered would occur.
	 */
	boolean odbiornikZarejestrowany;
	/**
	 * Null until onCreateOptionsMenu runs. The private icon helpers check for that, but the static
	 * printer setters require it to be set.
	 */
	private Menu mainMenu;

	/**
	 * Menu item index 3 is the printer icon. Both setters need instance and its menu to exist
	 * already.
	 */
	public static void setGreenPrinter() {
		instance.mainMenu.getItem(3).setIcon(ContextCompat.getDrawable(instance, R.drawable.ic_print_green_24dp));
	}
	public static void setRedPrinter() {
		instance.mainMenu.getItem(3).setIcon(ContextCompat.getDrawable(instance, R.drawable.ic_print_red_24dp));
	}

	/**
	 * Gives the base context of the most recently created activity, or null if onCreate has not
	 * run yet.
	 */
	public static Context getContext() {
		if (instance != null) {
			return instance.getBaseContext();
		} else {
			return null;
		}
	}
	public static MainActivity getInstance() {
	    return instance;
    }
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		
		// Stopping before starting makes each service go through creation again, even if it was
		// still running from an earlier launch.
		stopService(new Intent(this, CobradorLocationService.class));
		startService(new Intent(this, CobradorLocationService.class));
		stopService(new Intent(this, SynchronizeService.class));
		startService(new Intent(this, SynchronizeService.class));

		// Installed for every thread in the process. An uncaught throw shows its message in a
		// dialog and re-runs onResume, both on the UI thread.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> runOnUiThread(() -> {
				showAlert(e.getMessage());
				onResume();
		}));

		// Published only after the services are restarted and the handler is set. Until here,
		// getInstance returns null or the previous activity.
		instance = this;
        setContentView(R.layout.activity_main);
	versionInfo = findViewById(R.id.text_version);
    offlineInfo = findViewById(R.id.text_offline);
	maxKlientVersion = findViewById(R.id.text_max_klient_ver);
	maxPozyczkaVersion = findViewById(R.id.text_max_pozyczka_ver);
	maxWierzytelnoscVersion = findViewById(R.id.text_max_wierzytelnosc_ver);
	maxLeasingVersion = findViewById(R.id.text_max_leasing_ver);
	maxSeriveVersion = findViewById(R.id.text_max_serice_ver);
	maxTaskVersion = findViewById(R.id.text_max_task_ver);
	maxConciergeVersion = findViewById(R.id.text_max_concierge_ver);
	maxLombardVersion = findViewById(R.id.text_max_lombard_ver);
	progressBar = findViewById(R.id.syncProgres);
	progressBar.setVisibility(View.INVISIBLE);
	textProgressBar = findViewById(R.id.activity_main_text_synch_progres);
	textProgressBar.setVisibility(View.INVISIBLE);
	btnTrybPracySamochodu = findViewById(R.id.main_activite_btn_start_tryb_pracy_samochodu);

    // Each created activity starts with zeroed progress counters.
    synchInfo = new SynchInfo();
        try {
            // Label reads "ver: " + versionName + " (" + versionCode + ")", for example "ver: 1.2
            // (34)". Any failure keeps the layout's text.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = "ver: " + pi.versionName + " ("+pi.versionCode+")";
            versionInfo.setText(version);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        // If the schema check fails, initDB finishes the activity. The notification channel is
        // still created because finish() returns normally.
        initDB();
		createNotificationChannel();
	}
	
	/**
	 * Menu item 1 turns red while sync work is outstanding and green (hideProgres) when done. The
	 * instanceof test is false for null, so nothing happens before the menu exists.
	 */
	private void showProgres() {
		if (mainMenu instanceof Menu) {
			mainMenu.getItem(1).setIcon(ContextCompat.getDrawable(instance, R.drawable.ic_network_check_red_24dp));
		}
	}
	private void hideProgres() {
		if (mainMenu instanceof Menu) {
			mainMenu.getItem(1).setIcon(ContextCompat.getDrawable(instance, R.drawable.ic_network_check_green_24dp));
		}
	}
	
	/**
	 * Menu item 0 shows the sync state. It is set from FORM_CHANGE broadcasts and from
	 * connectivity changes.
	 */
	private void setSyncOk() {
		if (mainMenu instanceof Menu) {
			mainMenu.getItem(0).setIcon(ContextCompat.getDrawable(instance, R.drawable.ic_synch_ok));
		}
	}
	private void setSyncProblem() {
		if (mainMenu instanceof Menu) {
			mainMenu.getItem(0).setIcon(ContextCompat.getDrawable(instance, R.drawable.ic_synch_problem));
		}
	}
	private void setSyncFail() {
		if (mainMenu instanceof Menu) {
			mainMenu.getItem(0).setIcon(ContextCompat.getDrawable(instance, R.drawable.ic_synch_fail));
		}
	}
	
	/**
	 * Each value is the count still to synchronize for that type. The first non-zero value
	 * received becomes the maximum. For example, broadcasts 120, 80, 0 give max 120 and current
	 * 120, then 80, then 0. The other types follow the same rule.
	 */
	private void setKlientSyncProgres(int max) {
		if (synchInfo.klientMax == 0) {
			synchInfo.klientMax = max;
		}
		synchInfo.klientCurrent = max;
	}
	private void setPozyczkaSyncProgres(int max) {
		if (synchInfo.pozyczkaMax == 0) {
			synchInfo.pozyczkaMax = max;
		}
		synchInfo.pozyczkaCurrent = max;
	}
	private void setWierzytelnoscSyncProgres(int max) {
		if (synchInfo.wierzytelnoscMax == 0) {
			synchInfo.wierzytelnoscMax = max;
		}
		synchInfo.wierzytelnoscCurrent = max;
	}
	private void setLeasingSyncProgres(int max) {
		if (synchInfo.leasingMax == 0) {
			synchInfo.leasingMax = max;
		}
		synchInfo.leasingCurrent = max;
	}
	private void setUslugiSyncProgres(int max) {
		if (synchInfo.serviceMax == 0) {
			synchInfo.serviceMax = max;
		}
		synchInfo.serviceCurrent = max;
	}
	private void setConciergeSyncProgres(int max) {
		if (synchInfo.conciergeMax == 0) {
			synchInfo.conciergeMax = max;
		}
		synchInfo.conciergeCurrent = max;
	}
	private void setLombardSyncProgres(int max) {
		if (synchInfo.lombardMax == 0) {
			synchInfo.lombardMax = max;
		}
		synchInfo.lombardCurrent = max;
	}

	/**
	 * Unlike the other types, a zero reading here also clears the maximum. So after 50 then 0, the
	 * next batch of 30 becomes the new maximum of 30.
	 */
	private void setInvoiceSyncProgres(int max) {
		if (synchInfo.invoicegMax == 0 || max == 0) {
			synchInfo.invoicegMax = max;
		}
		synchInfo.invoiceCurrent = max;
	}

	/**
	 * total is the sum of all maxima, and current becomes total minus the sum of remaining counts,
	 * which is the number already done. For example, klient max 120 with 80 left, plus pozyczka
	 * max 40 with 40 left, gives total 160 and current 40, so the bar shows 40 of 160. When every
	 * remaining count is zero, current equals total and the bar is hidden.
	 */
	private void updateSyncProgresBar() {
		try {
			int total = 0;
			int current = 0;
			total += synchInfo.klientMax;
			total += synchInfo.pozyczkaMax;
			total += synchInfo.wierzytelnoscMax;
			total += synchInfo.leasingMax;
			total += synchInfo.invoicegMax;
			total += synchInfo.serviceMax;
			total += synchInfo.conciergeMax;
			total += synchInfo.lombardMax;

			current += total;

			current -= synchInfo.klientCurrent;
			current -= synchInfo.pozyczkaCurrent;
			current -= synchInfo.wierzytelnoscCurrent;
			current -= synchInfo.leasingCurrent;
			current -= synchInfo.invoiceCurrent;
			current -= synchInfo.serviceCurrent;
			current -= synchInfo.conciergeCurrent;
			current -= synchInfo.lombardCurrent;

			if (total != current) {
				//show progress bar
				showProgres();
				progressBar.setVisibility(View.VISIBLE);
				textProgressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(total);
				progressBar.setProgress(current);
			} else {
				//hide progress bar
				hideProgres();
				// Resetting the counters lets the next sync round set new maxima from its first
				// non-zero values.
				synchInfo = new SynchInfo();
				progressBar.setVisibility(View.INVISIBLE);
				textProgressBar.setVisibility(View.INVISIBLE);

			}
		} catch (Throwable e) {
			// Failures are sent to telemetry here instead of reaching the default handler set in
			// onCreate.
			Telemetry.telemetryException("MainActivity.updateSyncProgresBar", e);
		}
	}

	/**
	 * Called from the timer thread and from the receiver, so the work is posted to the UI thread.
	 * Each DAO version string is sliced by position: characters 0-3, 4-5 and 6-7 are joined with
	 * "-", and 8-9, 10-11 and 12-13 with ":". Every version must therefore be non-null and at
	 * least 14 characters long. Nothing inside the runnable catches errors.
	 */
	public void updateSyncStats() {
		runOnUiThread(() -> {
			//Max Klient Enter
			String tempVer = KlientDAO.getMaxKlientVersion();
			String d = "KL: "+tempVer.substring(0,4)+"-"+tempVer.substring(4,6)+"-"+tempVer.substring(6,8)+" "+
					tempVer.substring(8,10)+":"+tempVer.substring(10,12)+":"+tempVer.substring(12,14);
			maxKlientVersion.setText(d);

			//Max Pozyczka Enter
			tempVer = PozyczkaDAO.getMaxPozyczkaVersion();
			d = "PO: "+tempVer.substring(0,4)+"-"+tempVer.substring(4,6)+"-"+tempVer.substring(6,8)+" "+
					tempVer.substring(8,10)+":"+tempVer.substring(10,12)+":"+tempVer.substring(12,14);
			maxPozyczkaVersion.setText(d);

			//Max Wierzytelnosc Enter
			tempVer = WierzytelnoscDAO.getMaxWierzytelnoscVersion();
			d = "WI: "+tempVer.substring(0,4)+"-"+tempVer.substring(4,6)+"-"+tempVer.substring(6,8)+" "+
					tempVer.substring(8,10)+":"+tempVer.substring(10,12)+":"+tempVer.substring(12,14);
			maxWierzytelnoscVersion.setText(d);

			//Max Leasing Enter
			tempVer = LeasingDAO.getMaxLeasingVersion();
			d = "LE: "+tempVer.substring(0,4)+"-"+tempVer.substring(4,6)+"-"+tempVer.substring(6,8)+" "+
					tempVer.substring(8,10)+":"+tempVer.substring(10,12)+":"+tempVer.substring(12,14);
			maxLeasingVersion.setText(d);

			//Max Usluga Enter
			tempVer = UslugaDAO.getMaxUslugaVersion();
			d = "US: "+tempVer.substring(0,4)+"-"+tempVer.substring(4,6)+"-"+tempVer.substring(6,8)+" "+
					tempVer.substring(8,10)+":"+tempVer.substring(10,12)+":"+tempVer.substring(12,14);
			maxSeriveVersion.setText(d);

			//Max Zadanie Enter
			tempVer = ZadaniaDAO.getMaxZadaniaVersion();
			d = "ZA: "+tempVer.substring(0,4)+"-"+tempVer.substring(4,6)+"-"+tempVer.substring(6,8)+" "+
					tempVer.substring(8,10)+":"+tempVer.substring(10,12)+":"+tempVer.substring(12,14);
			maxTaskVersion.setText(d);

			//Max Abonament Enter
			tempVer = AbonamentDAO.getMaxAbonamentVersion();
			d = "CO: "+tempVer.substring(0,4)+"-"+tempVer.substring(4,6)+"-"+tempVer.substring(6,8)+" "+
					tempVer.substring(8,10)+":"+tempVer.substring(10,12)+":"+tempVer.substring(12,14);
			maxConciergeVersion.setText(d);

			//Max Lombardowa Enter
			tempVer = LombardowaDAO.getMaxLombardowaVersion();
			d = "LO: "+tempVer.substring(0,4)+"-"+tempVer.substring(4,6)+"-"+tempVer.substring(6,8)+" "+
					tempVer.substring(8,10)+":"+tempVer.substring(10,12)+":"+tempVer.substring(12,14);
			maxLombardVersion.setText(d);

			// The label shows the pending offline count, e.g. "ilość offline: 3".
			String offlineCount = "ilość offline: " + OfflineDAO.getCount();
			offlineInfo.setText(offlineCount);
		});
	}

    /**
     * Sync is stopped before the login screen opens. A successful hello in initAuth resumes it.
     * NEW_TASK is needed because the intent is started from the application context.
     */
    public void openLoginForm() {
		SynchronizeService.stopSync();
        Intent _intent = new Intent(getApplicationContext(), LoginActivity.class);
		_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(_intent);
    }

	/**
	 * With stored login data, a hello request is sent. Success stores IS_LOGGED_IN = "1" and
	 * resumes sync, while an error logs out and opens the login form. Missing data or any throw
	 * while starting the check shows a toast and opens the login form.
	 */
	protected void initAuth() {
		try {
			if (Uzytkownik.isLogIn()) {
				Uzytkownik.hello(new HttpResponseHandler() {
					@Override
					public void handleResponse(final String result) {
						UstawienieDAO.setValue("IS_LOGGED_IN", "1");
						SynchronizeService.resumeSync();
					}
					
					@Override
					public void handleError(int errorCode) {
						Uzytkownik.logout();
						openLoginForm();
					}
				});
			} else {
				Toast.makeText(getBaseContext(), "Brak danych do autoryzacji", Toast.LENGTH_SHORT).show();
				openLoginForm();
			}
		} catch (Throwable e) {
			Toast.makeText(getBaseContext(), "Brak danych do autoryzacji", Toast.LENGTH_SHORT).show();
			Uzytkownik.logout();
			openLoginForm();
		}
	}

	/**
	 * Any failure of the schema check is logged, shown as a toast, and ends the activity.
	 */
	protected void initDB() {
    	try{
			DBSchema dBSchema = new DBSchema();
			dBSchema.check();
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(LOG_TAG, e.getMessage());
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			finish();
    	}
	}

	/**
	 * The stats task stops while the screen is in the background. purge drops the cancelled task
	 * from the timer queue. statystyki is always set by an earlier onResume.
	 */
	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "onPause");
		statystyki.cancel();
		timer.purge();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Any earlier task is cancelled first, because the uncaught-exception handler can call
		// onResume again without onPause. Only one repeating task runs at a time: first
		// immediately, then every 15 * 1000 ms = 15 s.
		timer.purge();
		if (statystyki != null) statystyki.cancel();
		timer.schedule(statystyki = new TimerTask() {
			@Override
			public void run() {
				updateSyncStats();
			}
		}, 0, 15*1000);

		// The flag is set before registering, so a repeated onResume skips this block.
		if (activityReceiver != null && !odbiornikZarejestrowany) {
			odbiornikZarejestrowany = true;
			IntentFilter filter = new IntentFilter(FILTER_ACTION_CHANGE_LOCATION);
			filter.addAction(FILTER_ACTION_UPDATE_SYNCH_PROGRES);
			filter.addAction(FILTER_ACTION_SHOW_TOAST);
			filter.addAction(FILTER_ACTION_FORM_CHANGE);
			filter.addAction(FILTER_ACTION_USER_INFO_CHANGED);
			// Network changes recolour the sync icon in the receiver.
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			ContextCompat.registerReceiver(this, activityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
        initAuth();
        super.onResume();
        // A special background marks the test or dev server setting. Otherwise the layout
        // background stays.
        if (HttpAsyncTask.isTest()) {
            View v = findViewById(R.id.activity_main);
            v.setBackgroundResource(R.drawable.bg_main_demo);
        } else if (HttpAsyncTask.isDev()) {
            View v = findViewById(R.id.activity_main);
            v.setBackgroundResource(R.drawable.bg_main_dev);
        }

        initAuth();

        // Visibility is recomputed on every resume because the settings may have changed in other
        // screens.
        setVisibleMainButtons();
    }

	@Override
	protected void onDestroy() {
		// Unregistering a receiver that was never registered would throw, hence the flag.
		// Cancelling the timer ends its thread.
		if (odbiornikZarejestrowany) unregisterReceiver(activityReceiver);
		timer.cancel();
		super.onDestroy();
	}

    /**
     * Each block has its own try, so a missing or unreadable setting affects only that block's
     * views. The first block picks the car button icon: "Prywatny" gives the private icon, any
     * other value or a missing setting gives on-duty.
     */
    private void setVisibleMainButtons() {

		try {
			if (UstawienieDAO.get("TRYB_UZYCIA_SAMOCHODU").wartosc.equals("Prywatny")) {
				btnTrybPracySamochodu.setBackgroundResource(R.drawable.ic_auto_private);
			} else {
				btnTrybPracySamochodu.setBackgroundResource(R.drawable.ic_auto_on_duty);
			}
		} catch (BrakDanychException e) {
			btnTrybPracySamochodu.setBackgroundResource(R.drawable.ic_auto_on_duty);
		}

		//Tryb pracy samochodu
		try {
			// A negative odometer reading hides the car mode button. A missing setting leaves its
			// visibility unchanged.
			if (Double.parseDouble(UstawienieDAO.get("STAN_LICZNIKA_SAMOCHODU").wartosc) < 0) {
				btnTrybPracySamochodu.setVisibility(View.GONE);
			} else {
				btnTrybPracySamochodu.setVisibility(View.VISIBLE);
				if (UstawienieDAO.get("TRYB_UZYCIA_SAMOCHODU").wartosc.equals("Prywatny")) {
					btnTrybPracySamochodu.setBackgroundResource(R.drawable.ic_auto_private);
				} else {
					btnTrybPracySamochodu.setBackgroundResource(R.drawable.ic_auto_on_duty);
				}
			}
		} catch (BrakDanychException e) {
			e.printStackTrace();
		}

		// Operation rows are shown once the day is started in business car mode, or when the odometer is not used
        try {
            // Example: a started day in "Służbowy" mode shows the six rows, while the same day in
            // "Prywatny" mode hides them unless the odometer reading is negative. A missing
            // setting leaves the rows as they were.
            Boolean startedFlag = Ustawienie.czyRozpoczetyDzien();
            Boolean isSluzbowyFlag = UstawienieDAO.get("TRYB_UZYCIA_SAMOCHODU").wartosc.equals("Służbowy");
            Boolean isHiddenLicznik = Double.parseDouble(UstawienieDAO.get("STAN_LICZNIKA_SAMOCHODU").wartosc) < 0;
            if ((startedFlag && isSluzbowyFlag) || isHiddenLicznik) {
                findViewById(R.id.main_activiti_01_line).setVisibility(View.VISIBLE);
                findViewById(R.id.main_activiti_02_line).setVisibility(View.VISIBLE);
                findViewById(R.id.main_activiti_03_line).setVisibility(View.VISIBLE);
                findViewById(R.id.main_activiti_04_line).setVisibility(View.VISIBLE);
                findViewById(R.id.main_activiti_05_line).setVisibility(View.VISIBLE);
                findViewById(R.id.main_activiti_06_line).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.main_activiti_01_line).setVisibility(View.GONE);
                findViewById(R.id.main_activiti_02_line).setVisibility(View.GONE);
                findViewById(R.id.main_activiti_03_line).setVisibility(View.GONE);
                findViewById(R.id.main_activiti_04_line).setVisibility(View.GONE);
                findViewById(R.id.main_activiti_05_line).setVisibility(View.GONE);
                findViewById(R.id.main_activiti_06_line).setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

			//Uslugi EOdnowienia
            try {
                // This runs after the rows block, so it decides row 05 alone. "true" shows row 05
                // and the eumowy view, and any other value hides both, even if the block above
                // showed row 05.
                if (UstawienieDAO.get("EODNOWIENIA_WLACZONE").wartosc.equals("true")) {
                    findViewById(R.id.main_activiti_05_line).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_activity_eumowy).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.main_activity_eumowy).setVisibility(View.GONE);
                    findViewById(R.id.main_activiti_05_line).setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

		try {
			// INVISIBLE keeps the button's space in the layout. A missing setting leaves it as it
			// was.
			if (UstawienieDAO.get("BRAK_WYPLATY_BEZ_OFERTY").wartosc.equals("true")) {
				findViewById(R.id.pay_out_button).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.pay_out_button).setVisibility(View.VISIBLE);
			}
		} catch (Throwable e) {

		}

		try {
			// The MIP button needs all three: WPLATY_NA_MIP_NA_MOBILU "true", the user allowed to
			// register a transfer, and STARY_MIP_ENABLER "true".
			if (UstawienieDAO.get("WPLATY_NA_MIP_NA_MOBILU").wartosc.equals("true")) {
                if (Uzytkownik.czyMozeZarejestrowacPrzekaz() && UstawienieDAO.get("STARY_MIP_ENABLER").wartosc.equals("true")) {
                    findViewById(R.id.main_wplaty_mip).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.main_wplaty_mip).setVisibility(View.INVISIBLE);
                }
			} else {
				findViewById(R.id.main_wplaty_mip).setVisibility(View.INVISIBLE);
			}
        } catch (Throwable e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onBackPressed() {
		// The task goes to the background instead of finishing. The activity, its receiver and its
		// timer stay alive.
		moveTaskToBack(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// Kept for the icon helpers, which rely on main_menu's item order: 0 sync, 1 network, 3
		// printer.
		mainMenu = menu;
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.menu_item_zwroc_niewyplacone_zaliczki:
				startActivity(new Intent(this, ReturnAdvanceActivity.class));
				return true;

			case R.id.menu_item_rozlicz_operacje_klientow:
				startActivity(new Intent(this, SettlementOperationActivity.class));
				return true;

			case R.id.menu_item_zwroc_niewyplacone_zaliczki_czesciowo:
				startActivity(new Intent(this, PartReturnAdvanceActivity.class));
				return true;

			case R.id.menu_item_potwierdz_zaliczki:
				startActivity(new Intent(this, AcceptAdvancePaymentActivity.class));
				// Falls through to the return true after the switch.
				break;
			case R.id.menu_item_refresh:
				// Marks the network icon red, clears the AvailableCompany cache and asks the sync
				// service for an immediate run.
				showProgres();
				AvailableCompany.getInstance().clean();
				SynchronizeService.sync();
				return true;

			case R.id.menu_item_print_test:
				try {
					// Prints only when ConditionsChecker.checkBase passes. The item counts as
					// handled either way.
					if (ConditionsChecker.checkBase(this, this)) {
						BTWydruk report = new WydrukTestowy();
						report.decorate();
						report.printNoConfirm();
						Toast.makeText(getBaseContext(),"Wysłano wydruk testowy do drukarki", Toast.LENGTH_SHORT).show();
					}
					return true;
				} catch (Throwable e) {
					// The nested try stops a failure in telemetry or in the dialog from escaping
					// the menu handler.
					try {
						Telemetry.telemetryException("MainActivity.onOptionsItemSelected", e);
						showAlert(e.getMessage());
					} catch (Throwable ignored) {
					}
				}
				return true;
			
			case R.id.menu_item_info:
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds a dialog with the given message, which the OK button dismisses. The
	 * uncaught-exception handler also uses it, from the UI thread.
	 */
	private void showAlert(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
		alert.setTitle("Alert");
		
		alert.setMessage(msg);
		alert.setIcon(R.drawable.ic_error_red_24dp);
		
		alert.setPositiveButton("OK", (dialog, which) -> {
			dialog.cancel();
		});

		alert.show();
	}
		
	/**
	 * Every onClickStart handler below works the same way: it opens its screen only when
	 * ConditionsChecker.checkBase(this, this) returns true, and otherwise does nothing here.
	 */
	public void onClickStartRenewForm(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, ReNewActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When a hardware keyboard is attached, the scroll view scrolls to the offset given by its
		// own top position.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			ScrollView scrollView = findViewById(R.id.main_activity_scroll);
			scrollView.scrollTo(0, scrollView.getTop());
		}
	}

	public void onClickStartWierzytelnosc(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, WierzytelnoscActivity.class);
			startActivity(intent);
		}
	}
	
	public void onClickStartWplata(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, WplataActivity.class);
			startActivity(intent);
		}
	}

	public void onClickStartWplataCalkowita(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, SplataCalkowitaActivity.class);
			startActivity(intent);
		}
	}

	public void onClickStartWyplata(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, WyplataActivity.class);
			startActivity(intent);
		}
	}

	public void onClickStartWyplataFromWierzytelnosc(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, WyplataFromWierzytelnoscActivity.class);
			startActivity(intent);
		}
	}

	public void onClickStartCityPost(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, CityPostActivity.class);
			startActivity(intent);
		}
	}

	public void onClickStartAneksowanieLeasingu (View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, AneksowanieLeasinguActivity.class);
			startActivity(intent);
		}
	}

	public void onClickStartWycena(View v) {
        if (ConditionsChecker.checkBase(this, this)) {
            Intent intent = new Intent(this, WycenaActivity.class);
            startActivity(intent);
        }
    }

	public void onClickStartTrybPracySamochodu(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, TrybUzyciaSamochodu.class);
			startActivity(intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked. A denial shows an alert listing all requested
		// permissions joined by ", ". Any other outcome, including an empty result array, restarts
		// the location service.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
			showAlert("Uprawnienia do odczytu lokalizacji i BlueTooth są wymagane." + String.join(", ", permissions));
		} else {
			// The service asks for location updates when it is created, so it starts anew with the grant.
			stopService(new Intent(this, CobradorLocationService.class));
			startService(new Intent(this, CobradorLocationService.class));
		}
	}

	public void onClickStartEOdnowienia(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
		Intent intent = new Intent(this, OnLineMainActivity.class);
		startActivity(intent);
		}
	}

	public void onClickStartPrewentka(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, PrewentkaActivity.class);
			startActivity(intent);
		}
	}

	public void onClickStartMipUsluga(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, MipUslugaActivity.class);
			startActivity(intent);
		}
	}

	public void onClickStartWplataUsluga(View v) {
    	if (ConditionsChecker.checkBase(this, this)) {
		Intent intent = new Intent(this, UslugaActivity.class);
		startActivity(intent);
    	}
	}

	public void onClickStartZadania(View v) {
		if (ConditionsChecker.checkBase(this, this)) {
			Intent intent = new Intent(this, ZadaniaActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Dispatches on the action. A broadcast of these actions without extras, or any other throw,
	 * ends in the telemetry catch at the bottom. Registered receivers run on the main thread, so
	 * the UI calls here need no posting.
	 */
	private final BroadcastReceiver activityReceiver = new BroadcastReceiver() {
	
	    @Override
	    public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "MainAct.OnReceive" + intent.getAction());
			try {
				if (intent.getAction().equals(FILTER_ACTION_CHANGE_LOCATION)) {
					GeoLocation loc = new GeoLocation();
					// Each location field is filled only if its key is present. The key is spelled
					// "longtitude". time is read as epoch milliseconds and formatted in the device
					// locale.
					if (intent.getExtras().containsKey("latitude")) {
						loc.latitude = Double.toString(intent.getExtras().getDouble("latitude"));
					}
					if (intent.getExtras().containsKey("longtitude")) {
						loc.longtitude = Double.toString(intent.getExtras().getDouble("longtitude"));
					}
					if (intent.getExtras().containsKey("speed")) {
						loc.speed = Double.toString(intent.getExtras().getDouble("speed"));
					}
					if (intent.getExtras().containsKey("time")) {
						loc.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(intent.getExtras().getLong("time")));
					}
					if (intent.getExtras().containsKey("network")) {
						loc.network = intent.getExtras().getString("network");
					}
					Location.setLocation(loc);
				} else if (intent.getAction().equals(FILTER_ACTION_UPDATE_SYNCH_PROGRES)) {
					// Each broadcast is expected to carry one type's count. Only the first
					// matching key in this order is used. Stats and the bar are refreshed even if
					// no key matched.
					if (intent.getExtras().containsKey("klienci")) {
						setKlientSyncProgres(intent.getExtras().getInt("klienci"));
					} else if (intent.getExtras().containsKey("pozyczki")) {
						setPozyczkaSyncProgres(intent.getExtras().getInt("pozyczki"));
					} else if (intent.getExtras().containsKey("wierzytelnosci")) {
						setWierzytelnoscSyncProgres(intent.getExtras().getInt("wierzytelnosci"));
					} else if (intent.getExtras().containsKey("faktury")) {
						setInvoiceSyncProgres(intent.getExtras().getInt("faktury"));
					} else if (intent.getExtras().containsKey("leasings")) {
						setLeasingSyncProgres(intent.getExtras().getInt("leasings"));
					} else if (intent.getExtras().containsKey("uslugi")) {
						setUslugiSyncProgres(intent.getExtras().getInt("uslugi"));
					} else if (intent.getExtras().containsKey("concierge")) {
						setConciergeSyncProgres(intent.getExtras().getInt("concierge"));
					} else if (intent.getExtras().containsKey("lombard")) {
						setLombardSyncProgres(intent.getExtras().getInt("lombard"));
					}
					updateSyncStats();
					updateSyncProgresBar();
				} else if (intent.getAction().equals(FILTER_ACTION_SHOW_TOAST)) {
					if (intent.getExtras().containsKey("msg")) {
						Toast.makeText(getBaseContext(), intent.getExtras().getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} else if (intent.getAction().equals(FILTER_ACTION_FORM_CHANGE)) {
					if (intent.getExtras().containsKey(KEY_MAKE_BUTTONS)) {
						setVisibleMainButtons();
					} else if (intent.getExtras().containsKey(KEY_SHOW_LOGIN_FORM)) {
						openLoginForm();
					} else if (intent.getExtras().containsKey(KEY_SYNC_GREEN)) {
						setSyncOk();
					} else if (intent.getExtras().containsKey(KEY_SYNC_YELLOW)) {
						setSyncProblem();
					} else if (intent.getExtras().containsKey(KEY_SYNC_RED)) {
						setSyncFail();
					}
				} else if (intent.getAction().equals(FILTER_ACTION_USER_INFO_CHANGED)) {
					// Reloads the current user from the stored LOGIN setting.
					Uzytkownik.setCurrentUser(UstawienieDAO.get("LOGIN").wartosc);
				} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// No active network, or one that is not connected, turns the sync icon red.
					// Otherwise it turns green, overriding any colour set earlier by FORM_CHANGE.
					ConnectivityManager cm =
							(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					boolean isConnected = activeNetwork != null &&
							activeNetwork.isConnected();
					if (isConnected) {
						Log.d(LOG_TAG, "Network OK");
						setSyncOk();
					} else {
						Log.d(LOG_TAG, "Network Problem");
						setSyncFail();
					}
				}
			
			} catch (Throwable e) {
				Telemetry.telemetryException("MainActiviy.BroadcastReceiver", e);
			}
		}
	};

	/**
	 * Notification channels exist only from Android O, so older versions skip this. The channel id
	 * is "101".
	 */
	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "Cobrador";
			String description = "Kanał obsługi powiadomień mobicobradora";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel("101", name, importance);
			notificationChannel.setDescription(description);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
}
