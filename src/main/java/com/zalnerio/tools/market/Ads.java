package com.zalnerio.tools.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.xscanpet.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Motor de anuncios y licencias. Todo depende de los interruptores de AdsConfig:
 * con los anuncios y las etapas de vida apagados no se muestra nada y las comprobaciones pasan.
 */
public class Ads {

	// Versión completa (desbloqueo o compra in-app): sin anuncios ni límites
	private static boolean isFull(Context context) {
		return AdsConfig.getFullApp(context) || InAppConfig.getFullPurchasedApp(context);
	}

	private static AdRequest newRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		// With adsDebugging on, the emulator is registered as a test device, so runs there get
		// test ads instead of live ones.
		if (AdsConfig.adsDebugging)
			builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		return builder.build();
	}

	public static void initMobileAds(Context context) {
		if (AdsConfig.adsOn)
			MobileAds.initialize(context);
	}

	/**
	 * Pone un banner en el contenedor.
	 * @return el banner, o null si no hay anuncios.
	 */
	public static AdView showAds(Activity activity, ViewGroup container) {
		if (!AdsConfig.adsOn || container == null || isFull(activity))
			return null;

		AdView adView = new AdView(activity);
		adView.setAdUnitId(AdsConfig.MY_BANNER_UNIT_ID);
		adView.setAdSize(AdSize.SMART_BANNER);
		container.addView(adView);
		adView.loadAd(newRequest());
		return adView;
	}

	/**
	 * Crea el intersticial si aún no existe (o vuelve a pedirlo si quedó pendiente).
	 * @return el intersticial, o null si no hay anuncios.
	 */
	public static InterstitialAd createIntersticial(Activity activity, InterstitialAd interstitial) {
		if (!AdsConfig.adsOn || isFull(activity))
			return null;

		if (interstitial == null) {
			interstitial = new InterstitialAd(activity);
			interstitial.setAdUnitId(AdsConfig.MY_INTERSTICIAL_UNIT_ID);
			interstitial.loadAd(newRequest());
			// The pending flag is cleared as soon as a request goes out, so the next
			// createIntersticial does not load the same interstitial again.
			AppConfig.pendingRequestNewInterstitial = false;
		} else if (AppConfig.pendingRequestNewInterstitial) {
			interstitial = requestNewInterstitial(activity, interstitial);
		}
		return interstitial;
	}

	public static InterstitialAd requestNewInterstitial(Context context, InterstitialAd interstitial) {
		// Returns the interstitial unchanged, possibly null, when nothing should be loaded.
		if (!AdsConfig.adsOn || interstitial == null || isFull(context))
			return interstitial;

		interstitial.loadAd(newRequest());
		AppConfig.pendingRequestNewInterstitial = false;
		return interstitial;
	}

	/**
	 * Un intersticial se muestra si está cargado, los intersticiales por horario están activos
	 * y ha llegado la hora del siguiente del día.
	 */
	public static boolean canShowInsterticial(InterstitialAd interstitial, Context context) {
		if (!AdsConfig.adsOn || !AdsConfig.showIntersticials || interstitial == null || isFull(context))
			return false;
		if (!interstitial.isLoaded())
			return false;

		// The day is checked first, so yesterday's next time cannot hold back today's first
		// interstitial.
		newDayResetIntersticials(context);
		return System.currentTimeMillis() >= AppConfig.getIntersticialsNextTime(context);
	}

	/**
	 * Cuenta el intersticial mostrado y fija la hora del siguiente: los minutos de la tabla de
	 * la etapa de vida actual, según cuántos se llevan hoy.
	 */
	public static void intersticialWasShown(Context context) {
		newDayResetIntersticials(context);

		int dayCounter = AppConfig.getIntersticialsDayCounter(context);
		// Only a stage above 0 uses the stage 1 table; end of life (-1) uses the stage 0 table.
		int[] times = getLiveStage(context) > 0 ? AdsConfig.INTERSTICIALS_TIME_ARRAY_STAGE_1
				: AdsConfig.INTERSTICIALS_TIME_ARRAY_STAGE_0;
		// Past the end of the table the last entry repeats: with {1, 5, 30} the fourth and every
		// later interstitial of the day waits 30 minutes.
		int minutes = times[Math.min(dayCounter, times.length - 1)];

		AppConfig.setIntersticialsDayCounter(context, dayCounter + 1);
		AppConfig.setIntersticialsTotalCounter(context, AppConfig.getIntersticialsTotalCounter(context) + 1);
		// The long factors keep the product in long arithmetic, so a large minute count cannot
		// overflow int.
		AppConfig.setIntersticialsNextTime(context, System.currentTimeMillis() + minutes * 60L * 1000L);
	}

	// Un día nuevo empieza la cuenta de intersticiales
	private static void newDayResetIntersticials(Context context) {
		Date today = new Date();
		// Days are compared as date strings in the device's time zone, so any change of that
		// string, forward or back, counts as a new day.
		String todayStr = new SimpleDateFormat("dd/MM/yyyy").format(today);
		if (!todayStr.equals(AppConfig.getIntersticialsLastDay(context))) {
			AppConfig.setIntersticialsLastDay(context, today);
			AppConfig.setIntersticialsDayCounter(context, 0);
			AppConfig.setIntersticialsNextTime(context, 0L);
		}
	}

	public static void incTicks(Context context) {
		if (AdsConfig.countTicks)
			AdsLicences.incAdsTicks(context);
	}

	/**
	 * Etapa de vida según los ticks de uso: 0 libre, 1.. cada etapa de AdsConfig.stages
	 * alcanzada, -1 fin de vida (endLiveAt, o la prueba caducada).
	 */
	public static int getLiveStage(Context context) {
		// A full version never reaches a stage or the end of life, and this check comes before the
		// trial check.
		if (isFull(context))
			return 0;
		if (AdsConfig.samsungPrueba3Meses && AdsLicences.TrialExpired(context))
			return -1;
		if (!AdsConfig.liveStagesOn)
			return 0;

		int ticks = AdsLicences.getAdsTicks(context);
		if (AdsConfig.maxLiveOn && ticks >= AdsConfig.endLiveAt)
			return -1;

		int stage = 0;
		// Each limit reached adds one, whatever the order of the stages: with {100, 500} and 300
		// ticks the stage is 1.
		for (int limit : AdsConfig.stages) {
			if (ticks >= limit)
				stage++;
		}
		return stage;
	}

	/**
	 * Comprueba si la pantalla puede usarse.
	 * @return negativo si la pantalla debe cerrarse (fin de vida, o sin licencia de hoy cuando
	 * las licencias diarias están activas); si no, la etapa de vida.
	 */
	public static int checkPurchaseActivity(Activity activity) {
		int stage = getLiveStage(activity);
		if (stage < 0) {
			ShowEndOfLiveActivity(activity);
			return -1;
		}
		// The daily licence is asked for only from stage 1 on.
		if (stage > 0 && AdsConfig.diaryLicencesOn && !isFull(activity)
				&& !AdsLicences.isTodayLicenceGranted(activity)) {
			activity.startActivity(new Intent(activity, MarketWarningBuyActivity.class));
			return -1;
		}
		return stage;
	}

	public static void ShowEndOfLiveActivity(Activity activity) {
		activity.startActivity(new Intent(activity, MarketEndOfLiveActivity.class));
	}
}
