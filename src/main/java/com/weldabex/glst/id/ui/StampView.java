/*
 * Hosts a JavaScript-enabled web view and turns page navigations into native actions. Any URL that
 * starts with the prefix from AppDataManager is read by StampWebClient as a command, such as
 * dialling, sharing, opening settings, or opening and closing pages. Opening and closing pages
 * keep four stacks in the AppDataManager singleton in step. initView pushes the view, setActivity
 * pushes the activity, and showPage pushes the page info and animation before it starts a new
 * activity. dismissPage pops all four. setActivity must run before any page loads, because the
 * client and the command handlers use _parent.
 */
package com.weldabex.glst.id.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.weldabex.glst.id.ESLog;
import com.weldabex.glst.id.R;
import com.weldabex.glst.id.activity.StampActivity;
import com.weldabex.glst.id.manager.AppDataManager;
import com.weldabex.glst.id.util.CommonUtil;
import com.weldabex.glst.id.web.EchossJSInterface;
import com.onetwocm.echoss.service.sdk.StampBaseWebView;

import org.json.JSONObject;

import java.net.URLDecoder;

public class StampView extends FrameLayout {
	public StampBaseWebView 	_webView;
	public StampWebClient 		_stampWebClient;
	private JsResult 			_result = null;
	public StampActivity 		_parent = null;
	/**
	 * The text handed to the page's getparams callback.
	 */
	private String 				_params = "";	
	private String 				_animationType = "";
	/**
	 * Set once by either dismiss method, and never reset. It makes later dismiss calls and onPrev
	 * do nothing.
	 */
	private Boolean 			_isDismiss = false;
	protected Context 			_context;
	CallbackManager            callbackManager;
	ShareDialog                shareDialog;

	/**
	 * The activity that showPage starts. When this is null, StampActivity is started instead.
	 */
	Class<? extends Activity> _activityClass = null;

	public StampView(Context context){
		super(context);
		
		_context = context;
		
		// Every constructor passes null, so initView always creates a new web view and adds it as
		// a full-size child.
		initView(null);
	}
	public StampView(Context context, AttributeSet attr){
		super(context, attr);
		
		_context = context;
		
		initView(null);
	}

	public StampView(Context context, AttributeSet attr, int defStyle){
		super(context, attr, defStyle);
		
		_context = context;
		
		initView(null);
	}

	public void loadUrl(String url) {
		CommonUtil.loadUrlToWebView(_context, _webView, url);
	}

	@SuppressLint ( { "NewApi", "SetJavaScriptEnabled", "ClickableViewAccessibility" } )
	public void initView(StampBaseWebView webView) {
		// A web view passed in is only configured, not added to this layout, so placing it is left
		// to the caller.
		if (webView != null) {
			_webView = webView;	
		} else {

			_webView = new StampBaseWebView(getContext());
			addView(_webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		
		DisplayMetrics metrics =  new DisplayMetrics();  
		WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		defaultDisplay.getMetrics(metrics);

		_webView.init(metrics);
		_webView.setClientID("YOUR_CLIENT_ID");
		_webView.setclientSecret("YOUR_CLIENT_SECRET");
		_webView.setBackgroundColor(Color.WHITE);
		
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		_webView.setLeft(size.x);
		
		_webView.setScrollbarFadingEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setAlwaysDrawnWithCacheEnabled(true);
		
		_webView.setFocusable(true);
		_webView.setFocusableInTouchMode(true);
		_webView.setVerticalScrollbarOverlay(false);

		_webView.getSettings().setAppCacheMaxSize( 1 );

		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);

		webSettings.setLoadsImagesAutomatically(true);

		webSettings.setUseWideViewPort(true);

		// Pages never come from the cache, and onPageFinished also clears the cache after each
		// load.
		webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
		
		// Only API 19 exactly gets software rendering. Every other level keeps its default layer
		// type.
		if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT )
		{
			_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StampBaseWebView.setWebContentsDebuggingEnabled(true);
        }

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// This setting exists only from API 16, hence the version check.
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}

		// Calling initView again reuses the existing client instead of making a new one.
		if ( _stampWebClient == null )
		{
			_stampWebClient = new StampWebClient(_context, AppDataManager.getInstance().getPrefix());
		}
		_webView.setWebViewClient(_stampWebClient);

		_webView.setDrawingCacheEnabled(true);
		_webView.setAlwaysDrawnWithCacheEnabled(true);
		_webView.setAnimationCacheEnabled(true);
		_webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

