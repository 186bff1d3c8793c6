/*
 * Extends the platform NativeActivity so the native engine gets immersive full-screen mode, a
 * screen that stays on, input-device removal notices, activity results and console-service setup,
 * all chosen by the device label that getModel derives from Build.MODEL. onCreate starts FileTask,
 * which copies the bundled assets to /sdcard/Content/ when a stored preference, a missing data
 * file or a short data file calls for it, and then sets _ready. onResume either sets
 * amazonInitialized at once or leaves it to a games-client callback. checkIfReady reports "OK"
 * only once both flags are set. Static String-returning helpers expose toasts, locale, controller
 * count, model label and Ouya game data.
 */
package com.qualebex.hlm1;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.input.InputManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.WindowManager;
import android.widget.Toast;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;

/**
 * Class that extends the standard NativeActivity to add features to it, like gamepads input, etc...
 */
public class TVActivity extends NativeActivity implements  InputManager.InputDeviceListener
{
	  /**
	   * Holds the four arguments of one onActivityResult call together, keeping the references it
	   * is given.
	   */
	  class ActivityResult
	  {
		  Activity _activity;
		  int _requestCode;
		  int _resultCode;
		  Intent _data;
		  
		  public ActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
		  {
			  _activity = activity;
			  _requestCode = requestCode;
			  _resultCode = resultCode;
			  _data = data;
		  }
		  
		  public Activity getActivity()
		  {
			  return _activity;
		  }
		  
		  public int getRequestCode()
		  {
			  return _requestCode;
		  }
		  
		  public int getResultCode()
		  {
			  return _resultCode;
		  }
		  
		  public Intent getData()
		  {
			  return _data;
		  }
	  }
	  
	private InputManager mInputManager;
	/**
	 * Readiness flag read by checkIfReady; it starts as "NO" and becomes "OK" when FileTask
	 * finishes its check or copy, or when an AsyncCopy run posts its result.
	 */
	public static String _ready = "NO";
	public static boolean _hideToast = false;
	/**
	 * Set true by either games-client callback, or by onResume on devices without that client;
	 * checkIfReady needs it as well as _ready.
	 */
	public static boolean amazonInitialized = false;
	/**
	 * Root that copyFileOrDir and copyFile write under; asset paths are appended with no
	 * separator, so the trailing slash is required.
	 */
	static final String TARGET_BASE_PATH = "/sdcard/Content/";
	static String BASE_FILE = "/sdcard/Content/";
	public static boolean needToCopyWAD = false;
	/**
	 * Toasts shown by sendToast, kept so removeToast or hideToasts can cancel them; null until the
	 * first sendToast and again after each cancel.
	 */
	private static ArrayList<Toast> toasts;
	static ArrayList<ActivityResult> activityResult = new ArrayList<ActivityResult>();
	public AmazonGamesClient agsClient;
	
	public boolean AG_AMAZON = false;
	public boolean AG_NEXUS = true;
	public boolean AG_OUYA = false;
	
