package com.garsavex.gpcpkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Keep;

import java.util.ArrayList;

/**
 * A single shared instance holds all kit state; the static API functions all act on it.
 */
@Keep
public class GPCPKit implements PlacementListener {

	/**
	 * The interface that you must implement to be notified when the native ads are downloaded (using GPCPKit.nativeAd)
	 */
	public interface GPCPNativeDelegate {
		void onEverythingDownloaded(ArrayList<GPCPKit.GPCPNativeAd> ads);
	}

	private enum InitState {
		NOT_INIT,
		INIT,
		INITIALIZING
	}

	public static class GPCPNativeAd {
		public Bitmap icon;
		public String title;
		public int id;
		public PlacementListener delegate;
		public NativeElement element;

		/**
		 * delegate and element are filled in by nativeAd. An instance made elsewhere needs
		 * delegate set before didClickElement is called.
		 */
		public GPCPNativeAd(int id, String title, Bitmap icon) {
			this.id = id;
			this.title = title;
			this.icon = icon;

		}

		public void didClickElement(Activity activity) {
			this.delegate.didClickElement(activity, element);
		}
	}

	/**
	 * The single shared kit instance, also read directly by the fullscreen activity.
	 */
	public static GPCPKit shared = new GPCPKit();

	/** The ID of your application */
	private int appId = 0;
	
	private GPCPKitDelegate delegate;
	private ArrayList<GPCPPlacement> placements = new ArrayList<GPCPPlacement>();
	private InitState state = InitState.NOT_INIT;

	/** If isn't null, it means that the content pointed by this variable will be shown next time the activity is called. */
	public PlacementElement pendingElement = null;

	/**
	 * API function used to add a placement to the kit. You can create a class extending GPCPPlacement.
	 * @param placement The placement you want to add
	 */
	public static void addPlacement(GPCPPlacement placement) {
		// Duplicates are detected with equals() through placementExists and are silently skipped.
		if (!placementExists(placement)) {
			GPCPKit.shared.placements.add(placement);
		}
	}

	/**
	 * API function used to get all the placements
	 * @return The kit placements
	 */
	public static ArrayList<GPCPPlacement> getPlacements() {
		// Returns the kit's own list, so changes made through it change the registered placements.
		return GPCPKit.shared.placements;
	}

	/**
	 * API function used to initialize the kit after you added all the placements with GPCPKit.addPlacement
	 * @param context The current Context of the application
	 * @param appId Your app ID
	 * @param delegate GPCPKitDelegate object to receive advanced control over the elements life (example : when element is shown)
	 */
	public static void init(Context context, int appId, GPCPKitDelegate delegate) {
		// A second call while INIT or INITIALIZING only logs. The state becomes INIT, and the
		// cache is reloaded, only once placements have been fetched.
		if (GPCPKit.shared.state == InitState.INIT) {
			GPCPLogs.log("Already initialized");
		} else if (GPCPKit.shared.state == InitState.INITIALIZING) {
			GPCPLogs.log("Initializing...");
		} else {
			GPCPKit.shared.state = InitState.INITIALIZING;
			GPCPKit.shared.appId = appId;
			GPCPKit.shared.delegate = delegate;

			ElementCache.instance.loadUsedIds(context);
			FileManager.instance.init(context);
			RequestManager.instance.init(context, appId);
			RequestManager.instance.fetchPlacements(context, new Runnable() {
				public void run() {
					GPCPKit.shared.state = InitState.INIT;
					GPCPKit.reload();
				}
			});
		}
	}

	/**
	 * Returns null when the kit is not ready, the placement is unknown or not native. Returns an
	 * empty list when the cache yields nothing. Only NativeElements whose toNativeAd() is non-null
	 * are kept, but impressions are tracked for every picked element. They are not tracked when
	 * fewer ads are built than the cache holds, as nativeAd then defers delivery and picks again.
	 */
	private static ArrayList<GPCPKit.GPCPNativeAd> nativeAd(int nb, GPCPPlacement placement) {
		ArrayList<GPCPKit.GPCPNativeAd> result = null;
		if (!GPCPKit.shared.checkInit()) {
			GPCPLogs.log("Not initialized yet");
		} else if (!placementExists(placement)) {
			GPCPLogs.log("This placement does not exist. Please use a good one.");
		} else if (placement.type != GPCPPlacement.GPCPPlacementType.NATIVE) {
			GPCPLogs.log("It's not a native placement. You can't call this function.", GPCPLogs.LogLevel.MEDIUM);
		} else {
			result = new ArrayList<>();
			ArrayList<PlacementElement> elements = ElementCache.instance.pickRandomElements(nb, placement);

			if (elements != null) {
				for (PlacementElement elem : elements) {
					if (elem instanceof NativeElement) {
						GPCPKit.GPCPNativeAd element = ((NativeElement)elem).toNativeAd();
						if (element != null) {
							element.delegate = GPCPKit.shared;
							element.element = (NativeElement) elem;
							result.add(element);
						}

					}
				}
				if (result.size() >= Math.min(ElementCache.instance.countElements(placement), nb)) {
					TrackingManager.trackImpression(elements);
				}
			}
		}
		return result;
	}

