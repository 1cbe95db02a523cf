/*
 * Static helpers for a book-library app: debug logging, date conversion, text shortening, bitmap
 * loading, scaling and comparison, HTTP fetches, SQL and CSV escaping, and CSV export and import
 * of Book lists. ExportData writes a header row built from string-resource column names, then one
 * semicolon-terminated row per book, escaping text with PrepareForCSV and dates with dateToString.
 * ImportData reads that layout back. It finds columns by the same resource names through
 * findColumnIndex and findAllColumnIndex, and undoes the escaping with GetFromPreparedCSV and
 * ExtractDateValue. Both use the directory from GetExternalStorageDirectory. Network helpers pass
 * every URL through WebUrl before connecting. The one non-final field, debugMode, gates all Debug
 * output.
 */
package zaltario.common.entity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import zaltario.common.database.DbQuery;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Folder name that getImagePath appends to the external storage root; getImageList lists the
	 * entries of that folder.
	 */
	private static final String Cover_DIRECTORY = "bibliotek"; 
	private static final String CredentialKEY = "";
	
 	/**
 	 * Set to true here and not changed anywhere in this class, so every Debug call below reaches
 	 * the log.
 	 */
 	private static boolean debugMode=true;
 	
	/**
	 * Write message in debug output - Used only if debugMode = true
	 * @param aTitle
	 * @param message
	 */
	public static void Debug(String aTitle,String message)
	{
		 if (debugMode)
		 {
			 Date currentDate = new Date();
			 // In this pattern SS is milliseconds padded to at least two digits, so 9 ms prints as
			 // 09 and 123 ms as 123.
			 SimpleDateFormat formater = new SimpleDateFormat("HH:mm:ss:SS"); 			 
			 Log.d(aTitle,"AT : "+formater.format(currentDate)+" : "+message);
		 }
	}
	
	/**
	 * Extract internal database to the SDCARD
	 * @param context
	 */
	public static void dumpDBFile(Context context){
		 // Both paths are fixed absolute paths rather than being derived from the context. Any
		 // exception during the copy is reported with a toast instead of being thrown to the
		 // caller.
		 final String dbPath = "/data/data/com.valvatia.zaltario2/databases/bibliotek.db";
	     final String archive = "/mnt/sdcard/db_dump.db";

	     File src = new File(dbPath);
	     FileInputStream in = null;
	     FileOutputStream out = null;
	     
	     try {
	    	 in = new FileInputStream(src);
	    	 out = new FileOutputStream(archive);
	    	 int c;
	    	 // Copies one byte per read; read() returns -1 only at end of stream, which ends the
	    	 // loop.
	    	 while ((c = in.read()) != -1){
	    		 out.write(c);
	    	 }
	    	 out.flush();
	    	 Toast.makeText(context,"DB dump OK",Toast.LENGTH_LONG).show();
	     }catch(Exception e){
	    	 e.printStackTrace();
	    	 Toast.makeText(context,"DB dump ERROR",Toast.LENGTH_LONG).show();
	     }finally{
	    	 // Runs on success and failure alike, so both streams are released even after an
	    	 // exception; errors while closing are ignored.
	    	 try {
	    		 if (out != null) out.close();
	    		 if (in != null) in.close();
	    	 } catch (IOException e) {}
	     }
	 }
	 

	 
	 
	 /**
	  * Returns an empty string for null instead of throwing. Otherwise it formats to minute
	  * precision with seconds dropped. ExportData writes this form in the date-added column, and
	  * the fallback parse in ExtractDateValue reads it back.
	  */
	 public static String dateToString(Date aDate)
	 {
		 String modifiedDate = "";
		 
		 if (aDate == null)
		 {
			 ;
		 }
		 else
		 {
	         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	         modifiedDate = dateFormat.format(aDate); 
	     }
		 return modifiedDate;
	 }
	 
	 
	 /**
	  * Null input gives the current time. Otherwise the locale pattern is tried first, then the
	  * export pattern written by dateToString. If both fail, including for an empty string, the
	  * result is the current time, so the method never returns null and never throws
	  * ParseException.
	  */
	 public static Date ExtractDateValue(String strDate,String LocaleFormat) 
	 {
	  
	   Date dateRetour;
	   
	   if (strDate == null)
	   {
		   dateRetour = new Date();
	   }
	   else
	   {
	          SimpleDateFormat dateFormat ;
	          // LocaleFormat must be non-null whenever strDate is non-null. Exactly "FR" selects
	          // day-first parsing; any other value selects month-first parsing.
	          if (LocaleFormat.equals("FR"))
	          {
	        	  dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	          }
	          else
	          {
	        	  dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
	          }
	  
	        try {
	         dateRetour = dateFormat.parse(strDate);
	        } catch (ParseException pe) {
	         // The export writes dates with dateToString.
	         try {
	          dateRetour = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(strDate);
	         } catch (ParseException pe2) {
	          dateRetour = new Date();
	         }
	        }

	   }
		  
	   return dateRetour;
	  }
	 
	
	/**
	 * Returns false when there is no active network or it is neither connected nor connecting; a
	 * connection still being set up counts as connected. The toast joins two string resources on
	 * separate lines.
	 */
	public static boolean IsConnected(Activity activity, boolean showMessageIfNotConnected)
	{
		boolean ret= true;
		
		 ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo netInfo = cm.getActiveNetworkInfo();
		 if (netInfo == null || !netInfo.isConnectedOrConnecting())
		 {
			 ret= false;
			 if (showMessageIfNotConnected)
			 {
				 Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.pas_de_connexion_internet)+"\n"+activity.getString(R.string.une_connexion_internet_est_necessaire),Toast.LENGTH_LONG).show();
			 }
		 }
		 return ret;
	}
	
	 /**
	  * Falls back to 1 when the package manager cannot find this app's own package, so callers
	  * always get a usable number.
	  */
	 public static int GetCurrentVersionCode(Context ctx) {
	        int versionCode = 1;
	        PackageManager pm = ctx.getPackageManager();
	        try {
	            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
	            versionCode = pi.versionCode;
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
	        return versionCode;
	    }
	
	/**
	 * The budget is reduced by the five characters of "[...]" before comparing. With maxLength 10
	 * the budget is 5, so "abcdefgh" becomes "abcde[...]" (10 characters). A 7-character input
	 * also becomes 10 characters, and a 5-character input stays as is. A maxLength below 5 gives
	 * "" for any non-null input, exactly 5 turns any non-empty input into "[...]", and null passes
	 * through unchanged.
	 */
	public static String shrinkText(String inputData, int maxLength)
	{
		String stringToAdd = "[...]";		
		maxLength = maxLength - stringToAdd.length();
		
		if ( inputData != null )
		{
			if (maxLength <0 )
			{
				inputData ="";
			}
			else
			{
				// Only text strictly longer than the budget is cut; text exactly at the budget is
				// returned unchanged without the marker.
				if ( inputData.length() >= maxLength)
				{
					if ( inputData.length() > maxLength)
					{
						inputData = inputData.substring(0,  maxLength)+ stringToAdd;
					}
				}
			}
		}
		return inputData ;
	}

	
	/**
	 * Stretches the source to exactly newWidth by newHeight, using independent X and Y ratios, so
	 * the aspect ratio is not kept. The output is always ARGB_8888, whatever the source config.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {  
	    Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);  

	    float ratioX = newWidth / (float) bitmapToScale.getWidth();  
	    float ratioY = newHeight / (float) bitmapToScale.getHeight();  
	    float middleX = newWidth / 2.0f;  
	    float middleY = newHeight / 2.0f;  

	    Matrix scaleMatrix = new Matrix();  
	    // Scaling is about the centre of the target. For a 200x100 source going to 100x100: ratioX
	    // is 0.5, ratioY is 1, and the middle is (50,50). The source is drawn at (-50,0), spanning
	    // x from -50 to 150, which the matrix maps onto 0 to 100.
	    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);  

	    Canvas canvas = new Canvas(scaledBitmap);  
	    canvas.setMatrix(scaleMatrix);  
	    // getWidth()/2 is integer division, so an odd source size is placed half a pixel off
	    // centre before scaling.
	    canvas.drawBitmap(bitmapToScale, middleX - bitmapToScale.getWidth() / 2, middleY - bitmapToScale.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));  

	    return scaledBitmap;  

	}  
	
	
	/**
	 * Two nulls count as equal and a single null as unequal. Otherwise the bitmaps are equal only
	 * when their raw pixel bytes match exactly, so identical images stored in different configs
	 * compare unequal.
	 */
	public  static boolean AreBitmapEquals(Bitmap bmp1,Bitmap bmp2)
	{
		boolean ret = false;

		if (bmp1 == null && bmp2 == null)
		{
			ret = true;
		}
		else
		{
			// Pixel buffers of different sizes (another size or pixel format) cannot be equal.
			if (bmp1 == null || bmp2 == null || bmp1.getHeight() * bmp1.getRowBytes() != bmp2.getHeight() * bmp2.getRowBytes())
			{
				ret = false;
			}
			else
			{
				// Each buffer is sized height times rowBytes, which is the exact size
				// copyPixelsToBuffer fills. Arrays.equals then compares the heap arrays behind the
				// buffers byte by byte.
				ByteBuffer buffer1 = ByteBuffer.allocate(bmp1.getHeight() * bmp1.getRowBytes());
				bmp1.copyPixelsToBuffer(buffer1);

				ByteBuffer buffer2 = ByteBuffer.allocate(bmp2.getHeight() * bmp2.getRowBytes());
				bmp2.copyPixelsToBuffer(buffer2);

				ret = Arrays.equals(buffer1.array(), buffer2.array());
			}
		}
		return ret;
	}
	
	
	 /**
	  * Returns null when the asset cannot be opened; BitmapFactory.decodeStream also returns null
	  * when the bytes are not a decodable image.
	  */
	 public static Bitmap getBitmapFromAsset(Context _context,String strName)
	    {
	    	AssetManager assetManager = _context.getAssets();

	      InputStream istr;
	      Bitmap bitmap = null;
	      try {
	        istr = assetManager.open(strName);
	        bitmap = BitmapFactory.decodeStream(istr);
	        istr.close();
	      } catch (IOException e) {
	    	  Debug("ZaltaRio - ASSETS ERROR", e.toString());
	      }

	      return bitmap;
	    }
	 
	
	
	 /**
	  * A null body from MakeHttpRequest is passed straight back. If the body is a JSON object
	  * containing an "error" key, a second request is made and its body, which may itself be null,
	  * is returned instead. A body that is not a JSON object is logged and returned unchanged. The
	  * extra parameter starts with '&', so RequestUrl must already carry a query string.
	  */
	 public static String MakeJsonRequest(String RequestUrl) throws org.apache.http.ParseException, IOException
	 {		
		 String result = MakeHttpRequest(RequestUrl);

		 if (result == null)
		 {
			 result = null;
		 }
		 else
		 {
		 Debug("REQUEST", RequestUrl);
		 Debug("RESULT", result);
			 
			 try
			 {
				JSONObject json = new JSONObject(result);
				if (json.has("error"))
				{
					// Retry the request with the API key
					String authentification = MakeHttpRequest(RequestUrl + "&key=YOUR_API_KEY");;
					 Debug("AUTH_REQUEST", RequestUrl);
					 Debug("AUTH_RESULT", authentification);
					 result = authentification;
				}
			 }
			 catch (JSONException e) 
			 {
				  System.err.print(result);
				 e.printStackTrace();
				 Debug("MAKEJSON",e.getMessage());
			 }
		 }
		  
		 return result;
	 }
	 
	 /**
	  * Sends a GET to the URL rewritten by WebUrl and returns the body as a string. Returns null
	  * when the URL cannot form a request or the response has no entity. Network failures and
	  * timeouts are thrown as IOException. The HTTP status is not checked, so an error page body
	  * is returned like any other body.
	  */
	 @SuppressLint("NewApi")
	public static String MakeHttpRequest(String RequestUrl) throws org.apache.http.ParseException, IOException 
	 {
		 String result =null;
		 HttpGet httpget ;
		 try
		 {
	     // Prepare a request object
			 httpget = new HttpGet(WebUrl(RequestUrl));
		 }
		 catch(IllegalArgumentException  ex )
		 {
			 return null;
		 }
		 
		 
		 // Setting the LAX policy on the calling thread stops newer Android versions from throwing
		 // NetworkOnMainThreadException, so this call also works on the UI thread. The policy
		 // stays in force for that thread after the method returns.
		 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ) 
		 {
		     StrictMode.ThreadPolicy policy=StrictMode.ThreadPolicy.LAX;
		     StrictMode.setThreadPolicy(policy);
		 }
		
		 /*Timeout Configuration*/
		 HttpParams httpParameters = new BasicHttpParams();
		 
		 // Values are in milliseconds: 5 seconds to establish the connection, then 8 seconds of
		 // inactivity allowed while reading.
		 int timeoutConnection = 5000;
		 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		 
		 int timeoutSocket = 8000;
		 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		 
		 // Instantiate the HTTP client
		 DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		 
		 // Execute the request
		 HttpResponse response;
		
		 response = httpClient.execute(httpget);
		
		 // Get hold of the response entity
		 HttpEntity entity = response.getEntity();
		 
		 // If the response does not enclose an entity, there is no need
		 // to worry about connection release
		 if (entity != null) {

		     // A Simple JSON Response Read
		     result= EntityUtils.toString(entity);

		 }

	 return result; 	 
	}
	
	/**
	 * With the system property zaltaRio.webBase set (for example http://127.0.0.1:8080), the
	 * scheme, host and port of the URL are replaced with it, so web requests go to the local
	 * stand-in server; unset, the URL is returned unchanged.
	 */
	public static String WebUrl(String url)
	{
		String base = System.getProperty("zaltaRio.webBase");
		if (base == null || base.length() == 0 || url == null || url.indexOf("://") < 0)
		{
			return url;
		}
		// The search starts after "://", so the slashes of the scheme separator are not mistaken
		// for the start of the path.
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		return base + (pathStart < 0 ? "" : url.substring(pathStart));
	}
	
	/**
	 * Format data for SQL use
	 * @param inputData: input data
	 * @return a string perfectly fomatted for SQL use 
	 */	
	public static String PrepareForSQL(String inputData) {		
		// Null or empty input gives "". The NOT_PREFIX test runs before trimming, so a prefix
		// preceded by spaces is kept, and only one leading prefix is removed. Doubling single
		// quotes turns O'Brien into O''Brien for use inside a quoted SQL literal, and the caller
		// must still supply the surrounding quotes.
		if (inputData == null || inputData.length()==0) {
			return "";
		}
		else {
			String out = inputData;

			if(inputData.startsWith(Filter.NOT_PREFIX)){
				out = out.substring(Filter.NOT_PREFIX.length());
			}
			return out.trim().replace("'", "''");
		}
	}
	
	public static String PrepareForSQL(int aValue) {
		
		String out;
		// A negative value encodes a not-equal test: -5 and -105 give "!=5" (see Filter.invert),
		// 7 gives "=7", 0 gives "=0".
		if ( aValue < 0)
		{
			out = "!="+ Filter.notValue(aValue);
		}
		else
		{
			out = "="+ String.valueOf(aValue);
		}
		
		return out ;
	}
	
	/**
	 * Builds full paths by prefixing each directory entry with the image folder and "/".
	 * Subdirectories are included too, in the order File.list returns them. Returns an empty array
	 * when the folder is not a directory.
	 */
	public static String[] getImageList() {
		String[] files = null;
		File path = new File(getImagePath());
		if (path.isDirectory()) {
			files = new String[path.list().length];
			for (int i = 0; i < path.list().length; i++) {
				files[i] = getImagePath() + "/" + path.list()[i];
			}
		}
		if (files == null) {
			files = new String[0];
		}
		return files;
	}
	
	/**
	 * Returns bare entry names without the directory. Returns an empty array when the directory is
	 * missing or File.list returns null.
	 */
	public static String[] getFileList() {
		String[] files = null;
		File path = GetExternalStorageDirectory();
		if (path.isDirectory()) {
			files = path.list();
		}
		if (files == null) {
			files = new String[0];
		}
		return files;
	}
	
	/**
	 * Above Gingerbread this is the public Downloads directory, otherwise the external storage
	 * root. ExportData and ImportData both resolve file names against it, so an exported file can
	 * be imported again by name.
	 */
	public static File GetExternalStorageDirectory() 
	{
		File ret;
		 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ) 
		 {
			 ret = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);  
					
		 }
		 else
		 {
			 ret = Environment.getExternalStorageDirectory();
		 }
		 return ret;
	}
	
	/** 
	 * Data to csv format
	 */
	public static String PrepareForCSV(String data)
	{
		// Replaces every ';' with "&#", so text can never split a row, and turns null or empty
		// into "". For example, a;b is written as a&#b. GetFromPreparedCSV applies the reverse
		// mapping, so text that already contained "&#" reads back with ';' in its place.
		if ( data != null && data.length() != 0)
		{
			data = data.replace(";","&#");
		}
		else
		{
			data ="";
		}
			
		return data ;
	}
	
	/** 
	 * csv-data to human
	 */
	public static String GetFromPreparedCSV(String data)
	{
		if ( data != null && data.length() != 0)
		{
			data = data.replace("&#",";");
		}
		else
		{
			data ="";
		}
			
		return data ;
	}
	
	/**
	 * Export data. 
	 * @param _context
	 * @param _rf
	 * @param csvFilename: real filename. Extension .csv will be added automatically
	 * @return real exporton filename
	 */
	public static String ExportData(Context _context,ArrayList<Book> _rf, String csvFilename){
		Date aujourdhui = new Date();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd"); 

		csvFilename= csvFilename+".csv";  
		
		File path = GetExternalStorageDirectory();
		File file = new File(path, csvFilename);
		String fileName= file.getAbsolutePath();
		String lineSep = System.getProperty("line.separator");
		FileOutputStream output = null;
		
		try
		{
			path.mkdirs();
			output = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(output);
			
			// Every row gets exactly nbMaxAuthors author cells and nbMaxSubject subject cells,
			// taken from database maxima, so all rows have the same width. Fifteen fixed columns
			// follow, and each field ends with ';'. With 2 authors and 1 subject that makes 19
			// fields per row, and ImportData's split(";",-1) turns each row into 20 parts,
			// including the empty trailing one.
			int nbMaxAuthors = DbQuery.getMaxAuthorsForABook(_context);
			int nbMaxSubject = DbQuery.getMaxSubjectsForABook(_context);
			
			String header =  new String();
			
			//Header
			header = header + _context.getString(R.string.IMPORT_TITRE)+";";
			for (int i=0;i<nbMaxAuthors;i++)
			{
				header = header + _context.getString(R.string.IMPORT_AUTEUR)+";";
			}
			for (int i=0;i<nbMaxSubject;i++)
			{
				header = header + _context.getString(R.string.IMPORT_SUJET)+";";
			}
			header = header + _context.getString(R.string.IMPORT_LECTEUR)+";"
				+_context.getString(R.string.IMPORT_NOTE)+";"
				+_context.getString(R.string.IMPORT_ISBN)+";"
				+_context.getString(R.string.IMPORT_PUBLISHER)+";"
				+_context.getString(R.string.IMPORT_PUBLISHED_DATE)+";"
				+_context.getString(R.string.IMPORT_COVER)+";"
				+_context.getString(R.string.IMPORT_SERIE)+";"
				+_context.getString(R.string.IMPORT_SERIE_ORDER)+";"
				+_context.getString(R.string.IMPORT_STORAGE)+";"
				+_context.getString(R.string.IMPORT_FORMAT)+";"
				+_context.getString(R.string.IMPORT_ANNOTATION)+";"
				+_context.getString(R.string.IMPORT_IGOT)+";"
				+_context.getString(R.string.IMPORT_READAGAIN)+";"
				+_context.getString(R.string.IMPORT_DATEAJOUT)+";"
				+_context.getString(R.string.IMPORT_RSUME)+";";
			
			writer.write(header );
			writer.write(lineSep);
			
			// Data
			for(int i=0; i<_rf.size(); i++) 
			{
				String aBookString=  new String();
				Book CurrentBook = _rf.get(i);
				aBookString = aBookString + PrepareForCSV(CurrentBook.title)+";";
				
				// Called before CurrentBook.authors is read below.
				CurrentBook.ensureLoadAuthors(_context);
				
				//Authors
				String authors[] =new String[0];
				if ((CurrentBook.authors != null))
				{
					authors = new String[(CurrentBook.authors.size())];
					for (int j=0; j<(CurrentBook.authors.size());j++) 
					{
						authors[j]= CurrentBook.authors.get(j).name;
					}
				}
				// A book with fewer authors than the maximum gets empty cells. With 3 author
				// columns and one author "N", the output is N;;; so the row keeps its width.
				for (int j=0;j<nbMaxAuthors;j++)
				{
					if (authors.length > j)
					{
						aBookString =aBookString+PrepareForCSV(authors[j]) ;
					}
					aBookString = aBookString +";";
				}
				
				//Subjects
				String subjects[] =new String[0];
				if ((CurrentBook.proxySubjects != null))
				{
					// Subjects come from the proxySubjects text split on ';' and are written
					// without PrepareForCSV, one piece per column. Pieces beyond nbMaxSubject are
					// not written.
					subjects = CurrentBook.proxySubjects.split(";");
				}
				for (int j=0;j<nbMaxSubject;j++)
				{
					if (subjects.length > j)
					{
						aBookString =aBookString+subjects[j] ;
					}
					aBookString = aBookString +";";
				}
				
				// Note, isbn, CoverPath, SerieOrder and Format are written without escaping. The
				// got and read flags go through GetExportValue, which ImportData reverses with
				// ExtractFromExportValue. A null DateCreation becomes an empty cell through
				// dateToString.
				aBookString =aBookString+ PrepareForCSV(CurrentBook.user)+";"
						+CurrentBook.Note+";"
						+CurrentBook.isbn+";"
						+PrepareForCSV(CurrentBook.publisher)+";"
						+PrepareForCSV(CurrentBook.publishedDate)+";"
						+CurrentBook.CoverPath+";"
						+PrepareForCSV(CurrentBook.Serie)+";"
						+CurrentBook.SerieOrder+";"
						+PrepareForCSV(CurrentBook.Storage)+";"
						+CurrentBook.Format+";"
						+PrepareForCSV(CurrentBook.Annotation)+";"
						+Book.GotFlagValue.GetExportValue(_context, CurrentBook.gotFlag)+";"
						+Book.ReadFlagValue.GetExportValue(_context, CurrentBook.readFlag)+";"
						+PrepareForCSV(dateToString(CurrentBook.DateCreation))+";"
						+PrepareForCSV(CurrentBook.summary)+";";
				
				writer.write(aBookString );
				writer.write(lineSep);
			}

			writer.flush();
			writer.close();
			
		} catch(IOException e)
		{
			// writer.close() above is reached only on success, so the file is closed here.
			try
			{
				if (output != null) output.close();
			}
			catch(IOException e2)
			{
			}
			// Building and showing an AlertDialog needs a context that can show windows, such as
			// an Activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			builder.setTitle(R.string.ooops); 
			String msgErreur = _context.getString(R.string.erreur_exportation); 
			msgErreur =msgErreur+System.getProperty("line.separator")+e.getLocalizedMessage();
			builder.setMessage(msgErreur); 
			builder.setNeutralButton(R.string.ok,null);
			builder.show();
		}		
		
		
		return fileName;
	}
	
	//Fonctions générales pour importation de données
	public static ImportResult ImportData(Context _context,String fileName,String importName,boolean importFromAssets){
		// Reads a CSV whose first line is a header, matching columns by resource name regardless
		// of case and surrounding spaces. Each later line with exactly the header's part count
		// becomes a Book. Other lines are skipped and reported in observations, and
		// detailsObservations also gets the line text and both column counts. I/O failures are
		// reported the same way rather than thrown.
		ImportResult ret = new ImportResult();
		ret.importFilename =fileName;
		ret.importName =importName;
		ret.books  = new ArrayList<Book>();	
		// Defaults are computed once here, and each row's Book receives them through
		// ForceDefaultValues. Fields whose column is absent from the header are not assigned by
		// the loop below.
		Book defaultValueBook =  new Book(_context);
		defaultValueBook.ForceDefaultValues(_context);
		InputStreamReader fluxDonnees = null;
		
		try{
			if (importFromAssets)
			{
				// For assets, fileName is an asset path. Otherwise it is resolved against
				// GetExternalStorageDirectory, so it is a bare name such as the csvFilename plus
				// ".csv" written by ExportData, not the absolute path ExportData returns.
				fluxDonnees = new InputStreamReader(_context.getAssets().open(fileName));
			}
			else
			{
				File file = new File(GetExternalStorageDirectory(),fileName);
				fluxDonnees = new InputStreamReader(new FileInputStream(file));
			}
			
		    BufferedReader buff = new BufferedReader(fluxDonnees);
			boolean header = true;
			
			int idxId = -1;
		    int idxTitle = -1;
		    int idxIsbn = -1;			    
		    int idxSummary= -1;
		    int idxReader= -1;
		    int idxRating= -1;
		    int idxIGot= -1;
		    int idxFormat= -1;
		    int ixdReadItAgain= -1;
		    int idxPublisher= -1;
		    int idxPublishedDate= -1;
		    int idxSerie= -1;
		    int idxSerieOrder= -1;
		    int idxStorage= -1;
		    int idxAnnotation= -1;
		    int idxCoverPath= -1;
		    int idxDateAjout= -1;
		    
		    
			int idxAuthors[]= null;
			int idxSubjects[]= null;
			
		    int numColumns=-1;
			boolean errorInHeader=false;
		    int numLine = 0;
		    
			//La premiere ligne est l'entete
			String line;
			// After an invalid header one more line is read, but the condition then ends the loop
			// before that line is processed.
			while ((line = buff.readLine()) != null && (!errorInHeader))
			{
				if (header)
				{
					// The -1 limit keeps trailing empty strings, so the trailing ';' written by
					// ExportData counts as a column. Every data row must therefore also end with
					// ';' to match numColumns.
					String[] parts = line.split(";",-1);
					numColumns = parts.length;
					// The ID column is optional; ExportData never writes it, so re-imported
					// exports keep the default id.
					idxId = findColumnIndex(_context.getString(R.string.IMPORT_ID), parts);
					
					idxTitle = findColumnIndex(_context.getString(R.string.IMPORT_TITRE), parts);
					idxIsbn = findColumnIndex( _context.getString(R.string.IMPORT_ISBN), parts);			    
					idxSummary= findColumnIndex( _context.getString(R.string.IMPORT_RSUME), parts);
					idxReader= findColumnIndex( _context.getString(R.string.IMPORT_LECTEUR), parts);
					idxRating= findColumnIndex( _context.getString(R.string.IMPORT_NOTE), parts);
					idxIGot= findColumnIndex( _context.getString(R.string.IMPORT_IGOT), parts);
					ixdReadItAgain= findColumnIndex( _context.getString(R.string.IMPORT_READAGAIN), parts);
					idxPublisher= findColumnIndex( _context.getString(R.string.IMPORT_PUBLISHER), parts);
					idxPublishedDate= findColumnIndex( _context.getString(R.string.IMPORT_PUBLISHED_DATE), parts);
					idxCoverPath= findColumnIndex( _context.getString(R.string.IMPORT_COVER), parts);
					idxSerie= findColumnIndex( _context.getString(R.string.IMPORT_SERIE), parts);
					idxSerieOrder= findColumnIndex( _context.getString(R.string.IMPORT_SERIE_ORDER), parts);
					idxStorage= findColumnIndex( _context.getString(R.string.IMPORT_STORAGE), parts);
					idxAnnotation= findColumnIndex( _context.getString(R.string.IMPORT_ANNOTATION), parts);
					idxFormat= findColumnIndex( _context.getString(R.string.IMPORT_FORMAT), parts);
					idxDateAjout= findColumnIndex( _context.getString(R.string.IMPORT_DATEAJOUT), parts);
					 
					idxAuthors = findAllColumnIndex(_context.getString(R.string.IMPORT_AUTEUR),parts);
					idxSubjects = findAllColumnIndex(_context.getString(R.string.IMPORT_SUJET),parts);
					
					// The header is rejected only when none of title, ISBN, reader, author or
					// subject is found; a file with just a summary column is rejected.
					if (idxTitle==-1 && idxIsbn==-1 && idxReader==-1 && idxAuthors==null && idxSubjects==null)
					{
						errorInHeader=true;
					}
					header = false;
				}
				else
				{
					String[] parts = line.split(";",-1);
					// numLine counts data lines only, so the first line after the header is 1;
					// this number appears in the skip messages.
					numLine++;
					
					// A row with more or fewer parts than the header is skipped. For example, an
					// unescaped ';' inside a title turns a 20-part row into 21 parts.
					if (parts.length == numColumns)
					{					
						Book aBook = new Book(_context);
						aBook.ForceDefaultValues(defaultValueBook);
				
						if (idxId != -1)
						{
							try
							{
								aBook.id = Integer.parseInt(parts[idxId]);
							}
							catch (Exception ex)
							{
								// A non-numeric id leaves the default id in place; the book is
								// still imported, and an observation names the id text.
								ret.observations.add(_context.getString(R.string.le_livre_ayant_identifiant).replace("[ID]",parts[idxId])) ;
							}
						}
						if (idxTitle != -1)
						{
							aBook.title=GetFromPreparedCSV(parts[idxTitle]);
						}
						if (idxIsbn != -1)
						{
							// ISBN and cover path are taken as written, without
							// GetFromPreparedCSV, matching ExportData, which writes them
							// unescaped.
							aBook.isbn	= parts[idxIsbn];		
						}
						if (idxSummary != -1)
						{
							aBook.summary	= GetFromPreparedCSV(parts[idxSummary]);	
						}				
						if (idxReader != -1)
						{
							aBook.user = GetFromPreparedCSV(parts[idxReader]);		
						}
						if (idxRating != -1)
						{	
							// An empty or non-numeric rating becomes -1 through
							// ExtractIntegerValue.
							aBook.Note = ExtractIntegerValue(parts[idxRating]);			
						}
						if (idxIGot != -1)
						{
							aBook.gotFlag = Book.GotFlagValue.ExtractFromExportValue(_context, parts[idxIGot]);	
						}
						if (ixdReadItAgain != -1)
						{
							aBook.readFlag = Book.ReadFlagValue.ExtractFromExportValue(_context, parts[ixdReadItAgain]);	
						}	
						
						if (idxAuthors != null)
						{
							aBook.authors = ExtractAuthors(_context,parts,idxAuthors); 			
						}
						if (idxSubjects != null)
						{
							aBook.subjects = ExtractSubjects(_context,parts,idxSubjects); 			
						}
						if (idxPublisher != -1)
						{
							aBook.publisher = GetFromPreparedCSV(parts[idxPublisher]);
						}
						if (idxPublishedDate != -1)
						{
							aBook.publishedDate=GetFromPreparedCSV(parts[idxPublishedDate]);
						}
						if (idxCoverPath != -1)
						{
							aBook.CoverPath=parts[idxCoverPath];
						}
						if (idxSerie != -1)
						{
							aBook.Serie=GetFromPreparedCSV(parts[idxSerie]);
						}
						if (idxSerieOrder != -1)
						{
							aBook.SerieOrder= ExtractIntegerValue(parts[idxSerieOrder]);
						}
						if (idxStorage != -1)
						{
							aBook.Storage=GetFromPreparedCSV(parts[idxStorage]);
						}
						if (idxFormat != -1)
						{
							aBook.Format= ExtractIntegerValue(parts[idxFormat]);
						}
						if (idxDateAjout != -1)
						{
							// The langueHelp resource chooses the parse order: "FR" reads day
							// first, anything else month first. Dates written by ExportData fall
							// through to the yyyy-MM-dd pattern.
							aBook.DateCreation = ExtractDateValue(parts[idxDateAjout],_context.getString(R.string.langueHelp));
						}
						if (idxAnnotation!= -1)
						{		
							aBook.Annotation=GetFromPreparedCSV(parts[idxAnnotation]);
						}
						// Every imported book is tagged with importName.
						aBook.Importation = importName;
						ret.books.add(aBook);
					}
					else
					{
						ret.observations.add(_context.getString(R.string.la_ligne_numero_ne_sera_pas_importee).replace("NUMERO", numLine+"")
								+" :"+ _context.getString(R.string.ligne_trop_longue));
						ret.detailsObservations.add(_context.getString(R.string.la_ligne_numero_ne_sera_pas_importee).replace("NUMERO", numLine+"")+" :"+ _context.getString(R.string.ligne_trop_longue)
								+ System.getProperty("line.separator")+line
								+ System.getProperty("line.separator")+_context.getString(R.string.nombre_colonnes_attendues)
								+" : "+ numColumns+", "+ _context.getString(R.string.nombre_colonnes_detectees)+" :"+ parts.length);
					}
			     }
			}
	   
			// Reported after the loop; with an invalid header no rows are parsed, so ret.books
			// stays empty. The expected-header hint lists the five recognised names in upper case,
			// separated by commas.
			if (errorInHeader){
				ret.observations.add(_context.getString(R.string.erreur_dans_importation)
						+" :"+	_context.getString(R.string.entete_de_fichier_non_valide));
				ret.detailsObservations.add(_context.getString(R.string.erreur_dans_importation)
						+" :"+	_context.getString(R.string.entete_de_fichier_non_valide)
						+ System.getProperty("line.separator")+System.getProperty("line.separator")+ 
						_context.getString(R.string.le_format_entete_attendu_est)
						+ System.getProperty("line.separator")+ 
						_context.getString(R.string.IMPORT_TITRE).toUpperCase()+","+_context.getString(R.string.IMPORT_ISBN).toUpperCase()+","+_context.getString(R.string.IMPORT_AUTEUR).toUpperCase()+","+_context.getString(R.string.IMPORT_SUJET).toUpperCase()+","+_context.getString(R.string.IMPORT_LECTEUR).toUpperCase()
						);				
			}

		}
		catch(IOException e){
			// A missing file or a read error is added as an observation; the result keeps whatever
			// was read before it.
			e.printStackTrace();
			ret.observations.add(_context.getString(R.string.erreur_dans_importation)+" :"+e.getLocalizedMessage());
			ret.detailsObservations.add(_context.getString(R.string.erreur_dans_importation)+" :"+e.getLocalizedMessage());
		}
		finally{
			// Closing the reader also closes the file or asset stream under it.
			try{
				if (fluxDonnees != null) fluxDonnees.close();
			}
			catch(IOException e){
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Keeps header order and skips empty cells. Author cells A, empty and B over three columns
	 * give two authors, A then B. Names are unescaped with GetFromPreparedCSV.
	 */
	private static ArrayList<Author>ExtractAuthors(Context _context ,String[] line, int[] idx)
	{
		ArrayList<Author> authors= new ArrayList<Author>();
		
		for (int i=0; i<idx.length;i++)
		{
			if (idx[i] < line.length && line[idx[i]].length() >0 )
			{
				Author anAuthor = new Author(_context);
				anAuthor.name=GetFromPreparedCSV(line[idx[i]]);
				authors.add(anAuthor);
			}
		}
		return authors;
	}
	
	/**
	 * Same cell rules as ExtractAuthors, but names are stored exactly as written, with "&#" left
	 * as is, matching ExportData, which writes subjects unescaped.
	 */
	private static ArrayList<Subject>ExtractSubjects(Context _context,String[] line, int[] idx)
	{
		ArrayList<Subject> subjects= new ArrayList<Subject>();
		if (idx != null)
		{
			for (int i=0; i<idx.length;i++)
			{
				if (idx[i] < line.length && line[idx[i]].length() >0 )
				{
					Subject aSubject = new Subject(_context);
					aSubject.name=line[idx[i]];
					subjects.add(aSubject);
				}
			}
		}
		return subjects;
	}
	
	 /**
	  * Returns -1 for an empty or non-numeric value. "12" gives 12, while "abc" and " 3" give -1,
	  * because parseInt does not trim spaces.
	  */
	 private static int ExtractIntegerValue(String aValue)
	 {
		int ret =-1;
		
		if (aValue.length() >0)
		{
			try
			{
				ret=Integer.parseInt(aValue);
			}
			catch (NumberFormatException ex)
			{
				
			}
		}
		
		return ret;
	 }
	 
	 /**
	  * Returns true for true, oui or yes in any letter case, or for text that parses to exactly 1.
	  * Anything else, including "0", "2" and "", gives false.
	  */
	 private static boolean ExtractBooleanValue(String aValue)
	 {
		 boolean ret =false;
		 boolean doIt = false;
			
		 if (aValue.length()>0)
		 {
			 if (aValue.toLowerCase().equals("true") || aValue.toLowerCase().equals("oui") || aValue.toLowerCase().equals("yes"))
			 {
				 ret = true;
				 doIt=true;
			 }

			 if (!doIt)
			 {
				 int valInt = ExtractIntegerValue(aValue);
				  if (valInt == 1)
					{
						ret = true;
					}
			 }
		 }
		 
		 return ret;
	 }
	
	/**
	 * Find >all< columns index for a particular signification (such as u1,u2, etc)
	 * @param columnSignification
	 * @param header
	 * @return return null if not found
	 */
	private static int[] findAllColumnIndex(String columnSignification, String[] header)
	{
		// Makes two passes with the same test: the first counts matches, the second fills an array
		// of that size. Both tests must stay identical or the second pass would write past the
		// array. Returns null, never an empty array, when nothing matches. For header parts
		// T;A;A;S searched for "a", the result is [1,2].
		int[] ret =null;
		int numColumn = 0;
		int i=0;
		for (i=0;i<header.length;i++)
		{
			if (header[i].toLowerCase().trim().equals(columnSignification.toLowerCase().trim()))
			{
				numColumn++;
			}
			else
			{
				// Only the first cell may also match after dropping its first character, so a
				// header whose first cell begins with one extra character, such as a byte-order
				// mark read as text, still matches.
				if (i==0)
				{
					if (header[i].length() >0)
					{
						if (header[i].substring(1).toLowerCase().trim().equals(columnSignification.toLowerCase().trim()))
						{
							numColumn++;
						}	
					}			
				}			
			}
		}
		if (numColumn>0)
		{
			ret = new int[numColumn];
			int idx=0;
			
			for (i=0;i<header.length;i++)
			{
				if (header[i].toLowerCase().trim().equals(columnSignification.toLowerCase().trim()))
				{
					ret[idx]=i;
					idx++;
				}
				else
				{
					if (i==0)
					{
						if (header[i].length() >0)
						{
							if (header[i].substring(1).toLowerCase().trim().equals(columnSignification.toLowerCase().trim()))
							{
								ret[idx]=i;
								idx++;
							}	
						}			
					}			
				}
			}
		}
		
		return ret;		
	}
	
	/**
	 * Find the first column index for a particular signification (such as u)
	 * @param columnSignification
	 * @param header
	 * @return -1 if not found
	 */
	private static int findColumnIndex(String columnSignification, String[] header)
	{
		// Returns the first matching index or -1. The loop stops at the first match, so for
		// duplicate names only the leftmost column is used. Matching ignores case and surrounding
		// spaces, and the first cell also gets the same one-leading-character relaxation as
		// findAllColumnIndex.
		int ret = -1;
		int i=0;
		while (i<header.length && ret == -1)
		{
			if (header[i].toLowerCase().trim().equals(columnSignification.toLowerCase().trim()))
			{
				ret= i;
			}
			if (ret == -1)
			{
				if (i==0)
				{
					if (header[i].length() >0)
					{
						if (header[i].substring(1).toLowerCase().trim().equals(columnSignification.toLowerCase().trim()))
						{
							ret=i;
						}	
					}			
				}			
			}
			
			i++;  		
		}

		return ret;
	}
	
	/**
	 * Instance method, unlike the static AreBitmapEquals, and without its null and size checks.
	 * Both arguments must be non-null; bitmaps whose buffers differ in size compare unequal.
	 */
	public boolean areBitmapEquals(Bitmap bitmap1,Bitmap bitmap2)
	{
		ByteBuffer buffer1 = ByteBuffer.allocate(bitmap1.getHeight() * bitmap1.getRowBytes());
		bitmap1.copyPixelsToBuffer(buffer1);

		ByteBuffer buffer2 = ByteBuffer.allocate(bitmap2.getHeight() * bitmap2.getRowBytes());
		bitmap2.copyPixelsToBuffer(buffer2);

		return Arrays.equals(buffer1.array(), buffer2.array());
	}
	        
	 /**
		 * Obtenir une image en fonction d'un chemin 
		 * @param aPath: chemin de l'image
		 * @return null si l'image ne peut être chargée ou si le chemin est vide
		 */
		public static Bitmap GetBitmap(String aPath,int sampleSize){
			// Null or empty paths give null. inSampleSize 4 decodes a quarter of the width and
			// height, which is one sixteenth of the pixels. OutOfMemoryError and other exceptions
			// are logged, and the method returns null.
			Bitmap bm = null;
			if (aPath != null)
			{
				if (aPath.length() != 0){
					try{	
							
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					options.inInputShareable = true;
					options.inSampleSize = sampleSize;			
						
					bm = BitmapFactory.decodeFile(aPath, options);
					
					}
					catch (OutOfMemoryError e) {	       
				        Debug("Utils.getBitmap.OutofMemory", e.getMessage());
						System.gc();
					}
					catch (Exception e)
					{
						Debug("Utils.getBitmap", e.getMessage());
					}
				}
			}
			return bm;
		}
		
		
		/**
		 * Uses the caller's options unchanged; decodeFile also writes the decoded dimensions into
		 * options, and with inJustDecodeBounds set it returns null while still filling them.
		 */
		public static Bitmap GetBitmap(String aPath,BitmapFactory.Options options)
		{
			Bitmap bm = null;

			if (aPath != null)
			{
				if (aPath.length() != 0)
				{
					try
					{

						bm = BitmapFactory.decodeFile(aPath, options);

					}
					catch (OutOfMemoryError e) {
						Debug("Utils.getBitmap.OutofMemory", e.getMessage());
						System.gc();
					}
					catch (Exception e)
					{
						Debug("Utils.getBitmap", e.getMessage());
					}
				}
			}
			return bm;
		}
		
		/**
		 * Download file from internet
		 * @param fileUrl
		 * @return
		 */
		public static Bitmap downloadFile(String fileUrl)
			{
			    // Returns null for a malformed URL or any I/O failure.
			    // HttpURLConnection.getInputStream throws for 4xx and 5xx responses, so those also
			    // give null. The image is decoded at half width and height in RGB_565, two bytes
			    // per pixel with no alpha.
			    URL myFileUrl =null; 
			    Bitmap bmImg = null;
			    Bitmap ret = null;
			    
			    try {
			            myFileUrl= new URL(WebUrl(fileUrl));
			            
			    } catch (MalformedURLException e) {
			            e.printStackTrace();
			    }
			    
			    if (myFileUrl != null)
			    {
				    try {
				            HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
				            conn.setDoInput(true);
				            conn.connect();
				            InputStream is = conn.getInputStream();
				            
				            
				            BitmapFactory.Options options = new BitmapFactory.Options();
				    		options.inPurgeable = true;
				    		options.inInputShareable = true;
				    		options.inSampleSize = 2;
				    		options.inPreferredConfig = Bitmap.Config.RGB_565;
				            
				            bmImg = BitmapFactory.decodeStream(is,null,options);
				            is.close();
				            conn.disconnect();
				            
				            
				    } catch (IOException e) {
				            e.printStackTrace();
				    }
				    ret= bmImg;
			    }
			    
			    return ret;                     
			}

	   /**
	    * @return the photoPath
	    */
	   public static String getImagePath() {		
		 	// Builds the image folder path under the external storage root and creates it if
		 	// missing. The path is returned whether or not the folder could be created.
		 	String path = Environment.getExternalStorageDirectory().getPath() +
		  				File.separator +Cover_DIRECTORY;
		 	File dir = new File(path);
		  	if (!dir.isDirectory()) {
		  		dir.mkdirs();
		  	}
		      
		  	return path;
	   }
	   
	   
	   
	  
		/**
		 * A -1 dimension means no limit on that side, and when both are -1 the result is 1 without
		 * opening the file. Only the image bounds are decoded. The scale doubles while both halved
		 * sides stay at or above the targets. A 1600x1200 image with a 300x300 target goes to
		 * 800x600 (2), then 400x300 (4); 200 is below 300, so the result is 4. A missing or
		 * unreadable file returns the preset 2.
		 */
		public static int GetSampleSizeForDesireDimension(String coverPath,int desireWidth,int desireHeigh)
		{
			int ret= 1;
			
			if (desireWidth != -1 || desireHeigh != -1)
			{
				ret = 2;
				try 
				{
				     //Decode image size
						BitmapFactory.Options o = new BitmapFactory.Options();
				        o.inJustDecodeBounds = true;
				        
				        FileInputStream stream = new FileInputStream(coverPath);
				        BitmapFactory.decodeStream(stream,null,o);
				        stream.close();
				         
				        //Find the correct scale value. It should be the power of 2.
				        int width_tmp=o.outWidth, height_tmp=o.outHeight;
				        int scale=1;
				        while((width_tmp/2>=desireWidth || desireWidth <= -1)
				        		&& (height_tmp/2>=desireHeigh || desireHeigh <= -1))
				        {
				            width_tmp/=2;
				            height_tmp/=2;
				            scale*=2;
				        }
				        ret = scale;
				       
				    } catch (FileNotFoundException e) {
				         
				    } catch (IOException e) {
				        
					}
			}
				return ret;
		}
		
}
