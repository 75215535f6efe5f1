package se.cylanex.miniapps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

import se.cylanex.barbell.R;

public class DownloaderFragment extends Fragment {
	private static final String API_HOST = "api.gymapp.example";
	private VTDownloader downloader;
	private ApiIndexLoader apiLoader;
	private DownloaderCallbacks callbacks;
	private Activity mActivity;
	interface DownloaderCallbacks {
		public void onDownloadProgress(int progress, int max);
		public void onDownloadComplete();
		public void onExternalMediaUnavailable();
		public void onError(int code);
	}

	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// Throws ClassCastException unless the host activity implements DownloaderCallbacks.
		callbacks = (DownloaderCallbacks)a;
		mActivity = a;
		final String api_user = mActivity.getResources().getString(R.string.api_user);
		final String api_password = mActivity.getResources().getString(R.string.api_password);
		// This sets the process-wide default, so it is asked for every URL connection in the app;
		// it answers only the API server's challenges.
		Authenticator.setDefault(new Authenticator() { 
			   protected PasswordAuthentication getPasswordAuthentication() { 
			      if(!API_HOST.equals(getRequestingHost())) return null;
			      return new PasswordAuthentication(api_user , api_password.toCharArray()); 
			   } 
			});
		// A retained instance is attached again after a rotation: its index request and media
		// check have started already.
		if(apiLoader == null) {
			apiLoader = new ApiIndexLoader();
			apiLoader.execute();
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so the index request and media
		// check run once for it.
		setRetainInstance(true);
	}


	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
		mActivity = null;
	}
	
	private void initMedia() {
		// onPostExecute can arrive after onDetach, when there is no activity to work with.
		if(mActivity == null) return;
		
		boolean sdWriteable = false;
		
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            sdWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            sdWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            sdWriteable = false;
        }
        
        SharedPreferences sp = mActivity.getSharedPreferences("vtPreferences", Context.MODE_PRIVATE);
        boolean useExternal = sp.getBoolean("useExternal", false);
        // A stored preference for external storage is honoured only while the media is writeable;
        // otherwise nothing is downloaded.
        if (useExternal && !sdWriteable) {
        	callbacks.onExternalMediaUnavailable();
        	return;
        }
        
		ArrayList<String> dFiles = new ArrayList<String>();
		ArrayList<String> archives = new ArrayList<String>();
		
		//videos and thumbs
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    	// Uses the longer side so the chosen video size does not depend on orientation, e.g.
    	// 1080x1920 gives 1920.
    	int width = Math.max(metrics.widthPixels, metrics.heightPixels);
		String filename;
		SQLiteDatabase sqld = VTDatabase.getHelper(mActivity.getApplicationContext()).getReadableDatabase();
		Cursor c = sqld.query("exercises", new String[] {"thumb", "video"}, null, null, null, null, "name");
		while(c.moveToNext()) {
			filename = c.getString(c.getColumnIndex("thumb"));
			// Each exercise row contributes up to two files, a thumb and a video, which the
			// all-missing check below relies on.
			if(!fileExists(filename, useExternal)) {
				dFiles.add(VTAPIHelper.getThumbUrl(filename));
			}
			filename = c.getString(c.getColumnIndex("video"));
			if(!fileExists(filename, useExternal)) {
				dFiles.add(VTAPIHelper.getVideoUrl(filename, width));
				VTDatabase.getHelper(mActivity.getApplicationContext()).updateExerciseDownloaded(filename, false);
			}
			else {
				VTDatabase.getHelper(mActivity.getApplicationContext()).updateExerciseDownloaded(filename, true);
			}
		}
		// nothing downloaded yet: switch to external storage when it is writeable
		if(dFiles.size() == 2*c.getCount()) {
			if(sdWriteable) {
				useExternal = true;
				sp.edit().putBoolean("useExternal", true).commit();
			}
		}
		c.close();
		
		if(dFiles.size() > 0) {
			final int max = dFiles.size();
			callbacks.onDownloadProgress(0, max);
			// The handler is bound to the calling thread's looper, here the UI thread, so
			// callbacks run there.
			Handler handler = new Handler(new Handler.Callback() {

	            @Override
	            public boolean handleMessage(Message msg) {
	            	if(callbacks != null) {
		            	// PROGRESS carries the count done in arg2; completion is reported when arg1
		            	// equals arg2.
		            	if(msg.what == VTDownloader.PROGRESS) {
		            		callbacks.onDownloadProgress(msg.arg2, max);
		            		if(msg.arg1 == msg.arg2) callbacks.onDownloadComplete();
		            	}
		            	else if(msg.what == VTDownloader.ERROR) {
		            		callbacks.onError(msg.arg1);
		            	}
	            	}
	                return false;
	            }
	        });
			// Application context keeps the downloader from holding the activity.
			VTDownloader downloader = new VTDownloader(dFiles, mActivity.getApplicationContext(), handler, useExternal);
			downloader.start();
		}
	}
	
	private boolean fileExists(String filename, boolean useExternal) {
		File f;
		if(useExternal) {
			File exdir = mActivity.getExternalFilesDir(null);
			f = new File(exdir.getAbsolutePath() + File.separator + filename);
		}
		else
			f = mActivity.getFileStreamPath(filename);
		
		return f.exists();
	}
	
	
	/**
	 * Conditionally fetches the remote index, syncs it into the database, then always runs the
	 * media check, even when the fetch fails.
	 */
	private class ApiIndexLoader extends AsyncTask<Void, Void, JSONObject> {

		private String indexPath;
		private String tool_id;
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			try {
				File indexFile = new File(indexPath);
				HttpsURLConnection uconn = (HttpsURLConnection)new URL("https://api.gymapp.example/index.json?exfilter=" + tool_id).openConnection();
				// A missing cache file has lastModified 0, so the header carries the epoch and the
				// full index is requested; a 304 leaves json null and skips the sync.
				String ifModifiedSinceString = DateUtils.formatDate(new Date(indexFile.lastModified()), "EEE, d MMM yyyy HH:mm:ss 'GMT'");
				uconn.addRequestProperty("If-Modified-Since", ifModifiedSinceString);
				if(uconn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					InputStream is = uconn.getInputStream();
					FileWriter fw = new FileWriter(indexFile);
					BufferedWriter bw = new BufferedWriter(fw);
					
					// The body goes both into a string for parsing and into the cache file, whose
					// new modification time feeds the next If-Modified-Since. A body that is not read
					// and parsed whole is not kept, so the next request asks for the full index.
					final char[] buffer = new char[1024];
					final Writer writer = new StringWriter();
					
					try {
						final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						int n;
						while ((n = reader.read(buffer)) != -1) {
				    		writer.write(buffer, 0, n);
				    		bw.write(buffer, 0, n);
				        }
						json = new JSONObject(writer.toString());
					} catch (IOException ex) {
					    // a failed read leaves json null
					} catch (JSONException ex) {
						ex.printStackTrace();
					} finally {
						is.close();
						bw.close();	
						if(json == null) indexFile.delete();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return json;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read here on the UI thread because doInBackground needs these values and the
			// activity.
			indexPath = mActivity.getApplicationContext().getFilesDir() + File.separator + "index_remote.json";
			tool_id = mActivity.getResources().getString(R.string.tool_id);
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if(json != null) {
				// Syncing first lets the media check see newly added exercise rows.
				VTDatabase.getHelper(mActivity).syncExercises(json);
			}
			//continue on with deferred daunting task
			initMedia();
		}

	}
	

}
