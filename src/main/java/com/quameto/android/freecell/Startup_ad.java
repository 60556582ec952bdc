/*
 * Runs the start screen: onCreate sets up the crash reporter and the layout, runs
 * checkJustUpdated, then wires the buttons and links. checkJustUpdated compares the saved version
 * code with the installed one. On a change it deletes stored .stacktrace files, saves the new
 * version and may show the manifest's whats_new text. Otherwise it may offer to send a crash
 * report. Play shows a progress dialog and then posts the launch of the activity named by the
 * gameName metadata. Options works out a card size from the screen width and passes it, with
 * PREFIX, to Preferences_ad.
 */
package com.quameto.android.freecell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;

public class Startup_ad extends Activity  {
	public static String PREFIX = "freecell";
	private static final int DIALOG_START = 1;
    private static boolean started = false;
	private Button playButton;
	private Button rulesButton;
	private Button optionsButton;
	
	private Context ctx;
	private Startup_ad _activity;
 	private String gameName;
 	private ImageView twitterIcon;
 	private ImageView facebookIcon;
 	private boolean _isFreecellCardset = false;
 	private boolean _isBackPresent = true;
	private int CARD_WIDTH;
	private int CARD_HEIGHT;
	private int cardsId;
    private ErrorReporter reporter; 
    static String FilePath;

