/*
 * Hosts the game: a ScreenSwitcher holds the menu and game screens, and the listeners move between
 * them. A menu tap starts the game at the chosen level and picture and slides left. A finished
 * game, or back, resets the menu's animations and slides right to the menu. Sound is muted in
 * onPause and unmuted in onResume unless the keyguard is locked; an unlock receiver, registered
 * from onStart to onStop, calls onResume so music comes back after unlocking. Activity-private
 * preferences hold the stars, the install date and whether to ask for a rating, which back on the
 * menu offers three days after install.
 */
package com.brarezo.myfirstsliderinvaders;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;

public class MyFirstSlider extends Activity 
{
	private static final int MENU_SCREEN = 0;
	private static final int GAME_SCREEN = 1;
	private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p="; 
	private static final String MOREGAMES = "http://studio.example/android/";
	/**
	 * 3 * 24 * 3600 * 1000 = 259,200,000 ms, which fits in int arithmetic.
	 */
	private static final long RATE_THIS_APP_POPUP_DELAY = 3 * 24 * 3600 * 1000;
	private static final String INSTALL_DATE = "InstallDate";
	private static final String SHOW_RATE_POPUP = "ShowRatePopup";
	private static final boolean FUHU = false;
	private static final boolean INTERNAL_MORE_GAMES = false;