		// The page's JavaScript reaches EchossJSInterface through the global name Android.
		_webView.addJavascriptInterface(new EchossJSInterface(_context, _webView), "Android");		
		_webView.requestFocus(View.FOCUS_DOWN);
		_webView.setAllowingTouchPointCount(2);
		
		// Each initView call pushes one more entry. popView in dismissPage or dismissPushActivity
		// balances it.
		AppDataManager.getInstance().pushView(this);		
	}

	public void setActivity(StampActivity activity) {
		_parent = activity;
		AppDataManager.getInstance().pushActivity(_parent);
	}

	public void setParams(String params)
	{
		ESLog.d("setParams() : " + params);

		_params = params;
	}
	
	public void setAnimation( String animationType )
	{
		_animationType = animationType;		
	}

	/**
	 * Asks the page to run its own onPrev handler, unless a dismissal has already begun.
	 */
	public void onPrev()
	{
		if(_isDismiss)
		{
			return;
		}
				
		_webView.loadUrl("javascript:onPrev();");
	}
	
	public void refresh()
	{
		ESLog.d("webView URL " + _webView.getUrl());
		
		// The reset runs only once a page has been loaded, that is, when getUrl is not null.
		if ( _webView.getUrl() != null )
		{
			ESLog.d("doReset");
			
			_webView.loadUrl("javascript:onResetPage();");
		}
	}

	public void onPush()
	{
		try{
			// Any exception from the load is swallowed, so this call never fails the caller.
			_webView.loadUrl("javascript: getPushMessages();");
		}catch(Exception e){}

	}
	
	public void onFinish()
	{		
		if ( _result != null )
		{
			_result.cancel();
		}
		
		_result = null;		
	}
	
	public void setActivityClass(Class<? extends Activity> activityClass) {
		_activityClass = activityClass;
	}
	
	/**
	 * Splits everything after the first '?' on '&'. For example, prefix + "getparams?cb&x=1" gives
	 * ["cb", "x=1"]. With no '?', indexOf gives -1, so the whole URL is split.
	 */
	private String[] getSplitStringsFrom(String urlString) {
		int start = urlString.indexOf("?") + 1;
		String paramsString = urlString.substring(start);
		String strings[] = paramsString.split("&");
		
		return strings;
	}		

	private String getSplitUrlsFrom(String urlString) {
		int start = urlString.indexOf("?") + 1;
		String url = urlString.substring(start);

		return url;
	}	

	public void showPage(String url, String params, String animationType) {
		AppDataManager.getInstance().pushPageInfo(url, params);
		AppDataManager.getInstance().pushAnimation( animationType );
		ESLog.d("showPage - URL : " + url + "\n\t\tAnimation Type : " + animationType + "\n\t\tParams : " + params);
		Intent intent = new Intent();
		
		if ( this._activityClass != null )
		{
			intent.setClass(_parent, _activityClass);
		}else{
			intent.setClass(_parent, StampActivity.class);
		}		
		
		intent.putExtra("loadUrl", url);
		intent.putExtra("params", params);
		intent.putExtra("animationType", animationType);
		
		// The started activity reports back through removePage, which sets RESULT_OK with
		// stampReturnUrl and stampReturnType when a return URL is given.
		_parent.startActivityForResult(intent, 2000);
	}
	
	public void removePage(String returnUrl) {
		_webView.clearHistory();
		_webView.clearFormData();

		_webView.clearCache(true);
		_webView.loadUrl("about:blank");
		// After this, _webView is null, so nothing that touches it may be called on this view
		// again.
		_webView.destroy();
		_webView = null;
		
		// Precondition: the view must have been created with an Activity context.
		Activity parent = (Activity)_context;
		// With a null returnUrl, no result is set, so the caller gets the activity's default
		// result.
		if   ( returnUrl != null )
		{
			Intent intent = parent.getIntent();
			intent.putExtra("stampReturnUrl", returnUrl);
			intent.putExtra("stampReturnType", "reload");
			
			parent.setResult(Activity.RESULT_OK, intent);
		}

		parent.finish();
	}
	
	public void dismissPage(final String returnUrl)
	{
		if ( _isDismiss == true )
		{
			return;
		}

		_isDismiss = true;
				
		// The pops run in the same order as the pushes in showPage, initView and setActivity,
		// which keeps every stack one entry per open page.
		AppDataManager.getInstance().popPageInfo();
		AppDataManager.getInstance().popView();
		AppDataManager.getInstance().popActivity();		
		
		String animationType = AppDataManager.getInstance().popAnimation();
		if ( animationType != null && animationType.equals("fromRight") )
		{
			Display display = _parent.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			// Slides the web view right by the full display width in pixels over 600 ms.
			ObjectAnimator sliderAnim =  ObjectAnimator.ofFloat(_webView, "translationX", 0, size.x );       
			sliderAnim.setDuration(600);
			sliderAnim.start();
			
			// Removing after 650 ms lets the 600 ms slide finish first. Any other animation type,
			// null included, removes at once.
			new Handler().postDelayed(new Runnable() {
		         @Override
		         public void run() {
		        	 removePage(returnUrl);
		         }
		    }, 650);
		}else{
			removePage(returnUrl);	
		}
	}	

	public void dismissPushActivity()
	{
		if ( _isDismiss == true )
		{
			return;
		}

		_isDismiss = true;

		// Only the view and activity stacks are popped here. The page-info and animation stacks
		// are left as they are.
		AppDataManager.getInstance().popView();
		AppDataManager.getInstance().popActivity();	
		
		removePage(null);
	}
	
	public void showFBShare(String shareurl){
		Log.d("ShareButton","눌렸음");

		// getPackageInfo throws NameNotFoundException when the package is absent, so this check is
		// false without that app. In that case the store listing opens instead.
		boolean fbInstalled = appInstalledOrNot("com.facebook.katana");
		if(fbInstalled) {
			callbackManager = CallbackManager.Factory.create();
			shareDialog = new ShareDialog(_parent);
			//shareDialog 생성이 가능한 상태인지 체크하는 부분
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				ShareLinkContent share = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(shareurl))
						.build();
				shareDialog.show(share, ShareDialog.Mode.NATIVE);
			}

		}
		else{
			_parent.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.facebook.katana")));
		}

	}

	public void showSMS(String title, String message) {
		Log.d(title, message);

		Uri smsUri = Uri.parse("smsto:");
		// SENDTO with a bare smsto: URI opens an SMS composer with no recipient. The body is a
		// fixed invitation sentence with the title in quotes and the message on the next line.
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
		intent.putExtra("sms_body", "Download GetStamp Anda untuk mendapatkan hadiah di \"" + title + "\"!\n" + message);

		_parent.startActivity(intent);
	}

	public void showEmail(String title, String message) {
		Log.d(title, message);

		Uri emailUri = Uri.parse("mailto:");
		// The mail composer opens with no recipient, and the same invitation text goes in as the
		// body.
		Intent intent = new Intent(Intent.ACTION_SENDTO, emailUri);
		intent.putExtra(Intent.EXTRA_TEXT, "Download GetStamp Anda untuk mendapatkan hadiah di \"" + title + "\"!\n" + message);

		_parent.startActivity(intent);
	}

	public boolean appInstalledOrNot(String uri) {
		PackageManager pm = _parent.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}



	// WebViewClient 정의 클래스
	public class StampWebClient extends WebViewClient {
		/**
		 * Both arguments are ignored. The prefix is always read fresh from AppDataManager.
		 */
		public StampWebClient(Context context, String prefix) {
			
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each load start calls back into the parent activity, so _parent must be set before
			// the first load.
			_parent.pageLoadWithAnimation();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished( WebView view, String url )
		{
			super.onPageFinished(view, url);

			view.clearCache(true);
		}		
		
		@SuppressLint("DefaultLocale")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ESLog.d("StampView [" + view.getUrl() + "] REQUEST : " + url);
			if ( !url.startsWith( AppDataManager.getInstance().getPrefix() ) && !url.startsWith("intent://") )
			{			    
			    return super.shouldOverrideUrlLoading(view, url);
			}else if(url.startsWith("intent://")){
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clearing the component and the selector, and adding BROWSABLE, makes the
					// intent resolve by its action and data rather than naming an app's component
					// directly. Parse or start failures are printed and swallowed.
					intent.setComponent(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						intent.setSelector(null);
					}

					_parent.startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}		
			
			String realUrl = url.replaceFirst(AppDataManager.getInstance().getPrefix(), "");
		
			// Only the command name is lowercased, so matching is case-insensitive. The arguments
			// are still read from the original url, which keeps their case.
			realUrl = realUrl.toLowerCase();
			if (realUrl.startsWith("initjscontext")) {
				ESLog.d("callbackInitJavaScriptContext();");
				view.loadUrl("javascript:callbackInitJavaScriptContext();");
				return true;
			}else if (realUrl.startsWith("getparams")) {
				String params[] = getSplitStringsFrom(url);				
				// The callback name must be word characters, '$' or '.', such as "app.onParams".
				// Otherwise the request is dropped.
				if ( params.length < 1 || !params[0].matches("[\\w$.]+") )
				{
					return true;
				}
	
				// the params as a script string; % is escaped too, as a javascript: URL is percent-decoded
				String loadUrl = "javascript:" + params[0] + "(" + JSONObject.quote(_params).replace("%", "%25") + ")";		

				ESLog.i("getParams : " + loadUrl);
				view.loadUrl(loadUrl);
				
				return true;
			}else if (realUrl.startsWith("callphone")) {
				String params[] = getSplitStringsFrom(url);
				// The first query part is used as the number, and the dialer opens with it filled
				// in.
				Uri callUri = Uri.parse("tel:" + params[0]);
				Intent intent = new Intent(Intent.ACTION_DIAL, callUri);
				_parent.startActivity(intent);		
				
				return true;
			}else if (realUrl.startsWith("showouterbrowser")) {
				String params[] = getSplitStringsFrom(url);			
				if ( params.length < 1 )
				{
					return true;
				}
	
				String loadUrl = params[0];
				for ( int i = 1; i < params.length; ++i)
				{
					loadUrl += "&" + params[i];
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loadUrl));
				_parent.startActivity(intent);				
				
				return true;
			}else if (realUrl.startsWith("exit")) {
				Activity activity = (Activity) _context;

				activity.moveTaskToBack(true);
				activity.finishAffinity();
				android.os.Process.killProcess(android.os.Process.myPid());

			} else if(realUrl.startsWith("playsound")) {//여기서 사운드 체크...

				// The sound plays unless the saved setMute value is "Y".
				if(!AppDataManager.getInstance().loadData("setMute").equals("Y")){//환경설정에서 무음으로 해놓으면... 사운드 플레이 x
					Log.d("에코스 사운드 :", AppDataManager.getInstance().loadData("setMute"));
					MediaPlayer mp = MediaPlayer.create(_parent, R.raw.stamp_sound);
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							// Each player is released when it finishes, so every sound gets its
							// own short-lived player.
							player.release();
						}
					});
					mp.start();
				}

				return true;

			}else if(realUrl.startsWith("onpush")) {
				// These commands only store the pushYn flag as Y or N.
				AppDataManager.getInstance().saveData("pushYn", "Y");
				
				return true;
				
			}else if(realUrl.startsWith("offpush")) {
				AppDataManager.getInstance().saveData("pushYn", "N");
				
				return true;

			}else if (realUrl.startsWith("requestlocationpermission")) {
				_parent.requestLocationPermission();

				return true;
			}else if ( realUrl.startsWith("showlocationsetting") ) {
				Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				_parent.startActivity(myIntent);

				return true;
		} else if (realUrl.startsWith("dismisspage")) {
			// A null return URL means the closing page sets no result.
			dismissPage(null);
			return true;
		} else if (realUrl.startsWith("showpage")) {
			String loadUrl = getSplitUrlsFrom(url);
			// "none" is not "fromRight", so dismissing this page later removes it at once without
			// the slide.
			showPage(loadUrl, "none", "none");
			return true;
		} else if (realUrl.startsWith("terminateapp")) {
			_parent.terminateApplication();
			return true;
		} else if (realUrl.startsWith("callfacebook")) {
			Log.d("callFacebook", realUrl);

			String params[] = getSplitStringsFrom(url);
			if (params.length < 2) {
				return true;
			}

			// The share URL is the second query part, and the first is ignored. With fewer than
			// two parts, nothing happens.
			String shareurl = URLDecoder.decode(params[1]);// FB
			showFBShare(shareurl);


			return true;


		} else if (realUrl.startsWith("callsms")) {
			Log.d("callSMS", realUrl);

			String params[] = getSplitStringsFrom(url);
			if (params.length < 2) {
				return true;
			}
			// 파라미터를 직접 decode 한다.
			String title = URLDecoder.decode(params[0]);
			String message = URLDecoder.decode(params[1]);
			showSMS(title, message);

			return true;
		} else if (realUrl.startsWith("callemail")) {
			Log.d("callEmail", realUrl);

			String params[] = getSplitStringsFrom(url);
			if (params.length < 2) {
				return true;
			}
			// 파라미터를 직접 decode 한다.
			String title = URLDecoder.decode(params[0]);
			String message = URLDecoder.decode(params[1]);
			showEmail(title, message);

			return true;

		}
			
			// A prefixed URL with no matching command falls back to the default handling.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}		
}