	/**
	 * API function used to get the native ads. You will be notified using the delegate object  when all the ads data are loaded (title, icon, etc.)
	 * @param count the number of native ad you want to receive (note : if you request more than the cache is containing, you will receive less, or you will receive nothing)
	 * @param placement The GPCPPlacement you want to get the native ads from
	 * @param delegate The delegate where to implement onEverythingDownloaded(ads) method
	 */
	public static void nativeAd(int count, final GPCPPlacement placement, final GPCPNativeDelegate delegate) {
		// The delegate always receives either null or a list. It gets null when the kit rejects
		// the request or nothing is cached for the placement.
		final ArrayList<GPCPKit.GPCPNativeAd> result = GPCPKit.nativeAd(count, placement);
		if (result == null) {
			delegate.onEverythingDownloaded(null);
		} else {
			final int available = ElementCache.instance.countElements(placement);
			if (available < 1) {
				delegate.onEverythingDownloaded(null);
			} else {
				// Never asks for more than the cache holds, e.g. count 5 with 3 available gives 3.
				final int realCount = Math.min(available, count);
				// When fewer ads were built than requested, delivery is deferred to FileManager's
				// callback, which picks again with realCount.
				if (result.size() < realCount) {
					FileManager.instance.setCallback(new FileManager.NativeCallback() {
						@Override
						public void kick() {
							ArrayList<GPCPKit.GPCPNativeAd> result = GPCPKit.nativeAd(realCount, placement);
							delegate.onEverythingDownloaded(result);
						}
					}, realCount, placement);
				} else {
					delegate.onEverythingDownloaded(result);
				}
			}
		}
	}

	public static boolean placementExists(GPCPPlacement placement) {
		return shared.placements.contains(placement);
	}

	/**
	 * API function used to reload the ad data
	 */
	public static void reload() {
		ElementCache.instance.syncFiles();
	}

	/**
	 * API function used to set the delegate callback after the initialization.
	 */
	public static void setDelegate(GPCPKitDelegate delegate) {
		GPCPKit.shared.delegate = delegate;
	}

	/**
	 * API function used to change the log level.
	 * If you set GPCPLogs.LogLevel.NONE, nothing will be displayed.
	 * GPCPLogs.LogLevel.LOW will display warn logs for library configuration errors
	 * If you set GPCPLogs.LogLevel.MEDIUM, you will see more details, including actions handled by the library (impression, click, etc.)
	 * If you set GPCPLogs.LogLevel.HIGH, you will see everything
	 * @param level The verbosity level of the logs
	 */
	public static void setLogLevel(GPCPLogs.LogLevel level) {
		GPCPLogs.setLevel(level);
	}

