package com.eltanix.bf_google_ads;

import android.app.Activity;
import android.os.Handler;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.application.LifecycleProvider;
import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_google_ads.Extras.TargetingParamsEntry;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Wraps Android Interstitial ad functionality.
 * 
 * Will stay in sync with activity (will cache on activity creation
 * and release ad resources when activity is stopped). 
 * Will delay presentation of fullscreen ad until previous cache
 * is completed successfully (up to specified timeout).
 * 
 * ie.- you can call show() multiple times even during cache already
 * started and the ad will be shown up immediatately once the cache is
 * done.  Guaranteed that only one ad in existance will exist at any
 * one time.
 * 
 * Need only call show() when you want to show an ad, everything else
 * is automatically handled.  Encapsulates necessary ad lifecycle.
 *
 */
public class InterstitialAd extends LifecycleListener
{
	/**
	 * Callbacks can arrive on the main handler thread, on the timeout timer's thread, or
	 * synchronously inside show().
	 */
	public interface InterstitilAdStateListener
	{
		/**
		 * Listen for cache completion.
		 * 
		 * @param ad
		 */
		void onAdLoaded(InterstitialAd ad);
		
		/**
		 * Listen for cache failure.
		 * 
		 * @param ad
		 */
		void onAdFailedToLoad(InterstitialAd ad);
		
		/**
		 * Ad finished opening.
		 * 
		 * @param ad
		 */
		void onAdOpened(InterstitialAd ad);
		
		/**
		 * Ad finished closing.
		 * 
		 * @param ad
		 */
		void onAdClosed(InterstitialAd ad);
	}
	
	/**
	 * The counter starts at 1 and is incremented before this check, so with 5 there are at most
	 * four loads: the first plus three automatic retries, and only when autoCache is set.
	 */
	private static final int MAX_NUMBER_CACHE_ATTEMPTS = 5;
	
	private enum State {
		NOT_READY, // no interstitial cached
		CACH_REQUESTED, // cache requested, waiting for ad response
		READY_TO_PRESENT, // ad cached and ready to show
		PRESENTATION_REQUESTED_WAITING_ON_CACHING, // show() called, ad not loaded, wait up to specified timeout for ad to load
		PRESENTING, // ad currently being shown
	}
	
	private PublisherInterstitialAd m_interstitial = null;
	private _AdListener m_adListener = null;
	private State m_state = State.NOT_READY;
	private List<TargetingParamsEntry> m_targetingParams = null;
	private int m_numberCacheAttempts = 1;
	private Timer m_timeoutTimer;
	
	private final int RESPONSE_SUCCESS = 0;
	private final int RESPONSE_INVALID_STATE = 1;
	private final int RESPONSE_FAILURE = 2;
	private final int RESPONSE_TIMEOUT = 3;
	private final int RESPONSE_AD_WILL_SHOW = 4;
	
	private InterstitilAdStateListener m_externalAdListener = null;
	private String m_adUnitId;
	private boolean m_targetsChildren;
	private boolean m_autoCache;
	
	/**
	 * Constructor.
	 * 
	 * @param adUnitId Google account ad unit id.
	 * @param targetsChildren Whether ads should be targeted to children.
	 * @param autoCache Whether to cache an ad as soon as the app is started.
	 * @param adListener Ad event listener.  Should not be null.
	 * @param lifecycleProvider
	 */
	private InterstitialAd(
			String adUnitId, boolean targetsChildren, boolean autoCache,
			InterstitilAdStateListener adListener, LifecycleProvider lifecycleProvider) {
		m_externalAdListener = adListener;
		m_adUnitId = adUnitId;
		m_targetsChildren = targetsChildren;
		m_autoCache = autoCache;
		lifecycleProvider.addLifecycleListener(this);
	}
	
	/**
	 * Per-call parameters come first, followed by the stored ones. With neither set, the request
	 * carries no key-value extras. With only stored ones set, the stored list is passed as is.
	 */
	private PublisherAdRequest createAdRequest(final List<TargetingParamsEntry> additionalTargetingParameters) {	
		List<TargetingParamsEntry> targetingParams = null;
		
		if (additionalTargetingParameters != null) {
			targetingParams = new ArrayList<TargetingParamsEntry>();
			targetingParams.addAll(additionalTargetingParameters);
			if (m_targetingParams != null ) {
				targetingParams.addAll(m_targetingParams);
			}
		}
		else if (m_targetingParams != null ) {
			targetingParams = m_targetingParams;
		}
		
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
	
		// note: will not add any key-value targeting params if targetingParams are not set
		if (targetingParams != null ){
			AdMobExtras extras = Extras.createExtras(targetingParams);
			builder.addNetworkExtras(extras);
		}
		
		builder.tagForChildDirectedTreatment(m_targetsChildren);
	
		return builder.build();
	}
	
