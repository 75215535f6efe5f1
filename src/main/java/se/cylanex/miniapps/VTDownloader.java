/*
 * Downloads each URL in a list on its own thread, saving every file under the last segment of its
 * URL path in app-specific external storage or in private internal storage. Progress and failures
 * go back to the caller only as messages on the given Handler. A file counts as done once the byte
 * count matches the server's length, or once the stream ends when no length is sent, and only then
 * is it flagged in the database. Unfinished files are deleted.
 */
package se.cylanex.miniapps;

import android.content.Context;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

/**
 * Runs all downloads one after another in run(), so it must be started with start() and never
 * shares state with the caller except through the handler.
 */
public class VTDownloader extends Thread {

	/**
	 * Message "what" values: PROGRESS carries total count in arg1 and the 1-based number just
	 * finished in arg2; ERROR carries a storage code in arg1 and free space in KB in arg2.
	 */
	public static final int PROGRESS 		= 1;  
	public static final int ERROR 			= 2;
	
	/**
	 * Storage codes sent as arg1 of an ERROR message.
	 */
	public static final int INTERNAL_OUT_OF_SPACE   = 1;	
	public static final int EXTERNAL_OUT_OF_SPACE   = 2;

	private final Context 		context;
	private final boolean       useExternal;
	private ArrayList<String> 	files;
	private Handler 			handler;

	public VTDownloader( ArrayList<String> files, Context context, Handler handler, boolean inExternal ) {		
		this.files 		= files;
		this.handler 	= handler;
		this.context    = context;
		this.useExternal = inExternal;
	}	

	@Override
	public void run() {
		// Starting at one makes arg2 equal to the number of files handled so far, including
		// skipped ones.
		int cnt  = 1; // start counter on one
		for ( String file : files ) {
			URL url;
			try {
				url = new URL(file);	
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// A bad URL still reports progress so the caller's count reaches the total.
				handler.sendMessage(handler.obtainMessage(PROGRESS, files.size(), cnt++) );
				continue;
			}
			HttpURLConnection connection = null;
			// Greedy match strips everything from the first to the last slash, e.g.
			// "/media/ex/run.mp4" becomes "run.mp4".
			String fileName         = url.getPath().replaceAll("/.*/", "");
			// Same location the stream below writes to, kept so a partial file can be deleted.
			File target             = useExternal ? new File(context.getExternalFilesDir(null), fileName) : context.getFileStreamPath(fileName);
			boolean downloaded      = false;
			try {	
				connection = (HttpURLConnection)url.openConnection();
				if( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
					long total  = connection.getContentLength(); // -1 when the server sends no length
					InputStream is = connection.getInputStream();
					FileOutputStream fos;
					if( useExternal ) {
						String path = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + fileName; //create path to file
						fos = new FileOutputStream( path );	//open file for writing					       	
					}
					else {
						fos = context.openFileOutput( fileName, Context.MODE_PRIVATE );//open file for writing in private storage area
					}
							                   				                   
				    FileChannel fileChannel     = fos.getChannel();
				    ReadableByteChannel channel = Channels.newChannel(is);
				    
					long offset = 0;
					long buffLen = 64*1024;
					long read    = -1;
					              
					try {
		                // Loops while bytes remain, or forever when the length is unknown, until a
		                // transfer moves nothing; a zero-length body skips the loop and counts as
		                // complete.
		                while ( ( offset < total || total < 0 ) && read != 0 ) {  	                	
		                	try {	                	  
		                		read = fileChannel.transferFrom( channel, offset, buffLen ); // 0 once the stream has ended
		                		offset += read;
		                	} catch (IOException e) { 
		                		StatFs stats = new StatFs( useExternal ? context.getExternalFilesDir(null).getAbsolutePath() : context.getFilesDir().getAbsolutePath() );
		                		// Cast to long before multiplying so large block counts cannot
		                		// overflow int; 100 blocks of 4096 bytes gives 400 KB, below the
		                		// 512 KB limit.
		                		long free = (long)stats.getAvailableBlocks() * stats.getBlockSize() / 1024;
		                		
		                		//we consider less than 512Kb left to be running out of space
		                		if( free < 512 ) {
		                			
		                			handler.sendMessage(handler.obtainMessage(ERROR, (useExternal ? EXTERNAL_OUT_OF_SPACE : INTERNAL_OUT_OF_SPACE), (int)free) );
		                			Log.v("DISK", "free:" + free + "  " +stats.getAvailableBlocks() + ":" + stats.getBlockSize());
		                			// Out of space ends the whole batch, so no further files or
		                			// progress messages follow.
		                			return;
		                		} 
		                		// Any other I/O error abandons only this file; downloaded stays
		                		// false and the partial file is removed.
		                		break;	                		
		                	}
		                }
		                // With length 1000, success needs offset exactly 1000; without a length,
		                // the last transfer must have returned 0.
		                downloaded = total < 0 ? read == 0 : offset == total;
					} finally {	                		
						fileChannel.close();
						channel.close();
						if( !downloaded )
							target.delete(); // delete the file since we weren't finished downloading it
					}
				}
			} catch( IOException e ) {
				e.printStackTrace();
			} finally {
				if( connection != null )
					connection.disconnect();
			}	
			if( downloaded )
				VTDatabase.getHelper(context.getApplicationContext()).updateExerciseDownloaded( fileName, true  );
			// Sent for every URL whatever the outcome, including non-200 responses.
			handler.sendMessage(handler.obtainMessage(PROGRESS, files.size(), cnt++) ); // increment the counter
			Thread.yield();							
		}
		
	}	
}
