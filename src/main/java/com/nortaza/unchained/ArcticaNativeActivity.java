/*
 * Connects native code running in this NativeActivity to Android services: AdMob banner and
 * interstitial ads, Play Games leaderboards and achievements, Play in-app billing, Google
 * Analytics events, music, dialogs, share intents and gamepad input. Most public int methods post
 * their work with runOnUiThread and return at once. Their results come back through volatile
 * fields that getter methods read and usually reset, so a caller polls until an answer appears.
 * Ads, scores and purchases each keep a small state machine that caller methods and SDK callbacks
 * share. initads, initglobalscores and initpurchase must run before the calls that depend on them.
 */
package com.nortaza.unchained;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings.Secure;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.Response;
import com.facebook.Session;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.unity3d.ads.android.IUnityAdsListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Implements the Play Services connection callbacks so that the Games client built in
 * initglobalscores reports back to this activity. The ads listener methods it also implements do
 * nothing here.
 */
public class ArcticaNativeActivity extends NativeActivity implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, IUnityAdsListener{

	private static final String admobinterstitialid = "ca-app-pub-0000000000000000/0000000002";
	private static final String admobbannerid = "ca-app-pub-0000000000000000/0000000001";
	
	/**
	 * Compile-time switches. Of these, the shown code reads immersive in setimmersive,
	 * useinapppurchase when it builds the sku tables, and usegoogleanalytics when it picks the
	 * tracker id.
	 */
	private static final boolean usegoogleplay = true;
	private static final boolean useadmob = true;
	private static final boolean useunity = false;
	private static final boolean useadcolony = false;
	private static final boolean usefacebook = false;
	private static final boolean usegoogleanalytics = true;
	private static final boolean useaccel = false;
	private static final boolean usegyro = false;
    private static final boolean usecontroller = true;
	private static final boolean useinapppurchase = true;
	private static final boolean notifications = false;
	private static final boolean usetimezone = false;
	private static final boolean usetv = true;
	private static final boolean forcelandscape = true;
	private static final boolean email = true;
	private static final boolean usegoogleplus = false;
	private static final boolean usetwitter = true;
	private static final boolean immersive = true;
	
    private static final String adcolonyappid = null;
	private static final String adcolonyzoneid = null;
	private static final String unityappid = null;
	private static final String unityadzoneid = null;
	
	private static final String inapppurchaseconsumablesubstring = null;
	/**
	 * Flat list of pairs: a display name at an even index, followed by its store sku at the next
	 * odd index. convertsku flips between the two members of a pair.
	 */
	private static final String []inappconvertskulist = useinapppurchase ? new String[]{"Ad-Free Upgrade", "adfree", "Practice Mode", "practice"} : new String[0];
	
	/**
	 * The sku list that initpurchase sends to getSkuDetails. It stays empty when useinapppurchase
	 * is false.
	 */
	private static final ArrayList<String> inapppurchaseskulist = new ArrayList<String>();
	static {
		if (useinapppurchase){
			inapppurchaseskulist.add("adfree");
			inapppurchaseskulist.add("practice");
		}
	}
	/**
	 * Flat list of pairs: a name that callers pass at an even index, followed by the Play Games id
	 * at the next index. getidforname reads it, and it is empty when useinapppurchase is false.
	 */
	private static final String []googleplayidlist = useinapppurchase ? new String[]{"level1", "LEADERBOARD_ID_PLACEHOLDER"} : new String[0];
	private static final List<String> PERMISSIONS = new ArrayList<String>() {
		{
			add("user_friends");
			add("public_profile");
		}
	};
	private static ArrayList<String> usedlist = new ArrayList<String>();
	static volatile int hasaccel = 0;
	private static final String googleanalyticstrackerid = usegoogleanalytics ? "UA-00000000-0" : null;
	private static final String googleanalyticsdebugprefix = usegoogleanalytics ? "Test" : null;
	private static final String attachmentfilename = "attachment.unchained";
	private static final String GAJAVA = "Java";

    private Tracker tracker = null;
    
	private GoogleApiClient mGoogleApiClientPlus;
	private static final int RC_SIGN_IN = 572;
	private String googleplusurl;
	private String googleplusid;
	private volatile int googleplusshared;
	private static final int GOOGLEPLUSSHAREINTENTID = 573;

    private volatile int tweeted;
    private volatile int twitterlink;
    
    private Session facebooksession = null;
    /**
     * -1 means the UI thread has not yet reported a refresh rate, and refreshrate() returns that
     * value until it has.
     */
    private volatile float refreshrate = -1.0f;
	private volatile boolean refreshdone = false;
	public volatile String inputtext = null;
	/**
	 * Integer.MIN_VALUE is the "no answer yet" marker for listbox. Every real answer differs from
	 * it.
	 */
	public volatile int listselection = Integer.MIN_VALUE;	
	private MediaPlayer mPlayer = null;	
	/**
	 * -1 means not checked yet. istv() caches 0 or 1 here after its first call.
	 */
	private volatile int istv = -1;	
	private volatile int hasdpad = 0;
	private volatile int timezone = -60 * 60 * 8;
	/**
	 * Handshake state for sync(): 0 idle, 1 runnable posted, 2 the UI thread has run it.
	 */
	private volatile int syncing = 0;
	private volatile int installed = 0;
	private volatile int facebookstatus = 0;		
	private volatile int connected = 0;
	private volatile int googleplusconnected = 0;	
	private boolean pluslogindialog = false;
	private boolean mIntentInProgress = false;
    private String googleplusmsg = null;
    private volatile int facebooklink;
    private volatile int googlepluslink = 0;
    private PowerManager.WakeLock wakeLock;
    
	private volatile boolean loading = false;
	private volatile Response response = null;
	private volatile int responsehash = 0;
	private volatile long lastload = 0;
	private volatile int processstatus = 0;	
	private ArrayList<String> processed = new ArrayList<String>();
	private volatile boolean purging = false;
	private volatile int purged = 0;
	private volatile int ontheway = 0;
	private volatile int numto = 0;
	private volatile boolean connecting = false;
	private volatile boolean connecting2 = false;	
	private volatile int invited = 0;
	private volatile int asked = 0;
	private volatile int notified = 0;
	private volatile int scoreretries;
	private String invitetitle = null;
	private String invitemessage = null;
	private String invitedata = null;
	private String invitefilters = null;
	private volatile String attachment = null;	
	private final ArcticaNativeActivity activity = this;	
	private volatile boolean intermission = false;
	private boolean unityinited = false;
	private boolean adcolonyinited = false;
	/**
	 * Latest stick axes and button states, written by the input dispatch overrides and combined by
	 * dpadx and dpady.
	 */
	private volatile float joyx, joyy, l1, r1, down, up, left, right;
	/**
	 * redraw is set to 1 whenever something visible changes (a result arrives, a banner size is
	 * known, an attachment is stored); redraw() hands it to the caller and clears it.
	 */
	private volatile int redraw,lastunityadready,lastadcolonyadready,unityadready,adcolonyadready,rewardadshowing,rewardadstatus,purchasing;
	private volatile long lastunitycheck;
	private boolean toggle = false;
	private volatile boolean fetchcompleted = false;
	
	private AdView adView = null;
	/**
	 * Banner height in pixels, or 0 while no banner space is needed. The native side reads it
	 * through getbannerheight.
	 */
	private volatile int bannerheight = 0;
	private volatile boolean showing = false;
	private volatile PopupWindow popup = null;
	/**
	 * Banner state: 0 not started, 1 creation posted, 2 AdView built and first request sent, 3
	 * first ad loaded, -1 teardown posted, -2 removed or disabled. Negative states are final in
	 * the shown code.
	 */
	private volatile int adinited = 0;
	private long lastloaded;
	
	private  Handler mHandler = new Handler();
	private InterstitialAd iAd;
	/**
	 * Interstitial state: 0 idle or just shown, 1 loading, 2 loaded and ready, 3 no fill and
	 * waiting to retry, -1 repeated failures.
	 */
	private volatile int iadstate = 0;
	private int ifailed = 0;	
	/**
	 * While 1, a closed or failed interstitial schedules another load. displayadnoreload sets it
	 * to 0, and nothing sets it back.
	 */
	private volatile int reload = 1;
    
	/**
	 * Immersive flags can be cleared while the window is out of focus, so they are applied again
	 * each time focus returns.
	 */
	public void onWindowFocusChanged(boolean f){
		super.onWindowFocusChanged(f);
		if (f){
			setimmersive();
		}
	}
	
	private void setimmersive(){
		// IMMERSIVE_STICKY needs KitKat, so older systems keep their default bars. Any failure
		// just leaves the flags unchanged.
		if (android() >= Build.VERSION_CODES.KITKAT && immersive){
			try {
				getWindow().getDecorView().findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} catch (Throwable e) {
			}
		}
	}
	