	/**
	 * API function used to show a specific placement from your added placements. Use this for fullscreen placements only
	 * @param activity Your activity to launch the ad activity
	 * @param placement The placement you want to show
	 * @return true if showed correctly
     */
	public static boolean show(Activity activity, GPCPPlacement placement) {
		// Only NOT_INIT is rejected here, so a kit still INITIALIZING passes this check.
		if (GPCPKit.shared.state == InitState.NOT_INIT) {
			GPCPLogs.log("Not initialized yet");
			return false;
		} else if (!placementExists(placement)) {
			GPCPLogs.log("This placement does not exist. Please use a good one.");
			return false;
		}

		ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
		if (!connected) {
			GPCPLogs.log("There is no working internet connection.");
			return false;
		}

		// Captured from the caller's window and passed as "options" so the ad activity reuses the
		// same system UI flags.
		int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();

		if (placement.type != GPCPPlacement.GPCPPlacementType.FULLSCREEN) {
			GPCPLogs.log("It's not a fullscreen placement. You can't call this function.", GPCPLogs.LogLevel.MEDIUM);
			return false;
		}

		ArrayList<PlacementElement> elements = ElementCache.instance.getElements(placement);

		if (elements == null || elements.isEmpty()) {
			GPCPLogs.log("No ad found for this placement : " + placement.name);
			return false;
		}

		PlacementElement element = elements.get(0);

		if (!(element instanceof PlacementElementInterstitial)) {
			return false;
		}
		// An element is shown only once its media are downloaded.
		if (!FileManager.isElementCached(element)) {
			return false;
		}

		GPCPKit.shared.willShowElement(element);
		// Set before starting the activity, which reads and clears it in onCreate.
		GPCPKit.shared.pendingElement = element;

		// FULLSCREEN opens the fullscreen activity. APP_PAGE and every other layout open the
		// custom activity, with "app_page" or "embed".
		if (((PlacementElementInterstitial) element).getLayout() == PlacementElementInterstitial.FullScreenLayout.FULLSCREEN) {
			Intent intent = new Intent(activity, GPCPAdFullscreenActivity.class);
			intent.putExtra("options", visibility);
			activity.startActivity(intent);
		} else if (((PlacementElementInterstitial) element).getLayout() == PlacementElementInterstitial.FullScreenLayout.APP_PAGE) {
			Intent intent = new Intent(activity, GPCPAdCustomActivity.class);
			intent.putExtra("type", "app_page");
			intent.putExtra("options", visibility);
			activity.startActivity(intent);
		} else {
			Intent intent = new Intent(activity, GPCPAdCustomActivity.class);
			intent.putExtra("type", "embed");
			intent.putExtra("options", visibility);
			activity.startActivity(intent);
		}

		// True means the activity was launched, not that the ad was displayed.
		return true;
	}

	/**
	 * Only INIT counts as ready.
	 */
	public boolean checkInit() {
		if (this.state == InitState.NOT_INIT) {
			GPCPLogs.log("Not initialized");
			return false;
		} else if (this.state == InitState.INITIALIZING) {
			GPCPLogs.log("Initializing...");
			return false;
		} else {
			return true;
		}
	}

	// Kit delegate for clicks/impressions/closes

	@Override
	public void didClickElement(Activity activity, PlacementElement element) {
		GPCPPlacement p = getPlacementForElement(element);
		if (p != null) {
			GPCPLogs.log("Did click on placement : " + p.name, GPCPLogs.LogLevel.MEDIUM);

			TrackingManager.handleClick(activity, element);

			if (delegate != null) {
				delegate.GPCPKitDidClickOn(p, element);
			}
		}
	}

	@Override
	public void didCloseElement(PlacementElement element) {
		GPCPPlacement p = getPlacementForElement(element);
		if (p != null) {
			GPCPLogs.log("Did close placement : " + p.name, GPCPLogs.LogLevel.MEDIUM);

			if (delegate != null) {
				delegate.GPCPKitDidClose(p);
			}
		}
	}

	@Override
	public void didShowElement(PlacementElement element) {
		GPCPPlacement p = getPlacementForElement(element);
		if (p != null) {
			GPCPLogs.log("Did show placement : " + p.name, GPCPLogs.LogLevel.MEDIUM);
			ArrayList<PlacementElement> elements = new ArrayList<>();
			elements.add(element);
			TrackingManager.trackImpression(elements);

			if (delegate != null) {
				delegate.GPCPKitDidShow(p, element);
			}
		}
	}

	/**
	 * Matches on element kind against placement type and on placement name equal to element.type.
	 * The first match wins, and null means no match.
	 */
	public GPCPPlacement getPlacementForElement(PlacementElement element) {
		for (GPCPPlacement p : this.placements) {

			if (((element instanceof NativeElement && p.type == GPCPPlacement.GPCPPlacementType.NATIVE) ||
					(element instanceof PlacementElementInterstitial && p.type == GPCPPlacement.GPCPPlacementType.FULLSCREEN)) &&
					p.name.equals(element.type)) {
				return p;
			}
		}
		return null;
	}

	public void willShowElement(PlacementElement element) {
		GPCPPlacement p = getPlacementForElement(element);
		if (p != null) {
			GPCPLogs.log("Will show placement" + p.name, GPCPLogs.LogLevel.MEDIUM);

			if (delegate != null) {
				delegate.GPCPKitWillShow(p);
			}
		}
	}
}