	private ScreenSwitcher mSwitcher;
	private MenuScreen mMenuSc;
	private SliderScreen mGameSc;
	private WebView mMore;
	private ProgressBar mLoading;
	private int mButtonClickedSnd;
	private Handler mMoreHandler;
	private BroadcastReceiver mUnlockedReceiver;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // listener for unlocking after music has been muted when screen is locked
        mUnlockedReceiver = new BroadcastReceiver() 
        {
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				// Reuses onResume's check, so music only comes back if the keyguard is gone.
				MyFirstSlider.this.onResume();
			}
		};
        
        SoundManager.init(this);
        mButtonClickedSnd = SoundManager.load(getApplicationContext(), R.raw.button);
    	
        mSwitcher = findViewById(R.id.switcher);
        mMore = findViewById(R.id.more);
        mLoading = findViewById(R.id.loading);
        
        // These preferences are private to this activity. Every call below uses the same store.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The array order must match MENU_SCREEN (0) and GAME_SCREEN (1), which are passed to
        // switchScreen.
        mSwitcher.mScreens = new Screen[] {mMenuSc = new MenuScreen(mSwitcher), 
        								   mGameSc = new SliderScreen(mSwitcher)};
        
		WebViewClient cl = new WebViewClient()
		{

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				Uri uri = Uri.parse(url);
				// Store links are opened through goToApp with their "id" parameter. Returning
				// false lets the WebView load every other link itself.
				if ("market.android.com".equals(uri.getHost()))
				{
					String appId = uri.getQueryParameter("id");
					MyFirstSlider.this.goToApp(appId);
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				MyFirstSlider.this.mLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) 
			{
				MyFirstSlider.this.mLoading.setVisibility(View.INVISIBLE);
			}
		};
		
		mMore.setWebViewClient(cl);
		
		// The message bundle carries a View visibility under "viz"; showing the view first loads
		// the website address.
		mMoreHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				int viz = msg.getData().getInt("viz");
				if (viz == View.VISIBLE)
				{
					MyFirstSlider.this.mMore.loadUrl(MyFirstSlider.this.getString(R.string.website_uri));
				}
				MyFirstSlider.this.mMore.setVisibility(viz);
			}	
		};
		
        mMenuSc.setListener(new NavigationListener()
        {
			@Override
			public void onButtonPressed(int screenNumber) 
			{
				SoundManager.play(mButtonClickedSnd);
				if (screenNumber == -1)
				{
					// more games button
					MyFirstSlider.this.showMoreGames();
				}
				else
				{
					// The game is set up with the menu's current level and the tapped picture
					// before the switch, so it is ready when it slides in.
					MyFirstSlider.this.mGameSc.startGame(MyFirstSlider.this.mMenuSc.getLevel(), screenNumber);
					MyFirstSlider.this.mSwitcher.switchScreen(GAME_SCREEN, ScreenSwitcher.SLIDE_LEFT);
				}
			}

			@Override
			public void onBack() 
			{
			}
        });
        
        mGameSc.setListener(new NavigationListener()
        {
			@Override
			public void onButtonPressed(int screenNumber) 
			{
				SoundManager.play(mButtonClickedSnd);
				// model <screenNumber> completed at the selected level
				MyFirstSlider.this.mMenuSc.levelCompleted(MyFirstSlider.this.getPreferences(MODE_PRIVATE), screenNumber);
				// Fresh animations with a start offset make the menu rows slide in after the
				// switch has ended.
				MyFirstSlider.this.mMenuSc.reset();
				MyFirstSlider.this.mSwitcher.switchScreen(MENU_SCREEN, ScreenSwitcher.SLIDE_RIGHT);
			}

			@Override
			public void onBack() 
			{
				SoundManager.play(mButtonClickedSnd);
				// user pressed <back> to return to menu screen
				MyFirstSlider.this.mMenuSc.reset();
				MyFirstSlider.this.mSwitcher.switchScreen(MENU_SCREEN, ScreenSwitcher.SLIDE_RIGHT);
			}
        });
        
        mMenuSc.loadPrefs(prefs);
        
        // -1 marks a missing date, so the first install time is stored once and never overwritten.
        if (prefs.getLong(INSTALL_DATE, -1) == -1)
        {
	        // store install date
	        SharedPreferences.Editor edit = prefs.edit();
	        edit.putLong(INSTALL_DATE, System.currentTimeMillis());
	        edit.commit();
        }
    }
    
    @Override
    protected void onDestroy()
    {
    	SoundManager.unload(mButtonClickedSnd);    	
    	SoundManager.stopMusic();
    	try
    	{
    		// A failure in release must not keep super.onDestroy from running.
    		mSwitcher.release();
    	}
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
		if (SoundManager.isMuted())
		{
        	KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        	//if the keyguard is not locked, auto-start the music
        	if (!myKM.inKeyguardRestrictedInputMode())
        	{
        		SoundManager.unmute();
        	}
		}
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
		SoundManager.mute();
    }
    
    @Override
	protected void onStart() 
    {
    	// Paired with the unregister in onStop; unregistering a receiver that is not registered
    	// throws.
    	registerReceiver(mUnlockedReceiver, new IntentFilter("android.intent.action.USER_PRESENT"));
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		unregisterReceiver(mUnlockedReceiver);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Keys are ignored during a screen switch, so back cannot start a second switch.
		if (mSwitcher.isAnimating())
		{
			return false;
		}
		SoundManager.play(mButtonClickedSnd);
		// A repeat count of 0 keeps a held back key from acting more than once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			Screen sc = mSwitcher.getCurrentScreen();
			// The web view closes first, then the game returns to the menu; on the menu, back
			// closes the app.
			if (mMore.getVisibility() == View.VISIBLE)
			{
				hideMoreGames();
				return true;
			}
			else if (sc == mGameSc)
			{
				sc.back();
				return true;
			}
			onCloseApp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }
    
    private void hideMoreGames()
	{
	}
    
    @TargetApi(7)
	private void setupWebView()
	{
    	WebSettings settings = mMore.getSettings();
    	try
    	{
			// Probes for the method by reflection; it throws NoSuchMethodException where the
			// platform lacks it.
			WebSettings.class.getMethod("setLoadWithOverviewMode", boolean.class);
			settings.setLoadWithOverviewMode(true);
    	}
    	catch (NoSuchMethodException e)
    	{
    		Log.w("WebView", "Does not support setLoadWithOverviewMode (API Level < 7");
    	}
    	settings.setUseWideViewPort(true);
	}
    
    private void showMoreGames()
    {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MOREGAMES)));
    }
    
    private void goToApp(String appId)
    {
		Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + appId));
		// Checks that some activity can open the market link, since startActivity would throw with
		// none.
		List<ResolveInfo> l = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		if (l.size() > 0)
		{
			startActivity(i);
		}
		else
		{
			Toast.makeText(this, R.string.marketNotFound, 1000).show();
		}    	
    }
    
    private void clearRatePrefs()
    {
    	// With the date removed, the next onCreate stores a new one and restarts the three-day
    	// wait.
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor edit = prefs.edit();
    	edit.remove(INSTALL_DATE);
    	edit.commit();
    }
    
    private void onCloseApp()
    {
    	// Asks for a rating first once the delay since the install has passed, until "yes" or "no".
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	long now = System.currentTimeMillis();
    	// A missing date defaults to now, giving a gap of 0 and no popup. Installed four days ago,
    	// the gap is 345,600,000 > 259,200,000, so the dialog is shown.
    	if (prefs.getBoolean(SHOW_RATE_POPUP, true) && now - prefs.getLong(INSTALL_DATE, now) > RATE_THIS_APP_POPUP_DELAY)
    	{
    		showDialog(0);
    	}
    	else
    	{
    		finish();
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
    	// The dialog cannot be cancelled, so one of the three buttons must be pressed and each one
    	// finishes the activity. "Yes" and "no" turn the question off; "later" leaves it on for
    	// the next exit.
    	return new AlertDialog.Builder(this)
        .setTitle(R.string.rateTitle)
        .setIcon(android.R.drawable.star_on)
        .setMessage(R.string.rateText)
        .setCancelable(false)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            	SharedPreferences.Editor edit = prefs.edit();
            	edit.putBoolean(SHOW_RATE_POPUP, false);
            	edit.commit();
            	MyFirstSlider.this.goToApp(MyFirstSlider.this.getResources().getString(R.string.full_app));
            	MyFirstSlider.this.finish();
            }
        })
        .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() 
        {

			public void onClick(DialogInterface dialog, int which) 
			{
            	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            	SharedPreferences.Editor edit = prefs.edit();
            	edit.putBoolean(SHOW_RATE_POPUP, false);
            	edit.commit();
				MyFirstSlider.this.finish();
			}
		})
		.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	MyFirstSlider.this.finish();
            }
        })
        .create();   	
    }
}