	public int android(){
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Runs the display query only once. The first call returns -1 because the query is still
	 * queued on the UI thread, and later calls return the cached rate.
	 */
	public float refreshrate(){
		if (!refreshdone){
			refreshdone = true;
			runOnUiThread(new Runnable() {
			    public void run() {
			    	try {
			    		refreshrate = getWindowManager().getDefaultDisplay().getRefreshRate();
			    	} catch (Throwable e) {
			    	}
					// A query that failed, or a negative rate, becomes 0. Callers can then tell
					// "unknown" (0) apart from "still pending" (-1).
					if (refreshrate < 0){
						refreshrate = 0;
					}
			    }
			});
		}
		return refreshrate;
	}
	
	/**
	 * Read-and-clear. Two changes made between polls produce a single 1.
	 */
	public int redraw(){
		int i = redraw;
		redraw = 0;
		return i;
	}
	
	/**
	 * Blocks until the answer is known. It posts the package lookup and then spins on sync().
	 * Because sync posts its own runnable after the lookup, the lookup has finished by the time
	 * sync returns 0.
	 */
	public int packageinstalled(final String p){
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					PackageManager pm = getPackageManager();
					pm.getPackageInfo(p, PackageManager.GET_ACTIVITIES);
					installed = 1;			
				} catch (Throwable e) {
				}
			}
		});		
		// Sleeps 1 ms per pass, so it returns soon after the UI thread has drained both runnables.
		while (sync() > 0){
			try{
				Thread.sleep(1);
			} catch (Throwable e){				
			}
		}
		// A missing package makes getPackageInfo throw, so installed stays 0. Resetting it
		// prepares the next query.
		int ret = installed;
		installed = 0;
		return ret;
	}
		
	public int tweeted(){		
		int i = tweeted;
		tweeted = 0;
	    return i;		
	}
	
	static final int TWITTERREQUESTCODE = 1512;
    
    /**
     * Returns 1 as soon as the composer is queued. A malformed url makes new URL throw inside the
     * runnable, and then no composer opens. Success shows up later through tweeted(), which
     * onActivityResult increments on RESULT_OK.
     */
    public int tweet(final String text, final String url){
		runOnUiThread(new Runnable() {
			public void run() {
				try {			
				    Intent i = new TweetComposer.Builder(activity).text(text).url(new URL(url)).createIntent();
				               
				    startActivityForResult(i, TWITTERREQUESTCODE);	
				} catch (Throwable e) {
				}
			}
		});		
		return 1;
    }
        
	public int googleplusshared(){	
		return 0;
	}
	
	public int googlepluslogin(){
		return 0;
	}

	public int googlepluslogout(){
		return 0;
	}
	
	public int initgoogleplus(){
		return 0;
	}
		
	public int googleplusshare(final String msg, final String id, final String url){
	    return 0;
	}
	
	public int googleplusstatus(){
		return 0;
	}
	
	
	/**
	 * Two-phase handshake. On the first call syncing goes to 1, the runnable is posted, and the
	 * recursive call returns 1. Later calls return 1 until the UI thread sets 2. The next call
	 * then resets to 0 and returns 0. The runnable also clears a pending ad-load crash mark.
	 */
	public int sync(){		
		if (syncing > 0){
			if (syncing == 2){
				syncing = 0;
			}
			return syncing;
		} else {
			syncing = 1;
			runOnUiThread(new Runnable() {
				public void run() {
					if (disabledisableadmob){
						enableadmob();
					}
					syncing = 2;
					return;
				}
			});				
              // At this point syncing is already 1 (or 2 if the caller is the UI thread itself),
              // so the recursion ends after one level.
              return sync();
		}		
	}
	
	public float gyroresolution(){
		return -1f;
	}
	
	public float gyromax(){
		return -1f;		
	}
	
	/**
	 * Builds an integer from the first three digits of versionName. "1.10.2" becomes "1102" and
	 * then "110". For "1.2", substring throws after v is already "12", so the result is 12. Any
	 * other failure gives 0.
	 */
	public int version(){
		String v = "0";
		try {
		    PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			v = pInfo.versionName.replace(".", "");
			v = v.substring(0, 3);
		} catch (Throwable e){
		}
		int i;
		try {
			i = Integer.parseInt(v);
		} catch (Throwable e){
			i = 0;
		}
		return i;
	}
	    
	/**
	 * Returns 0 until anal has created the tracker. Otherwise it queues a dispatch of stored hits
	 * and returns 1.
	 */
	public int  dispatch(){		
		if (tracker == null){
			return 0;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					GoogleAnalytics.getInstance(activity.getBaseContext()).dispatchLocalHits();
				} catch (Throwable e) {					
				}
			}
		});
		return 1;		
	}
	
	/**
	 * Sends one event hit. Certain reserved words in action, label and value are replaced by
	 * device data before sending: DIMENSIONS, CLASS, DIAGONAL, MODEL, MODELFPS, a "SPECS " prefix,
	 * VERSION, PPI and OSVERSION. Any exception drops the hit silently. The method always returns
	 * 1 at once.
	 */
	public int anal(final String category, final String action, final String label, final String value){		
		runOnUiThread(new Runnable() {
			public void run() {	
				try {
					// The tracker is created lazily on the first event, always on the UI thread.
					// dispatch() therefore reports 0 until this has happened.
					if (tracker == null){
				        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplication());
				        
				        if (analytics == null){
				        	return;
				        }
				        
				        tracker = analytics.newTracker(googleanalyticstrackerid);
				        
				        if (tracker == null){
				        	return;
				        }
					}
					
					HitBuilders.EventBuilder e = new HitBuilders.EventBuilder();
					
					e.setCategory(category);
					
					// For DIMENSIONS, the action becomes the current display size, for example
					// "1920x1080".
					if (action.equals("DIMENSIONS")){
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						e.setAction(String.format(Locale.US, "%dx%d", dm.widthPixels, dm.heightPixels));
					} else if (action.equals("CLASS")){
						String a = null;
						try {					
							// Lists every supported ABI separated by spaces on Lollipop and later.
							// Older systems, or an empty list, fall back to the two legacy ABI
							// fields.
							if (android() >= Build.VERSION_CODES.LOLLIPOP){
								for (int i=0; i<Build.SUPPORTED_ABIS.length; i++){				
									if (a == null){
										a = Build.SUPPORTED_ABIS[i];
									} else {
										a = a + " " + Build.SUPPORTED_ABIS[i];
									}
								}
							}
						} catch (Throwable e2){						
						}
			            if (a == null){
			            	a = Build.CPU_ABI + " " + Build.CPU_ABI2;			            				
			            }		            
						e.setAction(a);
					} else {					
						e.setAction(action);
					}
					
					if (label != null){
						if (label.equals("DIAGONAL")){
							float f = screendiagonalf();
							if (f > 0){
								// Adds 0.05 before formatting to one decimal. For example, 5.46
								// becomes 5.51 and is sent as "5.5". A diagonal of -1 (unknown)
								// adds no label.
								e.setLabel(String.format(Locale.US, "%.1f", f + 0.05f));
							}
						} else if (label.equals("MODEL")){
							e.setLabel(Build.BRAND + " " + Build.MODEL);							
						} else if (label.equals("MODELFPS")){
							e.setLabel(Build.BRAND + " " + Build.MODEL + " " + getWindowManager().getDefaultDisplay().getRefreshRate());							
						} else if (label.startsWith("SPECS ")){
							// substring(5) keeps the space after "SPECS", so "SPECS gl3" appends "
							// gl3" after the refresh rate.
							e.setLabel(Build.BRAND + " " + Build.MODEL + " " + getWindowManager().getDefaultDisplay().getRefreshRate() + label.substring(5));							
						} else if (label.equals("VERSION")){
							// The label is the version name, or "unknown", followed by the
							// installer package when one is recorded.
							String version = null;
							String installer = null;
							try {
							    PackageManager pm = getPackageManager();
							    if (pm != null){
							        try {
									    PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
									    if (pInfo != null){
									    	version = pInfo.versionName;
									    }
							        } catch (Throwable e3){
							        }
								    installer = pm.getInstallerPackageName(getPackageName());
							    }
							} catch (Throwable e3){
							}
							if (version == null){
								version = "unknown";
							}
							if (installer != null){
								version += " " + installer;
							}							
							e.setLabel(version);
						} else {
						    e.setLabel(label);
						}
					}
					if (value != null){
					    if (value.equals("PPI")){
					    	DisplayMetrics dm = new DisplayMetrics();
					    	if (dm != null){
					    		getWindowManager().getDefaultDisplay().getMetrics(dm);					    
					    		int d = (int) dm.xdpi;
					    		// Densities outside 11 to 9999 are left out instead of being sent
					    		// as the value.
					    		if (d > 10 && d < 10000){
					    			e.setValue(d);
					    		}
					    	}
					    } else if (value.equals("OSVERSION")){
					    	e.setValue(Build.VERSION.SDK_INT);
					    } else {					    
					        // A value that is not a number makes parseLong throw, and the outer
					        // catch then drops the whole event.
					        e.setValue(Long.parseLong(value));
					    }
					}
					
					tracker.send(e.build());					
				} catch (Throwable e2){					
				}						
			}
		});	
		return 1;
	}
	
	private Session opensession(boolean ui){
		return null;
	}
	
	public int initfacebook(){
			    return 0;
	}
    
	private void setfacebookstatus(int s){
		facebookstatus = s;
	}
	
	public int facebookstatus(){
		return 0;
	}
	
	public int facebooklogin(){
	    return 0;
	}
	
	public int facebooklogout(){
		return 0;
	}
	
	public int facebookasked(){
	    return 0;
	}

	public int facebookinvited(){
	    return 0;
	}
	
	public int notified(){
		return 0;
	}

	void notify(String title, String msg, int id){			
	}
	
	public int facebookreload(int period){
				
        return 1;
	}
	
	private volatile Bundle skuDetails;
	private String pname;
	
	/**
	 * Read-and-clear: returns the name of the last imported attachment once, then null.
	 */
	public String attachment(){
		String s = attachment;
	    attachment = null;
	    return s;
	}
	
    public int facebookhash(){		
	    return 0;
	}

    /**
     * Handles the launch or new intent. For content and file URIs it copies the data into a
     * private file named attachmentfilename and records its name in attachment. Separately, it
     * counts URIs whose text contains "twitterlink". An intent without data makes getScheme throw,
     * and each part's catch then ends that part quietly.
     */
    private void updateapplink(Intent i){
		try {
			Uri u = i.getData();
			String scheme = u.getScheme();			 
			if ("content".equals(scheme) || "file".equals(scheme)) {
            				
                try {
                    ContentResolver cr = getContentResolver();
                    AssetFileDescriptor afd = cr.openAssetFileDescriptor(u, "r");
                    
					long length = afd.getLength();
					afd.close();
				    // getLength returns -1 when the provider cannot tell the size. The buffer then
				    // starts at 8192 bytes and grows as needed.
				    ByteArrayOutputStream filedata = new ByteArrayOutputStream(length > 0 ? (int) length : 8192);
				    InputStream is = cr.openInputStream(u);
                    if (is == null){
                    	return;
                    }
					FileOutputStream outputStream = null;
					try {
						byte[] buffer = new byte[8192];
						// Copies until read reports end of stream (-1) or returns 0.
						for (int n; (n = is.read(buffer)) > 0;) {
							filedata.write(buffer, 0, n);
						}
					    outputStream = openFileOutput(attachmentfilename, MODE_PRIVATE);
					    filedata.writeTo(outputStream);
				        outputStream.close();
                        // Starts with the URI path. For content URIs it is then replaced by the
                        // provider's display name when that column exists.
                        attachment = u.getPath();
                        try {
                            // File URIs have no display-name column, so they keep the path.
                            if ("content".equals(scheme)){
								Cursor cursor = getContentResolver()
								.query(u, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);								
								cursor.moveToFirst();								
								int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
								if (nameIndex >= 0){
									attachment = cursor.getString(nameIndex);
                                }								
								cursor.close();
							}
                        } catch (Throwable e) {
                        }					    
					    // Set only after the private copy is fully written, so a caller that sees
					    // redraw can read the file.
					    redraw = 1;
					} catch (IOException e1){                    
							return;							                        
					} finally {
						if (outputStream != null){
							outputStream.close();
						}
						is.close();
					}
                } catch (SecurityException e2){
                    // Reached when the provider refuses access. The user sees an alert, and
                    // attachment keeps its previous value.
                    alert("Failed to open attachment", "Close the game and try again.");
                    return;
                }
			}
		} catch (Throwable e) {
		}
        try {
			// Runs for every intent, including those that were not files. The counter grows per
			// link and is cleared by twitterlink().
			if (i.getData().toString().contains("twitterlink")){
				twitterlink++;
			    redraw = 1;
			}
		} catch (Throwable e2) {
		}
	}
    
    
	public int facebookpurge(final int hash){        
        return 0;
	}
	
	public int facebookprocessstatus(){
		return 0;
	}
	
    public int facebookprocessmsg(final String type, final String reply, final String title, final String data){
        return 0;
	}
	
	
	public int facebookinvite(final String title, final String message, final String data, final String filters){
		return 0;
	}
	    
    int facebooklink(){
		return 0;
	}
	
    /**
     * Read-and-clear count of intents whose data contained "twitterlink".
     */
    int twitterlink(){
    	int f = twitterlink;
    	twitterlink = 0;
		return f;		
	}
    
    int googlepluslink(){
    	return 0;
	}
	
	public int hasaccel(){
		return hasaccel;
	}
	
	/**
	 * Requests landscape every time it is called, then returns the display rotation as one of the
	 * platform ROTATION constants 0 to 3. It returns 0 on failure.
	 */
	public int rotation(){ 
		int rotation = 0;	
		try {
		    // A failure to set the orientation is ignored, so the rotation is still reported.
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} catch (Throwable e) {		
		}
		try {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
			rotation = display.getRotation();
		} catch (Throwable e2) {
		}
        return rotation;
	}
	
	public int audioplaying(){
		int playing = 0;
		try {
		    AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (manager.isMusicActive()){
				playing = 1;
			}
		} catch (Throwable e){
		}
		return playing;
	}
	
	public int init(){		
		return 2;
	}
	
	/**
	 * Returns the longer display side whatever the current orientation, and 800 if the metrics
	 * cannot be read.
	 */
	public int screenwidth(){
		int x = 800;		
		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			x = Math.max(dm.widthPixels, dm.heightPixels);
		} catch (Throwable e){
		}
		return x;
	}
		
	/**
	 * Returns the shorter display side, and 480 if the metrics cannot be read.
	 */
	public int screenheight(){
		int x = 480;		
		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			x = Math.min(dm.widthPixels, dm.heightPixels);			
		} catch (Throwable e){
		}
		return x;
	}
	
	/**
	 * Only the first call asks UiModeManager. istv is set to 0 before the check, so a failure is
	 * cached as "not a TV".
	 */
	public int istv(){
		if (istv >= 0){
			return istv;
		}		
		istv = 0;
		try {
		    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
		    	istv = 1;
		    }				
		} catch (Throwable e){		
		}
        return istv;        
	}
	
	
    /**
     * Returns the mask found by an earlier scan and queues a fresh scan for later calls. The first
     * call after onCreate sees the scan that onCreate ran.
     */
    public int hasdpad(){
    	try {
    		runOnUiThread(new Runnable() {
    			public void run() {
    				updatedpad();
    			}
    		});
    	} catch (Throwable e){
    	}
    	return hasdpad;
    }
    
    public void updatedpad(){
        int sourceMask = 0;
    	try {
            // Bit 1 means a gamepad source is present and bit 2 means a joystick source is
            // present. For example, a pad that reports both gives 3.
            int[] devices = InputDevice.getDeviceIds();
            for (int i=0; i<devices.length; i++){
                // getDevice can return null for an id that has just disconnected. The resulting
                // exception stops the scan, but the bits found so far are still stored.
                InputDevice dev = InputDevice.getDevice(devices[i]);
                int sources = dev.getSources();
                if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD){
                    sourceMask |= 1;
                }
                if ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK){
                    sourceMask |= 2;
                }
            }
    	} catch (Throwable e){
    	}
    	hasdpad = sourceMask;
    }
    
	/**
	 * Sums stick and buttons into one axis: right and R1 add 1, left and L1 subtract 1. With the
	 * stick at 0.5 and right held, the result is 1.5. It is not clamped.
	 */
	public float dpadx(){		
		return joyx - left + right - l1 + r1;
	}
	
	/**
	 * Positive means up. The stick Y was already negated when it was stored, and the d-pad up and
	 * down buttons add to it.
	 */
	public float dpady(){		
		return joyy + up - down;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent e){
		// Any action other than key-up counts as pressed, so repeated key events keep the value at
		// 1.
		float v = e.getAction() == KeyEvent.ACTION_UP ? 0 : 1;
		switch (e.getKeyCode()){
		case KeyEvent.KEYCODE_DPAD_UP: up = v; break;
		case KeyEvent.KEYCODE_DPAD_DOWN: down = v; break;
		case KeyEvent.KEYCODE_DPAD_LEFT: left = v; break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: right = v; break;
		case KeyEvent.KEYCODE_BUTTON_L1: l1 = v; break;
		case KeyEvent.KEYCODE_BUTTON_R1: r1 = v; break;
		}
		return super.dispatchKeyEvent(e);
	}
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent e){
		if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK){
			joyx = e.getAxisValue(MotionEvent.AXIS_X);
			// Android's Y axis grows downward, so it is negated to make up positive, matching
			// dpady.
			joyy = -e.getAxisValue(MotionEvent.AXIS_Y);
		}
		return super.dispatchGenericMotionEvent(e);
	}
	
	public int timezone(){
		return timezone;
	}
	
	/**
	 * Returns null while the input box is still open, "" after Cancel or back, or the typed text
	 * after OK. The value is cleared once it has been read.
	 */
	public String inputtext(){
		String s = inputtext;
		inputtext = null;
		return s;
	}
	
	/**
	 * Returns 1 at once. The answer arrives later through inputtext().
	 */
	public int inputbox(final String text, final String title){
	    runOnUiThread(new Runnable() {
	    	public void run(){
	            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

	            builder.setTitle(title);

	            final EditText input = new EditText(activity);
	            input.setText(text);
	            input.setInputType(InputType.TYPE_CLASS_TEXT);
	            builder.setView(input);

	            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	inputtext = input.getText().toString();
	                }
	            });
	            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    inputtext = "";
	                }
	            });  
	            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            	@Override
					public void onCancel(DialogInterface dialog) {
	            		inputtext = "";
					}
				});

	            builder.show();
	    	}
	    });
		return 1;
	}
	
	/**
	 * Returns the answer to listbox once: 0 for Cancel or back, sel+1 for OK, -(sel+1) for Delete,
	 * and MIN_VALUE while pending. For example, OK on item 2 gives 3 and Delete gives -3. If
	 * nothing was selected (selection -1), OK also gives 0.
	 */
	public int listselection(){
		int i = listselection;
		if (i != Integer.MIN_VALUE){
		    listselection = Integer.MIN_VALUE;
		}
		return i;
	}
	
	/**
	 * The row currently highlighted in the open list dialog. The button handlers read it when a
	 * button is pressed.
	 */
	private int sel;
	public int listbox(final String []list, final int selection, final String title){
	    runOnUiThread(new Runnable() {
	    	public void run(){	
	    		sel = selection;
	    		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);	            
	    		dlgAlert.setTitle(title);
	    		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {					    
					public void onClick(DialogInterface dialog, int whichButton) {
					        listselection = sel + 1;	                 
					    }
					});
	    		dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {					    
					public void onClick(DialogInterface dialog, int whichButton) {
					    	listselection = 0;
					    }
					});
	    		dlgAlert.setNeutralButton("Delete", new DialogInterface.OnClickListener() {					    
					public void onClick(DialogInterface dialog, int whichButton) {
					    	// Negated so that the caller can tell a delete from a choice using the
					    	// same index.
					    	listselection = -(sel + 1);
					    }
					});
	    		// Tapping a row only moves sel. Nothing is reported until a button is pressed or
	    		// the dialog is cancelled.
	    		dlgAlert.setSingleChoiceItems(list, selection, new DialogInterface.OnClickListener(){
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sel = which;						
					}						
				});
	    		dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						listselection = 0;		                
						
					}
				});
	    		dlgAlert.show();	
	    	}
	    });	
		return 1;
	}
	
	public int multitouch(){		
    	if( getPackageManager().hasSystemFeature( PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)){
    		return 1;
    	} else {
    		return 0;
    	}
    	
	}
	
	/**
	 * The offset is in the player's units and wraps by the track length. For example, 70000
	 * against a 60000 duration seeks to 10000.
	 */
	public int seekto(final int offset){
		runOnUiThread(new Runnable() {
			public void run() {
				if (mPlayer != null){
					int o = offset;
					int duration = mPlayer.getDuration();						
					if (duration > 0){
				        // A duration of 0 or less, meaning unknown, skips the wrap so that % never
				        // divides by zero.
				        o = o % duration;
					}
				    mPlayer.seekTo(o);
				}
			}
		});	
		return 1;
	}
	
	public int pausemusic(){
		runOnUiThread(new Runnable() {
			public void run() {	
			    if (mPlayer != null){
			    	mPlayer.pause();
			    }
			}
		});	
		return 1;
	}

	public int unpausemusic(){
		runOnUiThread(new Runnable() {
			public void run() {
			    if (mPlayer != null){
			    	mPlayer.start();
			    }
			}
		});	
		return 1;
	}
	
	public int setmusicvolume(final float vol){
		runOnUiThread(new Runnable() {
			public void run() {	
			    if (mPlayer != null){
			    	mPlayer.setVolume(vol, vol);
			    }
			}
		});	
		return 1;
	}
	
	/**
	 * Reports whether a player exists, not whether it is sounding. A paused track still returns 1.
	 */
	public int musicplaying(){
		return mPlayer == null ? 0 : 1;
	}
	
	public int stopmusic(){
		runOnUiThread(new Runnable() {
			public void run() {	
			    if (mPlayer != null){
			    	mPlayer.release();
			    	mPlayer = null;		    	
			    }
			}
		});	
		return 1;
	}
	
	/**
	 * Replaces any current track with a looping player for a file under getFilesDir, opened
	 * through the app's FileProvider authority. If create returns null, the following call throws
	 * and the catch leaves mPlayer null.
	 */
	public int playfile(final String file, final int offset){
		runOnUiThread(new Runnable() {
			public void run() {	
				try {
				    if (mPlayer != null){
				    	mPlayer.release();
				    	mPlayer = null;		    	
				    }
				    
				    File f = new File(getFilesDir(), file);	
				    f.setReadable(true, false);
		            Uri uri = FileProvider.getUriForFile(activity, "com.nortaza.unchained.fileprovider", f);	            	            
		            mPlayer = MediaPlayer.create(activity, uri);
				    mPlayer.setLooping(true);
				    if (offset > 0){
				    	// seekto posts its own runnable, so the seek runs after start() in this
				    	// runnable.
				    	seekto(offset);
				    }
				    mPlayer.start();				    				    
				} catch (Throwable e){
				}
			}
		});	
		return 1;
	}
	
	/**
	 * Opens a share chooser with the address in BCC, and the subject, the body and the file from
	 * getFilesDir attached through the FileProvider. A missing or unreadable file shows a toast
	 * and sends nothing.
	 */
	public int sendemail(final String to, final String subject, final String body, final String file, final String type){
		runOnUiThread(new Runnable() {
			public void run() {	
				try {
					File f = new File(getFilesDir(), file);	
					f.setReadable(true, false);
		            Uri uri = FileProvider.getUriForFile(activity, "com.nortaza.unchained.fileprovider", f);		            
				    Intent intent = new Intent(Intent.ACTION_SEND);
				    intent.setType(type);
				    // The address goes in BCC, not TO.
				    intent.putExtra(Intent.EXTRA_BCC, new String[]{to});
				    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				    intent.putExtra(Intent.EXTRA_TEXT, body);
				    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    if (f.exists() && f.canRead()){
				        intent.putExtra(Intent.EXTRA_STREAM, uri);		        
                        // Before KitKat the read grant flag on the intent may not reach the
                        // chooser's targets, so every activity that can handle the intent is
                        // granted read access explicitly.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            try {
                                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                 for (ResolveInfo resolveInfo : resInfoList) {
                                     String packageName = resolveInfo.activityInfo.packageName;
                                     activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                 }                        
                            } catch (Throwable e){
                            }
                        }
				        startActivity(Intent.createChooser(intent, "Send email..."));
				    } else {
				    	Toast.makeText(activity, "Failed to open attachment.", Toast.LENGTH_SHORT).show();
				    }
				} catch (Throwable e){
				}
			}
		});	
		return 1;
	}
	
	/**
	 * Returns the hashCode of the secure Android ID, or 0 when it cannot be read.
	 */
	public int deviceid(){
		int i = 0;
		try {
		    i = Secure.getString(getContentResolver(), Secure.ANDROID_ID).hashCode();
		} catch (Throwable e){
			i = 0;
		}
		return i;
	}		
	
	public int starturl(final String url){
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				} catch (Throwable e){
				}
			}
		});
		return 1;
	}
	
    /**
     * Returns tenths of an inch, so 5.5 inches becomes 55, or -1 when the size is unknown.
     */
    public int screendiagonal(){
    	float f = screendiagonalf();
    	if (f < 0){
    		return -1;
    	}
    	return (int) (f * 10);
    }
    
    /**
     * Computes the diagonal in inches from the pixel counts and the per-axis dpi. For example,
     * 1080x1920 at 440 dpi gives 2.45 by 4.36 inches, about 5.0.
     */
    public float screendiagonalf(){
		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Rejects sizes of 100 pixels or less and densities of 50 dpi or less, so that metrics
			// that are missing or wrong give -1 instead of a nonsense size.
			if (dm.widthPixels > 100 && dm.heightPixels > 100){
				if (dm.xdpi > 50 && dm.ydpi > 50){
					float screenWidth = dm.widthPixels / dm.xdpi;
		    	    float screenHeight = dm.heightPixels / dm.ydpi;
		    	    double s = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
		    	    return (float) s;
				}
			}
		} catch (Throwable e){
		}
		return -1f;
	}
	
	/**
	 * Message box state: -1 open, 1 positive, 0 negative, cancel or failure, 2 neutral.
	 */
	private volatile int inmessagebox;
	
	public int inmessagebox(){
		return inmessagebox;		
	}
	
	public int messagebox(final String message, final String title, final String positive, final String negative, final String neutral){
		// Set before posting, so a caller that polls right after this call already sees -1.
		inmessagebox = -1;
	    runOnUiThread(new Runnable() {

	    	public void run(){
				try {
	    		    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ArcticaNativeActivity.this);
					dlgAlert.setTitle(title);
					dlgAlert.setMessage(message);
					dlgAlert.setPositiveButton(positive, new DialogInterface.OnClickListener() {					    
						public void onClick(DialogInterface dialog, int whichButton) {
						    inmessagebox = 1;
							dialog.dismiss();						    
						}
					});
					if (negative != null && !negative.isEmpty()){
						dlgAlert.setNegativeButton(negative, new DialogInterface.OnClickListener() {					    
							public void onClick(DialogInterface dialog, int whichButton) {
								inmessagebox = 0;
								dialog.dismiss();						    
							}
						});
					}
					if (neutral != null && !neutral.isEmpty()){
						dlgAlert.setNeutralButton(neutral, new DialogInterface.OnClickListener() {					    
							public void onClick(DialogInterface dialog, int whichButton) {
								inmessagebox = 2;	                 
								dialog.dismiss();		    
							}
						});
					}
					dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							inmessagebox = 0;		                
							
						}
					});
					dlgAlert.setCancelable(true);
					AlertDialog a = dlgAlert.create();
					if (a != null){
						// Touches outside do not close the box, but the back key still cancels it
						// (setCancelable true), which reports 0.
						a.setCanceledOnTouchOutside(false);
                        a.show();								
					}
				} catch (Throwable e){
					inmessagebox = 0;
				}
	    	}	    	
	    });	
		return 1;		
	}

	public int initrewardads(){
	    return 0;
	}
	
	public int rewardadshowing(){ 
	    return 0;
	}	

	public int rewardadready(){
		return 0;
	}

	public int showrewardad(){	
				
		return 0;
	}

	public int rewardadstatus() {
		return 0;
	}

	@Override
	public void onVideoCompleted(String itemKey, boolean skipped) {				
	}
	
	@Override
	public void onFetchCompleted() {
	}
	
	@Override
	public void onFetchFailed() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onShow() {
	}
	
	@Override
	public void onVideoStarted() {
	}
		
	/**
	 * Takes the smart-banner size for the current screen and resizes any visible popup to match.
	 * The first nonzero height raises redraw so that the native side can reserve the space.
	 */
	private void setbannerheight(){
		try {
			int width = AdSize.SMART_BANNER.getWidthInPixels(this);
			int height = AdSize.SMART_BANNER.getHeightInPixels(this);
			// Checked before the assignment, so that only the change from no height to a height
			// triggers a redraw.
			if (bannerheight <= 0){
				redraw = 1;
			}
			bannerheight = height;			
			if (popup != null){
				popup.setWidth(width);
				popup.setHeight(height);
				popup.setClippingEnabled(false);
				popup.update();
			}
		} catch (Throwable e){
		}					
	}

	/**
	 * A smart banner's size depends on the screen, so it is measured again after rotation once an
	 * ad has loaded (state 3).
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		if (adinited == 3){
			setbannerheight();
		}
	}
	
    /**
     * Cached answer of admobdisabled: -1 not checked, 0 ads allowed, 1 ads off. It is static, so
     * it holds for the whole process.
     */
    private static int disableadmob = -1;
    /**
     * True while a crash mark written by onAdLoaded is waiting to be cleared. sync(), onPause and
     * a 2-second timer clear it.
     */
    private boolean disabledisableadmob = false;
	
	// Ads stay off for 16 hours after a stored ads crash mark.
	private boolean admobdisabled(){
        if (disableadmob >= 0){
        	return disableadmob > 0;
        }
    	long delta = 0;
    	long v = 0;
    	try {
    		SharedPreferences p = activity.getPreferences(MODE_PRIVATE);
    	    if (p != null) {
    	    	long time = System.currentTimeMillis();
    	    	// Skips the check when the clock reads less than 16 hours since the epoch. A
    	    	// stored value of 0 (cleared) gives a huge delta and allows ads. A mark one hour
    	    	// old gives 3,600,000, which is below 57,600,000, so ads stay off.
    	    	if (time > 16 * 60 * 60 * 1000){
    	    		v = p.getLong("performancetweak", 0);
    	    	    delta = time - v;
    	    	}
    	    }
    	} catch (Throwable e){
    	    delta = 0;
    	}
        // A delta of 0 or less, as from a mark in the future, counts as no mark.
        if (delta > 0 && delta < 16 * 60 * 60 * 1000){
        	// The low 4 bits of the stored mark are the reason code written by disableadmob. It is
        	// sent with the device model and OS level.
        	anal(GAJAVA, "disableadmob" + (int)(v & 15), "MODEL", "OSVERSION");
        	disableadmob = 1;
        } else {        	
            disableadmob = 0;
        }
        return disableadmob > 0;        
	}
		
	

    /**
     * Writes 0 as the mark, which admobdisabled treats as no crash.
     */
    private void enableadmob(){
		try {
			disabledisableadmob = false;
		 	SharedPreferences.Editor editor = activity.getPreferences(MODE_PRIVATE).edit();
			editor.putLong("performancetweak", 0);			
			editor.commit();
		} catch (Throwable e){
		}
	}
	
	/**
	 * show < 0 tears the banner down for good, 0 hides it, and > 0 shows it, creating it on first
	 * use. It returns the banner state, or -2 on API levels 9 to 13 and on TVs, where banners are
	 * never shown.
	 */
	public int showbanner(final int show){
		// Banners are never created on API levels 9 to 13.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2){
			return -2;
		}
		if (istv() == 1){
			return -2;
		}
		if (adinited < 0){
			return adinited;
		}		
		// Teardown is final. Every later call returns the negative state from the check above.
		if (show < 0){
			if (bannerheight > 0){
			    redraw = 1;
			}
			bannerheight = 0;			
			// Below state 2 the UI thread has not built an AdView yet, so there is nothing to
			// destroy and the state jumps straight to -2.
			if (adinited < 2){			    
				adinited = -2;
				return -2;
			} else {
				adinited = -1;
			    runOnUiThread(new Runnable() {
				    public void run(){
					    try {
					    	if (popup != null){
					            popup.dismiss();
							    popup = null;
					    	}
							adView.destroy();
							adView = null;
							adinited = -2;								
						} catch (Throwable e) {
						}														
				    }
			    });				
			}
			return adinited;
		}
		
		// Remembered so that onAdLoaded can open the popup when the first ad arrives after
		// showbanner(1) has already returned.
		showing = show > 0;
		
		// Only the first show request creates the AdView. Until the runnable has run, the state is
		// 1 and later calls return early.
		if (show > 0 && adinited == 0){
			adinited = 1;
		    runOnUiThread(new Runnable() {
			    public void run(){				
		            
			    	if (admobdisabled()){
	    	    	    adinited = -2;
	    	    	} else {
	    	    	    try {
			    	        adView = new AdView(activity);				        
			    	        adView.setAdSize(AdSize.SMART_BANNER);        				    
			    	        adView.setAdUnitId(admobbannerid);				        
			    	        AdRequest adRequest = new AdRequest.Builder().build();
				            adView.setAdListener(new AdListener() {
				                @Override
				                public void onAdLoaded() {
				                	lastloaded = System.currentTimeMillis();
			    	                // The first loaded ad moves the state from 2 to 3, which is
			    	                // the state that lets the popup be built.
			    	                if (adinited == 2){
			    	                	adinited = 3;		    
			                        }	
			    	                // The call to showbanner(1) below comes from the UI thread,
			    	                // sees state 3 and posts the popup creation.
			    	                setbannerheight();
			                        if (showing){
			                        	if (popup == null){
			    	                        showbanner(1);
			                        	}
			                        }
				                }
			    	        });
				                		            
			                adView.loadAd(adRequest);
			    	        lastloaded = System.currentTimeMillis();
			    	        adinited = 2;
	    	    	    } catch (Throwable e){
	    	    	    }
			        }
			    }
		    });	
			
			return adinited;
		}
		// States 1 and -x return here. Hiding or showing needs an AdView, which exists only from
		// state 2.
		if (adinited < 2){
			return adinited; 
		}
	    runOnUiThread(new Runnable() {
		    public void run(){
			    try {
			    	if (show == 0){
			    		if (popup != null){
				            popup.dismiss();
							popup = null;
			    		}
						adView.pause();
			    	}
			    	if (show > 0){
			    		if (popup == null){
			    		    // The popup wraps the AdView only after an ad has loaded, so an empty
			    		    // banner never takes up space.
			    		    if (adinited == 3){
			                    popup = new PopupWindow(adView);
    				    		setbannerheight();
			                    LinearLayout layout = new LinearLayout(activity);
			                    layout.setOrientation(LinearLayout.VERTICAL);
			                    popup.setAnimationStyle(R.style.PopupAnimation);
			                    popup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
			        			adView.resume();
			        			long now = System.currentTimeMillis();
			        			// Showing again asks for a new ad only if the last load was more
			        			// than 30 s ago. A re-show after 45 s reloads, and one after 10 s
			        			// reuses the current ad.
			        			if (now - lastloaded > 30000){
			        				lastloaded = now;
				        			AdRequest adRequest = new AdRequest.Builder().build();
				        			adView.loadAd(adRequest);
			        			}
			                }
			    		} 
			    	}
				} catch (Throwable e) {
				}														
		    }
	    });	
		return adinited;
	}
	    
	/**
	 * -1 until the AdView exists. After that it is the measured height, or 0 when hidden or not
	 * yet loaded.
	 */
	public int getbannerheight(){
		if (adinited < 2){
			return -1;
		}
		return bannerheight;
	}	

	/**
	 * Cancels any pending reload before posting a new one, so at most one retry is ever queued.
	 * Nothing is scheduled once reload is 0.
	 */
	private void reloadiad(final int after){
	    runOnUiThread(new Runnable() {
		    public void run(){		    	
				try {				
					if (reload != 0){
						mHandler.removeCallbacks(reloadiadtask);
						mHandler.postDelayed(reloadiadtask, after);
					}
				} catch (Throwable e) {
				}			    	
			}
	    });
	}
	
    /**
     * Set by the interstitial listener when the user leaves the app from an ad.
     * adleftapplication() reads and clears it.
     */
    private volatile int admobleftapplication = 0;
    
    // Stores a timestamp whose low 4 bits hold the reason code.
    private void disableadmob(int type){    	
    	try {
		 	SharedPreferences.Editor editor = activity.getPreferences(MODE_PRIVATE).edit();
			// Subtracting binds tighter than &, so (now - 1000) loses its low 4 bits and then
			// gains the reason code. With now - 1000 = 1000, the result is 992 + 1 = 993, and 993
			// & 15 gives 1 back. The 1000 ms offset keeps delta positive in admobdisabled even if
			// it reads the mark at once.
			editor.putLong("performancetweak", (System.currentTimeMillis() - 1000L & -16L) + type);			
			editor.commit();
		} catch (Throwable e){
		}
    }
    
    /**
     * Marks the interstitial as loading, then requests it on the UI thread. If the request throws,
     * it switches to state 3 and tries again in 2 minutes.
     */
    private Runnable reloadiadtask = new Runnable(){
   	    public void run(){
   	    	iadstate = 1;
   	    	runOnUiThread(new Runnable() {   	
               public void run() {          	   
               	   try {
					   AdRequest adRequest = new AdRequest.Builder().build();
					   iAd.loadAd(adRequest);
				   } catch (Throwable e) {
					   iadstate = 3;
					   reloadiad(1000 * 60 * 2);
				   }
               }
   	    	});
       }
   };   
    
    private boolean inited = false;
    
	/**
	 * Runs only once. It installs an uncaught-exception hook, stops if a recent ads crash mark
	 * exists, then builds the interstitial and sends the first request. It always returns 1,
	 * including on API levels 9 to 13 and on TVs, where nothing is created.
	 */
	public int initads(){
		if (inited){
			return 1;
		}
		inited = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2){
			return 1;
		}
		if (istv() == 1){
			return 1;
		}
		runOnUiThread(new Runnable() {
			public void run() {				
				// Remembers crashes inside the ads SDK so that ads stay off for a while.
				try {
					final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
					final Thread.UncaughtExceptionHandler defaultExceptionHandler = new Thread.UncaughtExceptionHandler() {
						public void uncaughtException(Thread thread, Throwable ex) {				
							Throwable cause = ex;
							// Walks the cause chain, at most 100 levels deep. Any stack frame from
							// the ads package writes mark type 0, and count = 100 ends the outer
							// loop as well.
							for (int count = 0; count < 100 && cause != null; count++, cause = cause.getCause()){
								StackTraceElement[] stelist = cause.getStackTrace();
								for(StackTraceElement ste : stelist) {
									if (ste.getClassName().contains("com.google.android.gms.ads")){
										disableadmob(0);
										count = 100;
										break;
							    	}
								}
							}
							// Passes every crash on to the handler that was installed before, so
							// normal crash handling still happens.
							if (defaultHandler != null){
								defaultHandler.uncaughtException(thread, ex);
							}						
						}
					};

					if (defaultExceptionHandler != null){
						Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
					}
				} catch (Throwable e2){				
				}
				// Ads that were switched off by a recent crash mark leave iAd null, so getadstatus
				// stays 0 and displayad never shows anything.
				if (admobdisabled()){
	    	    	return;
	    	    }	
				try {																    
				    ifailed = 0;
				    iadstate = 0;								    
				    iAd = new InterstitialAd(activity);
				    iAd.setAdUnitId(admobinterstitialid);
				    iAd.setAdListener(new AdListener() {									
					    @Override
					    public void onAdLoaded() {
							// Writes mark type 1 and clears it 2 seconds later. If the process
							// dies in that window, the next start finds a recent mark and keeps
							// ads off for 16 hours.
							disableadmob(1);
							disabledisableadmob = true;
                            final Handler handler = new Handler(); 
                            handler.postDelayed(new Runnable() { 
                              @Override 
                              public void run() { 
								enableadmob();
                              } 
                            }, 2000); 							
							// Set after the mark is scheduled for clearing. displayad only shows
							// an ad in this state.
							iadstate = 2;									
					    }
						
					    @Override
					    public void onAdClosed() {	                        				
						    // Cleared here, so adshowing() covers the whole time the ad is on
						    // screen, not only the show call.
						    adshowing = 0;
						    if (reload == 1){
							    try {
                                    AdRequest adRequest = new AdRequest.Builder().build();
									iAd.loadAd(adRequest);
							    } catch (Throwable e) {
									reloadiad(1000 * 60);
	                            }
						    }								    
					    }

					    @Override
					    public void onAdFailedToLoad(int errorCode) {													
							// No fill waits 2 minutes in state 3. Other errors retry after 2
							// seconds while ifailed is below 5, then wait 5 minutes in state -1.
							// ifailed counts failures since initads.
							if (errorCode == AdRequest.ERROR_CODE_NO_FILL){								
								iadstate = 3;
								reloadiad(1000 * 60 * 2);
							} else {
								// Post-increment: failures 0 to 4 get the quick retry, and the
								// sixth failure in a row falls through to the 5-minute wait.
								if (ifailed++ < 5){
									reloadiad(2000);
								} else {									
									iadstate = -1;								
									reloadiad(1000 * 60 * 5);
								}
							}														
						}

						@Override
						public void onAdLeftApplication() {
							admobleftapplication = 1;
						}
					});
				 
					AdRequest adRequest = new AdRequest.Builder().build();
					iAd.loadAd(adRequest);
					iadstate = 1;	
				} catch (Throwable e) {												
				}
			}
		});

		return 1;
	}
	
	/**
	 * Read-and-clear.
	 */
	public int adleftapplication(){
		int l = admobleftapplication;
		admobleftapplication = 0;
	    return l;			
    }
			
    public int getadstatus(){
    	return iadstate;
    }
    
    private volatile int adshowing = 0;
    
    /**
     * Shows one last interstitial and stops all automatic reloading for the rest of the activity's
     * life.
     */
    public int displayadnoreload(){
    	reload = 0;
    	return displayad();
    }
	    
	/**
	 * Returns 1 if a loaded ad was queued for showing, and 0 otherwise. The native side should
	 * check getadstatus() == 2 or retry later.
	 */
	public int displayad(){
        if (iadstate == 2){
    		adshowing = 1;
            runOnUiThread(new Runnable() {
                    public void run() {
                    	// Reset before show() so that a second call, made while this one is still
                    	// queued, cannot show the same ad twice.
                    	iadstate = 0;
                        try {
                            iAd.show();     

                        } catch (Throwable e) {
                                
                        }
                    }
            });
            return 1;				
        }
		return 0;
	}
	
    public int adshowing(){
    	return adshowing;
    }
	
    private GoogleApiClient mGoogleApiClient = null;
    
    /**
     * Starts the Play Services resolution only during an intermission. Its result comes back as
     * request code 1002, and onActivityResult then reconnects.
     */
    @Override
	public void onConnectionFailed(ConnectionResult c) {
		if (intermission) {
			if (c != null){			
				try {
					if (c.hasResolution()) {
						c.startResolutionForResult(this, 1002);
					}
				} catch (Throwable e) {	
				}
			}
		}
	}

    /**
     * A leaderboard that displayboard asked for while disconnected: "" means all boards, and null
     * means nothing pending. onConnected opens it.
     */
    private volatile String displayboard = null;
    
	/**
	 * The first connect raises redraw. A pending board request is opened, and it is cleared only
	 * if no exception occurs.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {		
		if (connected == 0){
    	    redraw = 1;
		}
		connected = 1;
		
		String dboard = displayboard;
		if (dboard != null){			
    	    try {
                if (dboard.equals("")){    	
                    startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), 351);
    	        } else {
                    String id = getidforname(dboard);
                    if (id != null){
                        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, id), 351);
                    }
                }
    	        displayboard = null;
    	    } catch (Throwable e){}
		}
		// When no score request is waiting, this adds the pair (0, 1), so the next getscores
		// returns pointer 0 with value 1 after a connect.
		synchronized(scores){
		    if (scores.isEmpty()){
			    scores.add(0L);
			    scores.add(1L);
		    }
		}
	}
	
	/**
	 * Drops any pending board request and reports not connected. Play Services reconnects by
	 * itself.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		displayboard = null;
		connected = 0;
	}
	
	/**
	 * Builds the Games client with this activity as both callbacks and starts the async connect.
	 * globalscoresready() turns 1 in onConnected.
	 */
	public int initglobalscores(){
		runOnUiThread(new Runnable() {
			public void run() {
				try {
                    mGoogleApiClient = new GoogleApiClient.Builder(activity, activity, activity).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
	    	        if (mGoogleApiClient != null) {
	    	        	mGoogleApiClient.connect();
	    	        }
				} catch (Throwable e){
				}
			}
		});	
	
		return 1;
	}
	
	public int globalscoresready(){
		return connected;
	}
	
	/**
	 * Matches names case-insensitively at the even indexes and returns the id that follows. For
	 * example, "LEVEL1" returns the entry after "level1". Unknown names give null.
	 */
	final private String getidforname(String name){
		for (int i=0; i<googleplayidlist.length; i += 2){
			if (name.equalsIgnoreCase(googleplayidlist[i])){
				return googleplayidlist[i + 1];
			}
		}
		return null;
	}
	
	/**
	 * Returns the connection state at call time. The submit runs later on the UI thread, and it is
	 * dropped without notice when disconnected or when the board name is unknown.
	 */
	public int reportscore(final String board, final long score){
 	    runOnUiThread(new Runnable() {
		    public void run(){    	
        	    try {                            	        
        	        if (mGoogleApiClient != null) {
        	    	    if (mGoogleApiClient.isConnected()){
    	    		        String id = getidforname(board);
    	    		        if (id != null){
        	                    Games.Leaderboards.submitScore(mGoogleApiClient, id, score);    	    		        	
        	                }
        	    	    }
        	        }
    	        } catch (Throwable e) {
    	        }
		    }
	    });
	    return connected;
	}
	
	/**
	 * Scales by 10000 before submitting, so 3 becomes 30000.
	 */
	public int reportcurrency(final String board, final long score){
	    return reportscore(board, score * 10000);
	}
	
	/**
	 * Scales by 10 before submitting, so 125 becomes 1250.
	 */
	public int reporttime(final String board, final long score){
	    return reportscore(board, score * 10);
	}
	
	public int unlockachievement(final String a){
 	    runOnUiThread(new Runnable() {
		    public void run(){    	
        	    try {                            	        
        	        if (mGoogleApiClient != null) {
        	    	    if (mGoogleApiClient.isConnected()){
    	    		        String id = getidforname(a);
    	    		        if (id != null){
        	                    Games.Achievements.unlock(mGoogleApiClient, id);    	    		        	
        	                }
        	    	    }
        	        }
    	        } catch (Throwable e) {
    	        }
		    }
	    });
	    return connected;
	}
	
	/**
	 * When connected, opens the named board, or all boards when the name is null or "". Otherwise
	 * it records the request for onConnected, then either shows the Play Services error dialog
	 * (request 2464) or starts a connect.
	 */
	public int displayboard(final String board){
 	    runOnUiThread(new Runnable() {
		    public void run(){
		    	final GoogleApiClient c = mGoogleApiClient;
        	    try {
        	    	if (c != null){
			            if (mGoogleApiClient.isConnected()){
				            if (board == null || board.equals("")){
					            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), 351);
        	    	        } else {
                                String id = getidforname(board);
                                if (id != null){
            	        	        Intent i = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, id);
            	        	        if (i != null){
            	        	    	    startActivityForResult(i, 351);            	                	                	    
            	        	        }
                                }
        	                }
			            } else {
				            // Kept so that onConnected can open the board once the connection
				            // succeeds. intermissionoff and a suspension clear it.
				            displayboard = board;
				            int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);												
				            if (error != ConnectionResult.SUCCESS){																		
					            if( GooglePlayServicesUtil.isUserRecoverableError(error) ){
						            Dialog d = GooglePlayServicesUtil.getErrorDialog(error, activity, 2464);
						            if (d != null){
							            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
							                    @Override
							            	    public void onCancel(DialogInterface dialog) {
	    			        	    	        }
						            });
						            d.show();
						        }													
					        }
				        } else {	    	    	
				            mGoogleApiClient.connect();
        	        	}
			        }
                }
    	        } catch (Throwable e) {
    	        }
		    }
	    });
	    return connected;
	}

	/**
	 * Flat list of (pointer, score) pairs. A score of 0 means still loading. It is guarded by
	 * synchronizing on the list itself.
	 */
	private volatile ArrayList<Long> scores = new ArrayList<Long>();
	
    /**
     * Registers the pointer once, with a 0 score and 5 more retries, then asks Play Games for the
     * player's score. Status 0 stores it. Status 4 tries again after 61 s while retries remain.
     * Other results leave the pair pending.
     */
    public void loadscore(final String board, final long pointer){
    	synchronized(scores){
    	    boolean found = false;
    	    for (int i=0; i<scores.size(); i+=2){
    		    // scores holds Long objects, so comparing with the long pointer unboxes and
    		    // compares values, not references.
    		    if (scores.get(i) == pointer){
    			    found = true;
    			    break;
    		    }
    	    }
    	    if (found == false){
                scores.add(pointer);
                scores.add(0L);
                // Retries are pooled across all pointers. Each new pointer adds 5 and every
                // status-4 retry uses one.
                scoreretries += 5;
    	    }
    	}
 	    runOnUiThread(new Runnable() {
		    public void run(){
        	    try {                            	        
        	        if (mGoogleApiClient != null) {
        	    	    if (mGoogleApiClient.isConnected()){
    	    		        String id = getidforname(board);
    	    		        if (id != null){
                                // The 2 and 0 select the time span and the collection the request
                                // is made for; the result arrives on the UI thread through the
                                // callback.
                                Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, id, 2, 0).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                                    @Override
                                    public void onResult(Leaderboards.LoadPlayerScoreResult result) {
                                	    long rawscore = 0;
                                	    boolean gotscore = false;
                                	    try {
                                            if (result != null && result.getStatus().getStatusCode() == 0) {
                    	        	            LeaderboardScore score = result.getScore();
                                        	    if (score != null){
                                            	    rawscore = score.getRawScore();
                                            	    gotscore = true;                                            	                                  
                                        	    }
                                            }
                                            // Status 4: retry later while retries are left.
                                            if (result != null && result.getStatus().getStatusCode() == 4){
                                            	    if (scoreretries > 0){
                                            	    	scoreretries--;
                                                        final Handler handler = new Handler(); 
                                                        handler.postDelayed(new Runnable() { 
                                                          @Override 
                                                          public void run() { 
                                                               loadscore(board, pointer);
                                                          } 
                                                        }, 1000 * 61); 
                                            	    	return;
                                            	    }
                                            }
                                	    } catch (Throwable e){
                                	    }
                                	    // Writes the raw score into every pair with this pointer.
                                	    // A raw score of 0 leaves the pair looking pending, so
                                	    // getscores keeps skipping it.
                                	    if (gotscore){
        	            	                synchronized(scores){
        	            	                    int i = 0;
        	                                    try {
	            	                                for (i=0; i< scores.size(); i+=2){
	            	                                    if (scores.get(i) == pointer){
	            	        	                            scores.set(i + 1, rawscore);                                        	                                                
	            	                                    }
	            	                                }
                                                }
                                	            catch (Throwable e){
                                	            }                                  
        	                                }
        	                                
        	                                redraw = 1;
        	                            }                                 
                                    }
                                });
        	                }
        	    	    }
        	        }
    	        } catch (Throwable e) {
    	        }
		    }
	    });		
    }
    
    /**
     * Moves finished pairs into a and removes them from the list. It returns the number of longs
     * written, which is always even. With a.length 5, at most 2 pairs (4 longs) fit, and the rest
     * wait for the next call.
     */
    public int getscores(final long a[]){
    	int max = a.length;
    	int n = 0;
    	synchronized(scores){
    	    for (int i=0; i<scores.size(); i+=2){
    		    // n < max - 1 makes sure both halves of a pair fit. Pending pairs (score 0) are
    		    // skipped and stay in the list.
    		    if (scores.get(i+1) != 0 && n < max - 1){
    			    a[n++] = scores.get(i);
    			    a[n++] = scores.get(i+1);
    			    scores.remove(i);
    			    scores.remove(i);
    			    // Both removals happen at index i, so the loop goes back by 2 and next
    			    // examines the pair that moved into that place.
    			    i -= 2;
    		    }
    	    }
    	}
        return n;
    }
	
    /**
     * While this flag is set, a failed Games connection may show its resolution screen.
     */
    public int intermissionon() {
		intermission = true;
		return 0;
	}

	public int intermissionoff() {
		intermission = false;
		displayboard = null;
		return 0;
	}
	    
	/**
	 * Routes results by request code: the tweet composer, the Play Services error dialog (2464),
	 * the connection resolution (1002), the leaderboard screens (351) and the billing buy flow
	 * (1001).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
        	if (requestCode == TWITTERREQUESTCODE){
        		if (resultCode == RESULT_OK ){
        			tweeted++;
        	        redraw = 1;
        		}
        	}
			// The availability check runs again only for its side effect. Its result is not used.
			if (requestCode == 2464){
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			}
			if (requestCode == 1002 && resultCode == RESULT_OK){
		        if (mGoogleApiClient != null){
				    mGoogleApiClient.connect();
		        }
			}
			// Result code 10001 from a resolution also leads to a reconnect.
			if (requestCode == 1002 && resultCode == 10001){
		        if (mGoogleApiClient != null){
				    mGoogleApiClient.connect();
		        }
			}
			// Result code 10001 from a leaderboard screen disconnects the client and marks it
			// offline. The next displayboard then connects again.
			if (requestCode == 351 && resultCode == 10001){
		        if (mGoogleApiClient != null){
		    	    mGoogleApiClient.disconnect();
		        }
		        connected = 0;
			}
			// A null data intent counts as an unknown error. Otherwise RESPONSE_CODE 0 means
			// bought, 1 means cancelled by the user, and anything else is an unknown error.
			if (requestCode == 1001) {  
				if (data == null){
					cancelPurchase("Purchase cancelled", "Unknown error");
					return;
				}
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	            if (responseCode == 0){
	            	// A consumable is consumed right away by its purchase token, so that it can be
	            	// bought again. purchasing still reports success.
	            	if (isconsumable(pname)){
	            		try {
                            JSONObject jo = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));     
                            String token = jo.getString("purchaseToken");				            		
				            consumebytoken(token);
	            		} catch (Throwable e){				            			
						}
	            	}
					purchasing = 1;
	            } else if (responseCode == 1){	
					cancelPurchase("Purchase cancelled", "Cancelled by user");
				} else {
				    cancelPurchase("Purchase cancelled", "Unknown error");		
				}
			}
		} catch (Throwable e){
		}
	}
	
	/**
	 * Whole seconds since boot, including deep sleep, because elapsedRealtime keeps counting while
	 * the device sleeps.
	 */
	public int uptime(){
		return (int) (SystemClock.elapsedRealtime() / 1000);
	}
	
	/**
	 * Caches the TV check and the gamepad scan, applies immersive mode, and handles a file or link
	 * intent that launched the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {				
		super.onCreate(savedInstanceState);
		
		istv();
		updatedpad();
		
		setimmersive();
		
		updateapplink(getIntent());
	}
	
	/**
	 * A file or link opened while the activity already runs arrives here instead of in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent i){
		super.onNewIntent(i);
		updateapplink(i);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();	
		setimmersive();
		if (adView != null){
			adView.resume();
		}
	}
	
	/**
	 * A normal pause clears a pending ad-load crash mark, so that leaving the app is not taken for
	 * an ads crash.
	 */
	@Override
	protected void onPause() {
        if (disabledisableadmob){
        	enableadmob();
        }
		if (adView != null){
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Billing service proxy. It is set when the bind connects and set to null when it drops.
	 * Purchase calls use it without a null check and rely on their catch blocks.
	 */
	private volatile IInAppBillingService mService;
	
	private volatile ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	/**
	 * purchaseiniting is 1 while the setup thread runs. purchaseinited is -1 when not ready or
	 * failed; otherwise it holds the getSkuDetails RESPONSE_CODE, where 0 means ready and 3 is
	 * reported as billing unavailable.
	 */
	private volatile int purchaseiniting = 0;
	private volatile int purchaseinited = -1;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mServiceConn != null){
			try {
				unbindService(mServiceConn);
			} catch (Throwable e){
			}
		}
	}
	
	/**
	 * Returns 0 while a setup thread is already running, and 1 otherwise. A new thread starts only
	 * when the last result was not 0, so a successful setup is never repeated.
	 */
	public int initpurchase(){
		if (purchaseiniting == 1){
			return 0;
		}
		// Binding and the blocking getSkuDetails call run on their own thread, so the caller
		// returns at once.
		if (purchaseinited != 0){
			purchaseinited = -1;
			purchaseiniting = 1;
			new Thread(new Runnable() {
				public void run() {
					try {
						Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
						serviceIntent.setPackage("com.android.vending");
						bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
						// Polls once a second until onServiceConnected stores the proxy.
						while (mServiceConn == null || mService == null){
							SystemClock.sleep(1000);
						}
						Bundle querySkus = new Bundle();
						querySkus.putStringArrayList("ITEM_ID_LIST", inapppurchaseskulist);
						skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
						// Sets the result first and clears purchaseiniting afterwards, so a caller
						// that sees setup finished also sees the result.
						purchaseinited = skuDetails.getInt("RESPONSE_CODE");
						purchaseiniting = 0;
					} catch (Throwable e){
						purchaseinited = -1;
						purchaseiniting = 0;
					}
				}
			}).start();
		}
		return 1;
	}
	
	/**
	 * 1 only when setup succeeded and the store returned at least one product detail.
	 */
	public int purchaseready(){
		return purchaseinited == 0 && !skuDetails.getStringArrayList("DETAILS_LIST").isEmpty() ? 1 : 0;
	}
	
	/**
	 * Takes a display name, maps it to its sku, and reports 1 when the store listed a nonempty
	 * price for that sku.
	 */
	public int purchaseitemready(String item){
		if (purchaseinited == 0){
			String price = getprice(convertsku(item));
			if (price != null && !price.isEmpty()){
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Shows the failure dialog directly, so its callers in this class are all on the UI thread.
	 * Dismissing it in any way sets purchasing to 0.
	 */
	private void cancelPurchase(String title, String msg){
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(msg);
		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				purchasing = 0;
			}
		});
		dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				purchasing = 0;
			}
		});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}
	
	/**
	 * Posts to the UI thread itself, so it is safe to call from other threads, such as from
	 * restorepurchases.
	 */
	private void alert(final String title, final String msg){
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ArcticaNativeActivity.this);
				dlgAlert.setTitle(title);
				dlgAlert.setMessage(msg);
				dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				dlgAlert.setCancelable(true);
				dlgAlert.create().show();
			}
		});
	}
	
	/**
	 * Dismissing this dialog in any way reports success through purchasing = 1.
	 */
	private void purchaseSuccessful(String title, String msg){
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(msg);
		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				purchasing = 1;
			}
		});
		dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				purchasing = 1;
			}
		});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}
	
	/**
	 * With no consumable substring set, every sku counts as permanent.
	 */
	private boolean isconsumable(String sku){
		return inapppurchaseconsumablesubstring != null && sku.contains(inapppurchaseconsumablesubstring);
	}
	
	// Maps a display name to its sku and back; entries are stored in pairs.
	private String convertsku(String s){
		for (int i=0; i<inappconvertskulist.length; i++){
			if (s.equals(inappconvertskulist[i])){
				// i ^ 1 flips the last bit, pairing index 0 with 1 and 2 with 3. So "adfree" at 3
				// maps to "Ad-Free Upgrade" at 2, and the reverse works the same way.
				return inappconvertskulist[i ^ 1];
			}
		}
		return null;
	}
	
	/**
	 * Scans the store's JSON detail strings for the productId and returns its localized price
	 * text. It returns null when the sku, the details or the JSON are missing, because those
	 * exceptions are caught.
	 */
	private String getprice(String pname){
		try {
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			Iterator<String> iterator = responseList.iterator();
			while (iterator.hasNext()){
				JSONObject object = new JSONObject(iterator.next());
				if (pname.equals(object.getString("productId"))){
					return object.getString("price");
				}
			}
		} catch (Throwable e){
		}
		return null;
	}
	
	/**
	 * Formats the price as "CODE amount" from the micros field. 4990000 USD gives 4 units and 99
	 * hundredths, "USD 4.99", and 150000000 JPY gives "JPY 150". Unknown items give "N/A".
	 */
	public String getisoprice(String item){
		String price = "N/A";
		String pname = convertsku(item);
		if (pname == null){
			return price;
		}
		try {
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			for (String thisResponse : responseList){
				JSONObject object = new JSONObject(thisResponse);
				if (pname.equals(object.getString("productId"))){
					String amount = object.getString("price_amount_micros");
					String code = object.getString("price_currency_code");
					if (amount != null && code != null){
						long a = Long.parseLong(amount);
						// Requires at least one hundredth (10000 micros) and a three-letter
						// currency code. Otherwise the fallback below is used.
						if (a >= 10000 && code.length() == 3){
							long i = a / 1000000;
							long d = (a - i * 1000000) / 10000;
							price = Long.toString(i);
							// Amounts of 100 units or more drop the cents. The digits are written
							// separately so that 5 hundredths prints as "05".
							if (i < 100){
								price = price + "." + (d / 10) + (d % 10);
							}
							price = code + ' ' + price;
						}
					}
				}
			}
		} catch (Throwable e){
		}
		// Fallback: takes the localized price and keeps only the characters from comma to nine, so
		// "$4.99" becomes "4.99" and "€4,99" becomes "4,99".
		if (price.equals("N/A")){
			String fprice = getprice(pname);
			if (fprice != null){
				// The class [^,-9] is the range from ',' to '9', which covers digits, comma,
				// hyphen, period and slash.
				String s = fprice.replaceAll("[^,-9]", "");
				if (!s.isEmpty()){
					return s;
				}
			}
		}
		return price;
	}
	
	/**
	 * "$PRICE" is a marker that purchase2 replaces with the store's localized price.
	 */
	public int purchase(String msg, String item){
		return purchase2(msg + " for $PRICE?", item, "Purchase", "YES", "NO");
	}
	
	/**
	 * Sets purchasing to -1 (pending), then confirms the price in a dialog and starts the billing
	 * flow. The final value is 1 for bought or already owned and 0 for cancelled or failed. The
	 * return is the pending value at call time.
	 */
	public int purchase2(final String msg, final String item, final String heading, final String positive, final String negative){
		purchasing = -1;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// pname stays set after this call. onActivityResult reads it to decide whether
					// the bought item must be consumed.
					pname = convertsku(item);
					// Setup result 3 gets its own message. Any other result except 0 is treated as
					// a store that cannot be reached.
					if (purchaseinited == 3){
						cancelPurchase("Billing unavailable", "You may need to update your Google Play application");
					} else if (purchaseinited != 0){
						cancelPurchase("Store unavailable", "Check your internet connection");
					} else {
						String price = getprice(pname);
						if (price != null && !price.isEmpty()){
							AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ArcticaNativeActivity.this);
							dlgAlert.setTitle(heading);
							dlgAlert.setMessage(msg.replace("$PRICE", price));
							dlgAlert.setPositiveButton(positive, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									try {
										Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), pname, "inapp", "42");
										switch (buyIntentBundle.getInt("RESPONSE_CODE")){
										case 0:
											PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
											try {
												startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
											} catch (IntentSender.SendIntentException e){
												cancelPurchase("Purchase cancelled", "Unknown error");
											}
											break;
										case 1:
											cancelPurchase("Purchase cancelled", "User cancelled");
											break;
										case 7:
											// Already owned.
											if (isconsumable(pname)){
												// For an owned consumable, the old purchase is
												// consumed and the user is told the store is
												// unavailable, so a later attempt can buy it again.
												consume(pname);
												cancelPurchase("Store unavailable", "Check your internet connection");
												break;
											}
											// For an owned permanent item, dismissing this dialog
											// sets purchasing to 1, so the caller unlocks it as
											// though it had been bought.
											purchaseSuccessful("Item already purchased", "Click OK to download it for free");
											break;
										default:
											cancelPurchase("Purchase cancelled", "Unknown error");
											break;
										}
									} catch (Throwable e){
										cancelPurchase("Purchase cancelled", "Unknown error");
									}
								}
							});
							dlgAlert.setNegativeButton(negative, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									purchasing = 0;
								}
							});
							dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									purchasing = 0;
								}
							});
							dlgAlert.setCancelable(true);
							dlgAlert.create().show();
						} else {
							cancelPurchase("Store unavailable", "Check your internet connection");
						}
					}
				} catch (Throwable e){
					cancelPurchase("Purchase cancelled", "Unknown error");
				}
			}
		});
		// Normally still -1 here. The outcome appears through purchasing() once the dialogs or the
		// buy flow finish.
		return purchasing;
	}
	
	public int purchasing(){
		return purchasing;
	}
	
	/**
	 * consumePurchase is a blocking service call, so it runs on a new thread. Failures are
	 * ignored.
	 */
	private void consumebytoken(final String token){
		new Thread(new Runnable() {
			public void run() {
				try {
					mService.consumePurchase(3, getPackageName(), token);
				} catch (Throwable e){
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the caller's thread. It consumes every owned purchase whose productId equals sku.
	 */
	private void consume(String sku){
		try {
			ArrayList<String> purchases = mService.getPurchases(3, getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			for (String purchase : purchases){
				JSONObject object = new JSONObject(purchase);
				if (object.getString("productId").equals(sku)){
					consumebytoken(object.getString("purchaseToken"));
				}
			}
		} catch (Throwable e){
		}
	}
	
	/**
	 * CRC32 over four 0xFF bytes followed by the string's bytes in the platform charset, returned
	 * bitwise inverted. restorepurchases passes these values back in hashp.
	 */
	private int crc(String s){
		CRC32 crc = new CRC32();
		// These four bytes are fed in before the text, so the result differs from a plain CRC32 of
		// the same string.
		crc.update(new byte[]{-1, -1, -1, -1});
		crc.update(s.getBytes());
		return ~(int) crc.getValue();
	}
	
	/**
	 * Fills hashp with the crc of each restored item's display name, up to hashp.length entries,
	 * and shows the restored names one per line. It returns the count. Every failure shows an
	 * alert and returns 0. It uses the billing service directly on the caller's thread.
	 */
	public int restorepurchases(int[] hashp){
		try {
			int max = hashp.length;
			Bundle ownedItems;
			try {
				ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			} catch (Throwable e){
				alert("Store unavailable", "Check your internet connection");
				return 0;
			}
			if (ownedItems == null){
				alert("Store unavailable", "Check your internet connection");
				return 0;
			}
			// RESPONSE_CODE 3 shows the billing-unavailable message, and any other code except 0
			// shows store unavailable.
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 3){
				alert("Billing unavailable", "You may need to update your Google Play application");
				return 0;
			}
			if (response != 0){
				alert("Store unavailable", "Check your internet connection");
				return 0;
			}
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			String restored = "";
			int n = 0;
			// Skus without a display name in inappconvertskulist are ignored. Once hashp is full,
			// the remaining skus are skipped.
			for (String sku : ownedSkus){
				if (n < max){
					String s = convertsku(sku);
					if (s != null){
						// Owned consumables are consumed instead of restored, and they are not
						// counted.
						if (isconsumable(sku)){
							consume(sku);
							continue;
						}
						if (n > 0){
							restored += '\n';
						}
						restored += s;
						// The hash is taken over the display name s, not the store sku.
						hashp[n++] = crc(s);
					}
				}
			}
			if (n == 0){
				alert("Restore failed", "No previous purchases found");
				return 0;
			}
			alert("Restored purchases", restored);
			return n;
		} catch (Throwable e){
			alert("Unknown error", "Please try again later.");
			return 0;
		}
	}
}