	ArrayList<String> TmpList = new ArrayList<String>(); 
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // The result reaches native code only for the Nexus, Shield and ShieldPortable labels;
	    // other labels get only the base handling.
	    super.onActivityResult(requestCode, resultCode, data);
	    if (getModel() == "Nexus" || getModel() == "Shield" || getModel() == "ShieldPortable")
	    {
		    Log.d("HLM1", "requestCode:" +requestCode + " resultCode:" + resultCode + " Data: " + data);
		    nativeOnActivityResult(this, requestCode, resultCode, data);
	    }
	}
	
    static {	
        // Runs once when the class is initialised, so all three libraries are loaded before any
        // native method of this class is called.
        System.loadLibrary("fmodex");
        System.loadLibrary("AmazonGamesJni");
        System.loadLibrary("TestSuite");
    }
    
	/**
	 * Copies a given list of asset names into one folder in the background; doInBackground ignores
	 * its varargs and uses the constructor's list.
	 */
	public class AsyncCopy extends AsyncTask<String, String, String>
	{
        Activity ctx;
        String savePath;
        ArrayList<String> files;
        
        AsyncCopy(Activity _ctx, String _savePath, ArrayList<String> _files)
        {
        	ctx = _ctx; 
        	savePath = _savePath;
        	files = _files;
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) 
        {
        	// mkdir creates only the last path element, so the parent of savePath must already
        	// exist.
        	File f = new File(savePath);
        	if (!f.exists()) {f.mkdir();}
        	for (int i = 0; i < files.size(); i++)
        	{
	            // Each file is copied on its own; a failure inside Copy is swallowed and the loop
	            // moves on to the next name.
	            Copy(files.get(i));
        	}
            return null;
        }

        /**
         * Runs on the UI thread after every file has been tried, so _ready turns "OK" even when
         * some copies failed.
         */
        protected void onPostExecute(String unused) 
        {
        	Log.d("HLM1", "onPostExecute");
        	_ready = "OK";
        }
        
        void Copy(String fname)
        {
	        InputStream input = null;
	        OutputStream output = null;
	        try { 
	        input = ctx.getAssets().open(fname);
	        
	        // The target is savePath, then "/", then the asset name, so an asset name with a
	        // folder part needs that folder under savePath already.
	        output = new FileOutputStream(savePath + "/" + fname); 
	        byte[] data = new byte[1024];
	        while (true)
	        {
	            // Copies in 1024-byte chunks until read returns -1 at end of stream; a zero-length
	            // read also stops the loop.
	            int count = input.read(data);
	            if (count <= 0) {break;}
	            output.write(data, 0, count);
	
	        }
	        output.flush();
	        output.close();
	        input.close();
	        }catch(Exception e){}
	        finally {
	            // A failed read or write still closes both streams.
	            try { if (input != null) input.close(); } catch (IOException e) {}
	            try { if (output != null) output.close(); } catch (IOException e) {}
	        }
        }
	}	
	
    /**
     * Decides on a background thread whether the assets must be copied to /sdcard/Content/ again,
     * then marks _ready; the constructor's argument is not kept.
     */
    public class FileTask extends AsyncTask<Void, Void, Void> 
    {
        public FileTask(Activity act) {}

        @Override
        protected Void doInBackground(Void... arg0) 
        {
            // Picks the data file name and its minimum byte size from the device label; getModel
            // returns only the labels tested here, so one branch always matches.
            String wad_name = "";
            Integer wad_size = 0;
            if (getModel() == "Ouya")
            {
            	wad_name = "ouya.wad";
            	wad_size = 199233409;
            }
            else
            if (getModel() == "Nexus")
            {
            	wad_name = "nexus.wad";
            	wad_size = 199233589;
            }
            else
            if (getModel() == "AmazonTV")
            {
            	wad_name = "amazon.wad";
            	wad_size = 199233134;
            }
            else
            if (getModel() == "Stick")
            {
            	wad_size = 96274909;
            	wad_name = "amazon.wad";
            	wad_size = 199233134;
            }
            else
            if (getModel() == "Shield" || getModel() == "ShieldPortable")
            {
            	wad_name = "shield.wad";
            	wad_size = 199233923;
            }
            
        	// Data file that the presence and size checks examine, e.g.
        	// /sdcard/Content/hlm_data_nexus.wad for the Nexus label.
        	File f = new File("/sdcard/Content/hlm_data_" + wad_name);
            SharedPreferences settings = getSharedPreferences("HLM1", MODE_PRIVATE);
        	SharedPreferences.Editor editor;
        	
        	// An absent "reinstall6" key means no copy has run under this key yet; the key is
        	// written before copying, so a copy cut short is noticed later only by the
        	// missing-file or size checks.
        	String res = settings.getString("reinstall6", "none");
        	if (res == null || res == "none")
        	{
        		Log.d("HLM1", "Replacing WAD");
        		editor = settings.edit();
        		editor.putString("reinstall6", "YES");
        		editor.commit();
        		copyFilesToSdCard();
        	}
        	else
        	if (!f.exists())
        	{
        		editor = settings.edit();
        		editor.putString("reinstall6", "YES");
        		editor.commit();
        		Log.d("HLM1", "Replacing WAD");        		
        		copyFilesToSdCard();
        	}
        	else
        	if (Integer.parseInt(String.valueOf(f.length())) < wad_size)
        	{
        		Log.d("HLM1", "Replacing WAD size " + Integer.parseInt(String.valueOf(f.length())));
        		copyFilesToSdCard();
        	}
        	else
        		Log.d("HLM1", "NOT Replacing WAD");        	
            
        	// The copy runs synchronously in this method, so checkIfReady cannot see "OK" before
        	// it ends.
        	_ready = "OK";
            return null;
        }
    }
	
	/**
	 * Called from onActivityResult and onInputDeviceRemoved respectively, with bodies in the
	 * native libraries loaded above.
	 */
	private static native void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	private static native void nativeGamepadDisconnected();

	/**
	 * Shows a short toast at the top centre, 10 pixels down, and keeps it so removeToast or
	 * hideToasts can cancel it later.
	 */
	public void sendToast(String s)
	{
		if (toasts == null) toasts = new ArrayList<Toast>();
		Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 10);
		toast.show();
		toasts.add(toast);
	}
	
	public void removeToast()
	{
        // Cancelling is posted to the UI thread; the list is then dropped, so the next sendToast
        // starts a new one.
        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
        		if (toasts != null)
        		{
        			for (Toast t : toasts) t.cancel();
        			toasts = null;
        		}
            }
        });
	}
	
	@Override
	public void onInputDeviceAdded(int deviceId) {
	}
	
	@Override
	public void onInputDeviceChanged(int deviceId) {
	}
	
	@Override
	public void onInputDeviceRemoved(int deviceId) {
		// Sent for any removed input device, not only controllers, and the engine receives no
		// device id.
		nativeGamepadDisconnected();
	}
    
    /**
     * Created with the activity, so its runnables run on the looper of the thread that constructed
     * the activity.
     */
    private Handler immersiveHandler = new Handler();
    AmazonGamesCallback callback = new AmazonGamesCallback() {
        /**
        * onServiceNotReady is called when the Amazon Games service is not ready.
        *
        * @param status an AmazonGamesStatus
       */
        @Override
        public void onServiceNotReady(AmazonGamesStatus status)
        {
    		 Log.d("Amazon", "onServiceNotReady " + status.name());   
    		 // Set even when the service is not ready, so checkIfReady does not wait on the games
    		 // service forever.
    		 amazonInitialized = true;
        }

        /**
        * onServiceReady is called when the Amazon Games service is ready and the client is
        * available.
        *
        * @param amazonGamesClient an AmazonGamesClient
        */
        @Override
        public void onServiceReady(AmazonGamesClient amazonGamesClient)
        {
             // Kept so onPause and onDestroy know a client exists and release it or shut it down.
             agsClient = amazonGamesClient;
             amazonGamesClient.initializeJni();
    		 Log.d("Amazon", "onServiceReady");
    		 amazonInitialized = true;
        }
    }   ;
	
    /**
     * Features requested from the games client when onResume calls initialize.
     */
    EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(
            AmazonGamesFeature.Achievements,
            AmazonGamesFeature.Leaderboards,
            AmazonGamesFeature.Whispersync);
	
    /**
     * Reapplies the same visibility flags as onCreate and re-posts itself every 5000 ms, so flags
     * cleared by the system are restored; the first run comes 3000 ms after onCreate.
     */
    private Runnable runnable = new Runnable() {
        public void run() 
        {
            Log.d("HLM1", "RUNNING IMMERSIVE!!!");
    		getWindow().getDecorView().setSystemUiVisibility(5894);
    		immersiveHandler.postDelayed(this, 5000);
    	}
    };

    /**
     * Kills this app's own process, so lifecycle callbacks such as onPause and onDestroy do not
     * run.
     */
    public static String terminateApp()
    {
    	Log.d("HLM1", "TERMINATION!!!");
    	android.os.Process.killProcess(android.os.Process.myPid());
    	return "OK!"; 
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);

        // These are the same flags the immersive runnable reapplies; FLAG_KEEP_SCREEN_ON keeps the
        // display on while this window is visible.
        getWindow().getDecorView().setSystemUiVisibility(5894);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("HLM1", "RUNNING IMMERSIVE AND WAKELOCK!!!");
        immersiveHandler.postDelayed(runnable, 3000);
        mInputManager = (InputManager) getSystemService(INPUT_SERVICE);
		// A null handler delivers device callbacks on this thread's looper. A removed device is
		// passed on to the engine.
		mInputManager.registerInputDeviceListener(this, null);

		// Started before the Ouya setup; its outcome reaches native code only through _ready and
		// checkIfReady.
		new FileTask(this).execute();
		
		if (getModel() == "Ouya")
		{			
			// Ouya-only setup: the controller library is initialised first, and the facade only if
			// the key asset loads.
			OuyaController.init(this);
			Bundle developerInfo = new Bundle();
	        developerInfo.putString("tv.ouya.developer_id", "YOUR_OUYA_DEVELOPER_ID");

	        byte[] applicationKey = null;
	        Context applicationContext = getApplicationContext();
	        // Load the developer public key from the bundled assets
	        try {
	            // The array is sized by available() and filled with a single read call.
	            InputStream inputStream = applicationContext.getAssets().open("key.der", AssetManager.ACCESS_BUFFER);
	            applicationKey = new byte[inputStream.available()];
	            inputStream.read(applicationKey);
	            inputStream.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        // When the key is missing, only the error is logged, and the facade init and cursor
	        // hiding are skipped.
	        if (applicationKey == null) {
	            Log.e("", "Failed to load signing key");
	        } else {
	            developerInfo.putByteArray("tv.ouya.developer_public_key", applicationKey);
	             	        
		        OuyaFacade.getInstance().init(this, developerInfo);
		        OuyaController.showCursor(false);
	        }
		}
	}
	
	  @Override
	  protected void onResume()
	  {
		  super.onResume();

		// Reapplied on every resume, as well as by the timer.
		getWindow().getDecorView().setSystemUiVisibility(5894);
		Log.d("Amazon", "onServiceStart ");
		
		if (getModel() == "AmazonTV" || getModel() == "Stick")
        {
	       // A client that is already initialised is reused and its JNI bridge set up again; no
	       // callback fires on this path, so amazonInitialized keeps whatever an earlier callback
	       // set.
	       if (AmazonGamesClient.isInitialized()) 
	       {
	    		 Log.d("Amazon", "onServiceInit ");
	              agsClient = (AmazonGamesClient) AmazonGamesClient.getInstance();
	              AmazonGamesClient.getInstance().initializeJni();
	       }
	       else
	       {
	       // First initialisation is asynchronous: amazonInitialized stays false until one of the
	       // two callbacks runs.
	       AmazonGamesClient.initialize(this, callback, myGameFeatures);         
	       }
        }
		else
		{
			// Devices without the games client do not wait, so readiness depends only on _ready.
			amazonInitialized = true;
		}
	  }
	   
	  @Override
	  protected void onPause() {
	      super.onPause();
	      // Releases only if a client was obtained; onResume gets one or initialises one again.
	      if (agsClient != null) {
	          AmazonGamesClient.release();
	      }
	  }
	   
	  @Override
	  protected void onDestroy() {
	    super.onDestroy();
	    // Pairs with the listener registration in onCreate.
	    mInputManager.unregisterInputDeviceListener(this);
	    if (agsClient != null) {
	        AmazonGamesClient.shutdown();
	    }
	  }
	

    /**
     * The value is written only when getInstance() returns a facade; otherwise it is logged and
     * dropped.
     */
    public static void storeOuyaData(String aKey, String aValue)
    {
		Log.d("storeOuyaData", "storeOuyaData key: " + aKey + "  val: " + aValue);
        if (OuyaFacade.getInstance() != null) 
        {
            OuyaFacade.getInstance().putGameData(aKey, aValue);
    	}
    }
    
    /**
     * Both conditions are needed: the asset check or copy has finished, and the games-client step
     * has completed or was not required.
     */
    public static String checkIfReady()
    {
    	if (_ready == "OK" && amazonInitialized == true)
    		return "OK";
    	else
    		return "NO";   
    }
    
    /**
     * Unlike removeToast, this cancels directly on the calling thread, sets _hideToast, and
     * returns "OK" whether or not any toasts were kept.
     */
    public static String hideToasts()
    {
    	Log.d("hideToasts ", "hideToasts"); 
    	_hideToast = true;
    	if (toasts != null)
    	{
			for (Toast t : toasts) t.cancel();
			toasts = null;
			return "OK";
    	}
    	else
    	return "OK";   	
    }
    
    public static String getLang ()
    {
        // Returns the default locale's language code, e.g. "en" for English.
        Locale current = Locale.getDefault();
    	Log.d("HLM1", current.getLanguage());
    	return current.getLanguage();
    }
    
    /**
     * Counts distinct input devices whose source bits fully contain the gamepad or joystick class,
     * and returns the count as decimal text, e.g. "2" for two pads; a keyboard without those bits
     * is not counted.
     */
    public static String getGameControllersNumber() 
    {
         ArrayList<Integer> gameControllerDeviceIds = new ArrayList<Integer>();

         int[] devices = InputDevice.getDeviceIds();
         for (int deviceId : devices) {
             InputDevice dev = InputDevice.getDevice(deviceId);
             int sources = dev.getSources();

              // Verify that the device has gamepad buttons, control sticks, or both.
             if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                      || ((sources & InputDevice.SOURCE_JOYSTICK)
                             == InputDevice.SOURCE_JOYSTICK)) {
                  // This device is a game controller. Store its device ID.
                  if (!gameControllerDeviceIds.contains(deviceId)) {
                      gameControllerDeviceIds.add(deviceId);
                  }
              }
          }
	    return gameControllerDeviceIds.size() + "";
    }
    
    /**
     * Maps exact Build.MODEL strings to the labels used throughout this class; any model not
     * listed gets "ShieldPortable".
     */
    public static String getModel()
    {
    	Log.d("getModel", "getModel: " + android.os.Build.MODEL);
    	if (Build.MODEL.equals("AFTB"))
    		return "AmazonTV";
    	else
    	if (Build.MODEL.equals("AFTM"))
    		return "Stick";
    	else
    	if (Build.MODEL.equals("OUYA Console"))
    		return "Ouya";
    	else
    	if (Build.MODEL.equals("Nexus Player"))
    		return "Nexus";
    	else
    	if (Build.MODEL.equals("SHIELD Tablet"))
    		return "Shield";
    	else
    	if (Build.MODEL.equals("SHIELD"))
    		return "ShieldPortable";
    	else
    		return "ShieldPortable";
    	}    
    
    
    public static String getOuyaData(String aKey)
    {
		Log.d("getOuyaData", "getOuyaData key: " + aKey);
        if (OuyaFacade.getInstance() != null) 
        {
        	return OuyaFacade.getInstance().getGameData(aKey);
    	}
    	else
    		return null;
    }
	   
    private void copyFilesToSdCard()
    { 
    		// Starts at the asset root, whose empty path makes child paths come out without a
    		// leading slash.
    		copyFileOrDir(""); // copy all files in assets folder in my project     
    }
       
    
    /**
     * AssetManager.list returns no entries for a plain file, which is then copied. Otherwise the
     * folder is created under TARGET_BASE_PATH and each child is visited with the parent path and
     * "/" in front, e.g. "maps" with child "a.bsp" becomes "maps/a.bsp".
     */
    private void copyFileOrDir(String path) {
        AssetManager assetManager = this.getAssets();
        String assets[] = null;
        try {
            Log.i("tag", "copyFileOrDir() "+path);
            assets = assetManager.list(path);          
            if (assets.length == 0) {
                copyFile(path);          
            } else {
                String fullPath = TARGET_BASE_PATH + path;
                Log.i("tag", "path="+fullPath);
                File dir = new File(fullPath);
                // Folders whose path starts with images, sounds or webkit are neither created nor
                // descended into, so a root child "images" is listed but nothing under it is
                // copied.
                if (!dir.exists() && !path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit"))
                    if (!dir.mkdirs())
                        Log.i("tag", "could not create dir "+fullPath);
                for (int i = 0; i < assets.length; ++i) {
                	String p;
                    if (path.equals("")) p = ""; 
                    else 
                    p = path + "/";
                    if (!path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit"))
                    copyFileOrDir(p + assets[i]);
                }
            }
        } catch (IOException ex) {
            // A list failure ends only this branch; the parent's loop carries on with its next
            // child.
            Log.e("tag", "I/O Exception", ex);
        }
    }


    /**
     * Streams one asset in 1024-byte chunks to TARGET_BASE_PATH plus its asset path; exceptions
     * are logged and the recursive copy continues with the next asset.
     */
    private void copyFile(String filename) {
        AssetManager assetManager = this.getAssets();
        String newFileName = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            Log.i("tag", "copyFile() "+filename);
            in = assetManager.open(filename);
            // a ".jpg" suffix is stripped from the target name
            if (filename.endsWith(".jpg"))
                newFileName = TARGET_BASE_PATH + filename.substring(0, filename.length()-4);
            else
                newFileName = TARGET_BASE_PATH + filename;
            // The target folder must already exist, and copyFileOrDir creates it before visiting
            // children; for example, "title.jpg" is written as /sdcard/Content/title.
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }        
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("tag", "Exception in copyFile() of "+newFileName);
            Log.e("tag", "Exception in copyFile() "+e.toString());
        } finally {
            // A failed read or write still closes both streams.
            try { if (in != null) in.close(); } catch (IOException e) {}
            try { if (out != null) out.close(); } catch (IOException e) {}
        }
    }
}