	/**
	 * Invalidates the previous listener so late callbacks from the dropped ad change no state, and
	 * keeps the timeout of a show() that is waiting, so a retry does not lift it.
	 * Returns false only when there is no main activity; the load itself runs later on the main
	 * handler.
	 */
	private synchronized boolean cache(final List<TargetingParamsEntry> additionalTargetingParameters) 
	{
		if (m_interstitial != null) {
			if (m_state != State.PRESENTATION_REQUESTED_WAITING_ON_CACHING)
				invalidateTimeoutTimer();
			m_adListener.invalidate();
			m_interstitial = null;
			m_adListener = null;
		}
		
		boolean to_return = true;
		Activity mainActivity = ApplicationContext.getMainActivityInstance();
		if( mainActivity  == null)
		{
			BFSDebug.e("Google InterstitialAd cache(): attempt to cache new interstitial when activity is not valid. Aborting cache.");
			to_return = false;
		}
		else
		{
			m_interstitial = new PublisherInterstitialAd(mainActivity);
			m_adListener = new _AdListener();
			m_interstitial.setAdListener(m_adListener);
			m_interstitial.setAdUnitId(m_adUnitId);
			
			Handler mainHandler = ApplicationContext.getMainHandlerInstance();
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (InterstitialAd.this) {
						// The interstitial may have been released between posting and running.
						if (m_interstitial != null) {
							m_interstitial.loadAd(createAdRequest(additionalTargetingParameters));
							// A pending show() must keep its waiting state so that onAdLoaded
							// presents the ad.
							if (m_state != State.PRESENTATION_REQUESTED_WAITING_ON_CACHING) {
								m_state = State.CACH_REQUESTED; // save if no waiting on presentation.
							}
						}
						else {
							if (m_state == State.PRESENTATION_REQUESTED_WAITING_ON_CACHING) {
								if (m_externalAdListener != null)
									m_externalAdListener.onAdFailedToLoad(InterstitialAd.this);
							}
							else {
							m_state = State.NOT_READY;
							}
						}
					}
				}
			});
		}

		return to_return;
	}
	
	/**
	 * The delay is in milliseconds, so 2.5 seconds becomes 2500 ms. A new timer ends the previous
	 * one, and a timer ends its own thread when it fires; one that was replaced reports nothing.
	 */
	private void createTimeoutTimer(float timeoutSeconds) {
		invalidateTimeoutTimer();
		final Timer timer = new Timer();
		m_timeoutTimer = timer;
		m_timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (InterstitialAd.this) {
					timer.cancel();
					if (m_timeoutTimer == timer && m_state == State.PRESENTATION_REQUESTED_WAITING_ON_CACHING) {
						// ad load timed out
						m_state = State.CACH_REQUESTED;
						m_externalAdListener.onAdFailedToLoad(InterstitialAd.this);
					}
				}
			}
		},
		(long) (timeoutSeconds * 1000)); // uncaught exceptions in timer task will crash the program
	}
	
	private void invalidateTimeoutTimer() {
		if (m_timeoutTimer != null) {
			m_timeoutTimer.cancel();
			m_timeoutTimer = null;
		}
	}
	
	/**
	 * Does nothing if the interstitial was released before the posted task runs.
	 */
	private void showInterstitial()
	{
		Handler mainHandler = ApplicationContext.getMainHandlerInstance();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized(InterstitialAd.this) {
					if (m_interstitial != null) {
						m_interstitial.show();
					}
				}
			}
		});
	}
	
	public static InterstitialAd createInstance(
			String adUnitId, boolean targetsChildren, boolean autoCache,
			InterstitilAdStateListener adListener) {
		return new InterstitialAd(adUnitId, targetsChildren, autoCache, adListener,
				ApplicationContext.getLifecycleProvider());
	}
	
	/**
	 * Only detaches from lifecycle events; a cached ad is kept.
	 */
	public void dispose() {
		ApplicationContext.getLifecycleProvider().removeLifecycleListener(this);
	}
	
	/**
	 * The keys array must not be null, because its length is read.
	 */
	public synchronized void show(final String[] additionalTargetingParamKeys, final String[] additionalTargetingParamValues, float timeoutSeconds)
	{
		m_numberCacheAttempts = 1; // reset cache attempts
		
		// A non-positive timeout reports failure once and returns, unless an ad is already cached.
		if (timeoutSeconds <= 0) {
			if (m_state != State.READY_TO_PRESENT) {
				m_externalAdListener.onAdFailedToLoad(this);
				return;
			}
		}
		
		// With no per-call keys and an ad already cached, waiting or presenting, no new load
		// starts. Only a cached ad is shown; otherwise failure is reported.
		if (additionalTargetingParamKeys.length <= 0 &&
			m_state != State.NOT_READY &&
			m_state != State.CACH_REQUESTED) {
			// ad is already ready to be shown, show it
			if (m_state == State.READY_TO_PRESENT) {
				m_state = State.PRESENTING;
				showInterstitial();
			}
			else {
				if (m_externalAdListener != null)
					m_externalAdListener.onAdFailedToLoad(this);
			}
			
		}
		else {
			// add is not ready to be shown, cache and show when cached
			
			boolean valid_state_present_request = true;
			// A load already in flight is reused unless per-call keys require a new request.
			if (additionalTargetingParamKeys.length > 0 || m_state == State.NOT_READY) {
				List<TargetingParamsEntry> additionalTargetingParameters = Extras.createTargetingParamsEntries(
						additionalTargetingParamKeys, additionalTargetingParamValues);
				// new cache request will overwrite old
				valid_state_present_request = cache(additionalTargetingParameters);
			}
			m_state = State.PRESENTATION_REQUESTED_WAITING_ON_CACHING;
			
			if (valid_state_present_request) {
				createTimeoutTimer(timeoutSeconds);
			}
			else {
				// Reached only when no main activity exists to build the ad.
				m_state = State.NOT_READY;
				if (m_externalAdListener != null) {
					m_externalAdListener.onAdFailedToLoad(this);
				}
			}
		}
	}
	
	/**
	 * Stored parameters apply to every later request, including automatic re-caches.
	 */
	public synchronized void setTargetingParams(final String[] targetingParamsKeys, final String[] targetingParamsValues) {
		m_targetingParams = Extras.createTargetingParamsEntries(targetingParamsKeys, targetingParamsValues);
	}
	
	/**
	 * One listener per interstitial. An invalidated listener ignores state changes but still
	 * forwards onAdLoaded.
	 */
	private class _AdListener extends AdListener {
		private boolean m_valid = true;
		
		public void invalidate() {
			synchronized (InterstitialAd.this) {
				m_valid = false;
			}
		}

		@Override
		public void onAdLoaded() {
			synchronized (InterstitialAd.this) {
				if (m_valid) {
					if (m_state == State.PRESENTATION_REQUESTED_WAITING_ON_CACHING) {
						invalidateTimeoutTimer();
						m_state = State.PRESENTING;
						showInterstitial();
					}
					else {
						m_state = State.READY_TO_PRESENT;
					}
				}
				if (m_externalAdListener != null)
					m_externalAdListener.onAdLoaded(InterstitialAd.this);
			}
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			synchronized (InterstitialAd.this) {
				if (m_valid) {
					m_numberCacheAttempts++;
					// Retries use only the stored parameters; the keys passed to show() are not
					// reused.
					if (m_autoCache && m_numberCacheAttempts < MAX_NUMBER_CACHE_ATTEMPTS) {
						cache(null); // can cache again with saved successful argument
					}
					else {
						invalidateTimeoutTimer();
						m_state = State.NOT_READY;
						if (m_externalAdListener != null)
							m_externalAdListener.onAdFailedToLoad(InterstitialAd.this);
					}
				}
			}
		}
		
		@Override
		public void onAdOpened() {
			if (m_externalAdListener != null)
				m_externalAdListener.onAdOpened(InterstitialAd.this);
		}
		
		@Override
		public void onAdClosed() {
			synchronized (InterstitialAd.this) {
				// After a close the next ad is cached automatically when autoCache is set.
				m_numberCacheAttempts = 1; // reset # of cache attempts
				m_state = State.NOT_READY;
				if (m_autoCache) {
					cache(null); // can cache again with saved successful argument
				}
				if (m_externalAdListener != null)
					m_externalAdListener.onAdClosed(InterstitialAd.this);
			}
		}
	}
	
	/**
	 * Ends the timeout timer with the interstitial, and gives a pending show() a failure and a
	 * presenting ad a close, so each outstanding request gets an ending callback.
	 */
	private synchronized void releaseInterstitial() {
		if (m_interstitial != null) {
			invalidateTimeoutTimer();
			m_adListener.invalidate();
			m_interstitial = null;
			m_adListener = null;
		}
		if (m_state == State.PRESENTATION_REQUESTED_WAITING_ON_CACHING) {
			BFSDebug.e("Google InterstitialAd: activity destroyed while waiting on interstitial to cache. Aborting showing inerstitial.");
			if (m_externalAdListener != null)
				m_externalAdListener.onAdFailedToLoad(this);
		}
		else if (m_state == State.PRESENTING) {
			if (m_externalAdListener != null)
				m_externalAdListener.onAdClosed(this);
		}
		m_state = State.NOT_READY;
	}
	
	// Lifecycle listener functions
	@Override
	public void onActivityCreate() {
		if (m_autoCache)
			cache(null);
	}
	
	@Override
	public synchronized void onActivityDestroy() {
		releaseInterstitial();
	}
	
	@Override
	public void onActivityStop() {
		// Stopping releases the ad; a new one is cached only on the next activity creation.
		releaseInterstitial();
	}
}
