/*
 * Holds process-wide state for the app: a static reference to the single Application instance, a
 * few flags, and a Google Analytics tracker. onCreate must run first, because it fills in the
 * instance reference and the static analytics and tracker fields. getInstance, tracker() and both
 * send methods read those fields.
 */
package zaltario.common.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import zaltario.common.entity.biblioTekSharePrefences;

public class BibliothequeApplication extends Application {
	
	// Limite de livre en version gratuite
	public final static int FREE_BOOKS_SIZE = 25;

	
	
	


	// Etat de la connexion
	// Non enregistré
	public static final int SYNCSTATE_NOT_REGISTERED = 1;
	// Etat non connecté
	public static final int SYNCSTATE_NOT_CONNECTED = 2;
	// Etat connecté
	public static final int SYNCSTATE_CONNECTED = 3;
	public static final int SYNCSTATE_ERROR = 4;

	static final String IdClient = "YOUR_CLIENT_ID.apps.googleusercontent.com";

	private static BibliothequeApplication _instance;

	private boolean homePanelHasBeenShowned = false;

	/**
	 * Returns null until onCreate has stored the instance.
	 */
	public static BibliothequeApplication getInstance() {

		return _instance;
	}

	public boolean isHomePanelHasBeenShown() {
		return homePanelHasBeenShowned;
	}

	public void setHomePanelHasBeenShowned(boolean homePanelHasBeenShowned) {
		this.homePanelHasBeenShowned = homePanelHasBeenShowned;
	}

	public boolean traceModification = true;
	/**
	 * Starts at SYNCSTATE_NOT_REGISTERED. This class has no setter for it.
	 */
	private int syncState = SYNCSTATE_NOT_REGISTERED;

	/**
	 * The edition is decided only by the package name the app runs under, so the same code reports
	 * deluxe or not depending on how it is packaged.
	 */
	public boolean isDeluxeVersion() {
		return this.getPackageName()
				.equals("com.example.zaltaRioDeluxe");

	}

	public int getSyncState() {
		return syncState;
	}

	public boolean isSynchronizationConfigured() {
		// Read from the stored preference on every call; nothing is cached here.
		return biblioTekSharePrefences.getSynchronizationConfigurated(this);
	}

	// ////////////////////////////////////
	// Google Analytics Specify Class
	// ////////////////////////////////////

	private static String ANALYTICS_UA = "YOUR_ANALYTICS_PROPERTY_ID";
	private static GoogleAnalytics analytics;
	private static Tracker tracker;

	public static GoogleAnalytics analytics() {

		return analytics;
	}

	public static Tracker tracker() {

		return tracker;
	}

	/**
	 * Sets _instance before building the tracker, then turns on exception reporting, advertising
	 * ID collection and automatic activity tracking for that tracker.
	 */
	public void onCreate() {
		super.onCreate();

		_instance = this;

		analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(ANALYTICS_UA);
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
	}

	/**
	 * Sends an event with category ViewActivity and the given name as action. Calling it before
	 * onCreate throws a NullPointerException, because the tracker is still null.
	 */
	public static void sendHit(String activityName) {
		tracker()
				.send(new HitBuilders.EventBuilder("ViewActivity", activityName)
						.build()

				);
	}

	/**
	 * Like sendHit but uses category ViewData, with dataMessage as the event label and value as
	 * its numeric value.
	 */
	public static void sendDataDetails(String activityName, String dataMessage,
			long value) {
		tracker().send(
				new HitBuilders.EventBuilder("ViewData", activityName)
						.setLabel(dataMessage).setValue(value).build());
	}

}