	/**
	 * Returns bare file names, not paths, of files ending in ".stacktrace" in the FilePath
	 * directory, so FilePath must be assigned before this runs.
	 */
	private String[] GetErrorFileList(){
		File dir = new File(FilePath+"/");
		// Filter for ".stacktrace" files
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}};
		return dir.list(filter);

	}
	/**
	 * A missing "version" preference reads as 0, so a first install takes the update branch just
	 * like a real upgrade. Any exception in the try block, including absent metadata, is swallowed
	 * and no dialog appears.
	 */
	public void checkJustUpdated(){
		
		final SharedPreferences prefs = 
	        PreferenceManager.getDefaultSharedPreferences(this);
	    // get the saved version
	    final int savedVersion = prefs.getInt("version", 0);
	    try{
	    PackageInfo info = 
	    		getPackageManager().getPackageInfo(getPackageName(), 0);
	    final int currentVersion = info.versionCode;
	    if (currentVersion != savedVersion) {
	    	// version has changed
	    	// run tasks that must run at each update Here
	    	// clear stored errors
			FilePath = ctx.getFilesDir().getAbsolutePath();
			String[] ErrorFileList = GetErrorFileList();
			for (String curString: ErrorFileList){
				// The list holds names only, so each one is joined with FilePath before deletion.
				File curFile = new File(FilePath+"/"+curString);
				curFile.delete();
			}
	    	// commit writes synchronously, so on the next launch the versions match and control
	    	// reaches the crash-report branch instead.
	    	SharedPreferences.Editor e = prefs.edit();
	        e.putInt("version", currentVersion);
	        // to notify to start the game again after show what's New
	        e.putBoolean("PREFIX + restartReq", true);
	        e.commit();

	        ActivityInfo ai = getPackageManager().getActivityInfo(
		    		getComponentName(), PackageManager.GET_META_DATA);
	        String whatsNew = ai.metaData.getString("whats_new");
	        Spanned whatsNewHtml = Html.fromHtml(ai.metaData.getString("whats_new"));
	        // Show the dialog.
	        if(whatsNew.length()>2)
		        new AlertDialog.Builder(this).setMessage(whatsNewHtml)
		        .setTitle(getString(R.string.whatsNew)).setPositiveButton(getString(R.string.okBut), null)
		        .setIcon(R.drawable.icon)
		        .create().show();
	        
	    } else if(D.CRASH_REPORT && reporter.bIsThereAnyErrorFile()) {
	        // Show a dialog to send the crash report
	        new AlertDialog.Builder(this)
	        .setTitle(getString(R.string.sendError))
	        .setMessage(getString(R.string.sendCrash))
	        .setPositiveButton(getString(R.string.okBut), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	        		// Both buttons call CheckErrorAndSendMail with the same context; only the flag
	        		// differs: true for OK, false for cancel.
	        		reporter.CheckErrorAndSendMail(ctx, true);
	        }}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	reporter.CheckErrorAndSendMail(ctx, false);
	                dialog.dismiss();
	                }
	            }).show();
	        
	    }
	    } catch (Exception e){}
}
	
	/**
	 * Builds the class name from getPackageName() plus the gameName metadata. For example, package
	 * name "p.q" and gameName "X" load class "p.q.X", which is then started as an activity.
	 */
	void startGame() {
	     ActivityInfo ai = null;
		try {
			ai = getPackageManager().getActivityInfo(
			 	    getComponentName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
        gameName = ai.metaData.getString("gameName"); 

		Class<?> clazz = null;
		try {
			clazz = Class.forName(getPackageName()+"."+gameName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		startActivity(new Intent(this, clazz));		
	}
	/**
	 * The launch is posted so the progress dialog can appear before startGame runs. finish()
	 * removes this screen from the back stack.
	 */
	public void jumpGame() { 
        // started is static, so the value outlives this activity instance for the life of the
        // process.
        started = true;

        // showDialog goes through onCreateDialog, which builds the progress dialog for
        // DIALOG_START.
        showDialog(DIALOG_START);

        // Use a handler to run a simple task after the message has
        // been displayed.
       (new Handler()).post(new Runnable() {
             public void run() {
                 startGame();
                 finish();
             }
        });
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;

        switch (id) {
        case DIALOG_START:
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.starting));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            break;
        }
        return dialog;
    }
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     // ctx and _activity both refer to this activity; the anonymous listeners use _activity as the
     // Intent context because inside them "this" is the listener.
     ctx = this;
     reporter = ErrorReporter.getInstance();
     // The reporter must be initialised before checkJustUpdated, which may call
     // bIsThereAnyErrorFile and CheckErrorAndSendMail on it.
     reporter.Init(ctx);
     _activity = this;
     setContentView(R.layout.startup);
     ImageView logo = (ImageView)findViewById(R.id.money);
     playButton = (Button)findViewById(R.id.play);
     rulesButton = (Button)findViewById(R.id.rules);
     optionsButton = (Button)findViewById(R.id.home);
     twitterIcon = ((ImageView)findViewById(R.id.twitter));
     facebookIcon = ((ImageView)findViewById(R.id.facebook));
     logo.setImageResource(R.drawable.money);
     TextView ad = (TextView)findViewById(R.id.ad);
     // Called before any listener is attached, so an update or crash dialog opens over the start
     // screen as it first appears.
     checkJustUpdated();
   try {
     PackageManager pm = getPackageManager();
     PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
  
     // The version string resource is a format string that receives versionName.
     String version = String.format(getString(R.string.version), 
    		 pi.versionName);
    ((TextView)findViewById(R.id.version)).setText(version);
	((TextView)findViewById(R.id.copyright)).setText(R.string.copyright);
   } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
	}
   ad.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		try{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Games Ltd.\""));
        startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
   });
   // The package name goes into each social link as its id query parameter.
   final String myName = getPackageName();
   twitterIcon.setOnClickListener(new View.OnClickListener() {
   	@Override
   	public void onClick(View v) {
   		Intent i = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse("http://ext.examplegames.example/twitter?id="+myName));
		startActivity(i);

   	}
   });
   facebookIcon.setOnClickListener(new View.OnClickListener() {
   	@Override
   	public void onClick(View v) {
   		Intent i = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse("http://ext.examplegames.example/facebook?id="+myName));
		startActivity(i);

   	}
   });
   playButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			jumpGame();
			
		}});
   rulesButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(_activity, Help.class));
		}});
   optionsButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Card size is recomputed on every click from the current display metrics, before the
			// extras below read CARD_WIDTH, CARD_HEIGHT and cardsId.
			initCardGraphics();
		    // Card backs are not offered for these games
		    if(PREFIX.equals("allinrow") || 
			PREFIX.equals("cheops") ||
			PREFIX.equals("fifteenpuzzle") ||
			PREFIX.equals("freecell") ||
			PREFIX.equals("pyramid") ||
			PREFIX.equals("selectivecastle") ||
			PREFIX.equals("strategy")){
		    	// Nothing sets this back to true, so once cleared it stays false for the rest of
		    	// this activity's life.
		    	_isBackPresent = false;
		    }
			Intent i = new Intent(_activity, Preferences_ad.class);
			i.putExtra("BACKS_PRESENT", _isBackPresent);
			i.putExtra("CARD_WIDTH", CARD_WIDTH);			
			i.putExtra("CARD_HEIGHT", CARD_HEIGHT);
			i.putExtra("CARDSET", cardsId);			
			i.putExtra("PREFIX", PREFIX);
		    startActivity(i);		 
		}
	});
   }

	/**
	 * Maps screen width in pixels to a size index from 0 (wider than 730) to 5 (306 to 330), or -1
	 * at 305 or less. For example, a width of 480 fails the test against 490 but passes the one
	 * against 457, giving 3.
	 */
	public int getResolutionIndex(){
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return  (metrics.widthPixels>730)?0:(
				(metrics.widthPixels>681)?1:(
				(metrics.widthPixels>490)?2:(
				(metrics.widthPixels>457)?3:(
				(metrics.widthPixels>330)?4:(
				(metrics.widthPixels>305)?5:-1)))));
	}

	public void initCardGraphics(){
		int[] cardResIdForResolution = new int[]
				{R.drawable.cards0,
				R.drawable.cards1,
				R.drawable.cards2,
				R.drawable.cards3,
				R.drawable.cards4,
				R.drawable.cards5 };
		int i = getResolutionIndex();
		// Screens of 305 pixels or less take the smallest cards.
		if (i == -1)
			i = cardResIdForResolution.length - 1;
	    // Sets _isFreecellCardset for these prefixes; no code here clears it.
	    if(PREFIX.equals("busyaces") || 
		PREFIX.equals("fifteenpuzzle") ||
		PREFIX.equals("freecell") ||
		PREFIX.equals("selectivecastle") ||
		PREFIX.equals("strategy")){
	    	_isFreecellCardset = true;
	    }

		// Without the freecell cardset only the even-indexed sizes are used
		if(!_isFreecellCardset)
			i &= ~1;
		cardsId = cardResIdForResolution[i];

		// The width and height chosen here are what the options screen receives as CARD_WIDTH and
		// CARD_HEIGHT for the selected drawable.
		switch (cardsId) {
		//90*135
		case R.drawable.cards0: 
			CARD_WIDTH = 90;
			CARD_HEIGHT = 135;
			break;
		//84*129
		case R.drawable.cards1: 
			CARD_WIDTH = 84;
			CARD_HEIGHT = 129;
			break;
		//60*90
		case R.drawable.cards2: 
			CARD_WIDTH = 60;
			CARD_HEIGHT = 90;
			break;
	   //56*86
		case R.drawable.cards3: 
			CARD_WIDTH = 56;
			CARD_HEIGHT = 86;
			break;
		//40*60
		case R.drawable.cards4: 
			CARD_WIDTH = 40;
			CARD_HEIGHT = 60;
			break;
	    //37*57
		case R.drawable.cards5: 
			CARD_WIDTH = 37;
			CARD_HEIGHT = 57;
			break;
		default: break;
		}
	}
}
