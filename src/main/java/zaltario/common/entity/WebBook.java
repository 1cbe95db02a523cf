/*
 * Holds one book result from the Google Books volumes API and converts between that API's JSON and
 * a WebBook. Title and author searches fill a URL template, fetch the response through
 * Utils.MakeHttpRequest, and send each element of the "items" array to GetFromJSON; the ISBN
 * lookup does the same but keeps a result only when exactly one comes back. GetFromJSON copies
 * volumeInfo fields into a new WebBook and then calls setIsInDB, which asks Book.IsInDataBase for
 * local candidates and rates the match as YES, MAYBE or NO. BuildJSON writes a WebBook back in the
 * same JSON shape that GetFromJSON reads.
 */
package zaltario.common.entity;

import android.content.Context;

import com.valvatia.zaltaRio.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBook {
	/**
	 * Raw JSON given to GetFromJSON; it is stored before parsing starts, so it is kept even when
	 * parsing fails.
	 */
	public String jSon = "";
	public String webId;
	public String internalId;
	public String title = "";
	public String description = "";
	public String isbn = "";
	public String publisher = "";
	public String publishingDate = "";
	public String coverUrl = "";
	public ArrayList<String> authors;
	public String avalaibleFormat = "";
	public String nbPages = "";
	/**
	 * Stays NO unless GetFromJSON gets as far as calling setIsInDB.
	 */
	public int isInDB = IsInDB.NO;
	public String detailPage = "";

	/**
	 * Placeholders in brackets are replaced with String.replace; the title and author templates
	 * ask for 40 results per page, and startIndex selects the page offset.
	 */
	private static final String requestISBN = "https://www.googleapis.com/books/v1/volumes?langRestrict=fr&q=isbn:[isbn]&key=YOUR_API_KEY";
	private static final String requestTitle = "https://www.googleapis.com/books/v1/volumes?langRestrict=fr&q=intitle:[title]&maxResults=40&startIndex=[startIndex]&key=YOUR_API_KEY";
	private static final String requestAuthor = "https://www.googleapis.com/books/v1/volumes?langRestrict=fr&q=inauthor:[author]&maxResults=40&startIndex=[startIndex]&key=YOUR_API_KEY";

	public static ArrayList<WebBook> GetFromTitle(Context context, String title , int startIndex) {
		ArrayList<WebBook> books = new ArrayList<WebBook>();

		try {
			// The title is URL-encoded as UTF-8 before substitution, so "le petit" becomes
			// "le+petit" in the query.
			String currentRequest = requestTitle.replace("[title]", URLEncoder.encode(title, "UTF-8")).replace("[startIndex]", ""+startIndex);
			String jsonResult = Utils.MakeHttpRequest(currentRequest);
			if (jsonResult != null) {
				JSONObject json = new JSONObject(jsonResult);
				// org.json's getJSONArray throws JSONException when "items" is absent, as in a
				// response with no matches; the catch below then returns the empty list.
				JSONArray topData = json.getJSONArray("items");
				if (topData != null) {
					for (int i = 0; i < topData.length(); i++) {
						WebBook aWebBook = GetFromJSON(context, ((JSONObject) topData.get(i)).toString());
						books.add(aWebBook);
						
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Errors are printed and swallowed, so the caller always gets a list, possibly empty or
		// holding only the books parsed before the failure.
		return books;
	}

	public static ArrayList<WebBook> GetFromAuthor(Context context, String author, int startIndex) {
		ArrayList<WebBook> books = new ArrayList<WebBook>();

		try {
			// Same flow as GetFromTitle, with the author encoded into the inauthor query.
			String currentRequest = requestAuthor.replace("[author]", URLEncoder.encode(author, "UTF-8")).replace("[startIndex]", ""+startIndex);
			String jsonResult = Utils.MakeHttpRequest(currentRequest);
			if (jsonResult != null) {
				JSONObject json = new JSONObject(jsonResult);
				JSONArray topData = json.getJSONArray("items");
				if (topData != null) {
					for (int i = 0; i < topData.length(); i++) {
						WebBook aWebBook = GetFromJSON(context, ((JSONObject) topData.get(i)).toString());
						books.add(aWebBook);
						
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return books;
	}

	public static WebBook GetFromISBN(Context context, String isbn) {
		ArrayList<WebBook> books = new ArrayList<WebBook>();

		String currentRequest = requestISBN.replace("[isbn]", isbn);

		try {
			String jsonResult = Utils.MakeHttpRequest(currentRequest);
			if (jsonResult != null) {
				JSONObject json = new JSONObject(jsonResult);
				JSONArray topData = json.getJSONArray("items");
				if (topData != null) {
					for (int i = 0; i < topData.length(); i++) {
						WebBook aWebBook = GetFromJSON(context, ((JSONObject) topData.get(i)).toString());
						books.add(aWebBook);
						
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only an exact single match is returned; zero results, several results or a failed
		// request all give null.
		return books != null && books.size() == 1 ? books.get(0) : null;
	}
	
	/**
	 * The result has the same shape as an API item, with id "noId"; it carries description, title,
	 * publisher, date, ISBN and authors, but not page count or cover.
	 */
	public static String BuildJSON(Context context, WebBook webBook) {
		String authorList = "";
		String sep = "";
		if( webBook.authors != null){
			for (String anAuthor : webBook.authors) {
				// Double quotes are stripped and the rest is escaped by JSONObject.quote, so a value
				// cannot close its JSON string; authors ["A","B"] give "A","B" inside the array.
				authorList += sep + JSONObject.quote(anAuthor.replace("\"", ""));
				sep=",";
			}
		}
		
		// Text fields get the same quote stripping as the authors, so a title Le "Petit" Prince is
		// stored as "Le Petit Prince".
		String json =	
				"{\"id\":\"noId\",\"volumeInfo\":{\"description\": "  + JSONObject.quote(webBook.description.replace("\"", "")) +",\"title\": "  + JSONObject.quote(webBook.title.replace("\"", "")) +",\"publisher\": "  +JSONObject.quote(webBook.publisher.replace("\"", "")) +",\"publishedDate\": "  +JSONObject.quote(webBook.publishingDate.replace("\"", "")) +
				",\"industryIdentifiers\": [" +
						"\t{\"type\":\"ISBN_13\",\"identifier\":\""  +webBook.isbn+ "\"}]"+
						",\"authors\":[" + authorList +"]"+
						"}}";
		
		return json;
	}

	public static WebBook GetFromJSON(Context context, String JSON) {
		WebBook aWebBook = new WebBook();
		aWebBook.jSon = JSON;

		try {
			JSONObject topData = new JSONObject(JSON);
			// "id" and "volumeInfo" are required: if either is missing an exception jumps to the
			// catch, leaving later fields at their defaults and isInDB at NO.
			aWebBook.webId = topData.getString("id");
			JSONObject aData;
			aData = topData.getJSONObject("volumeInfo");

			if (aData.has("description")) {
				aWebBook.description = aData.getString("description");
			}

			if (aData.has("title")) {
				aWebBook.title = aData.getString("title");
			}

			if (aData.has("publisher")) {
				aWebBook.publisher = aData.getString("publisher");
			}

			if (aData.has("publishedDate")) {
				aWebBook.publishingDate = aData.getString("publishedDate");
			}

			if (aData.has("industryIdentifiers")) {
				JSONArray jsonIsbns = aData.getJSONArray("industryIdentifiers");
				// Each ISBN_13 entry overwrites the previous one, so the last one wins; other
				// identifier types are ignored.
				for (int indexIsbn = 0; indexIsbn < jsonIsbns.length(); indexIsbn++) {
					JSONObject obj = (JSONObject) jsonIsbns.get(indexIsbn);
					if (obj.has("type") && obj.get("type").equals("ISBN_13")) {
						if (obj.has("identifier")) {
							aWebBook.isbn = (String) obj.get("identifier");
						}
					}
				}
			}

			if (aData.has("pageCount")) {
				aWebBook.nbPages = aData.getString("pageCount");
			}

			if (aData.has("imageLinks")) {
				JSONObject objImage = aData.getJSONObject("imageLinks");
				if (objImage.has("thumbnail")) {
					aWebBook.coverUrl = objImage.getString("thumbnail");
				}
			}

			if (aData.has("authors")) {
				JSONArray jsonAuthors = aData.getJSONArray("authors");

				// authors stays null, not empty, when the key is absent; BuildJSON checks for that
				// null.
				aWebBook.authors = new ArrayList<String>();
				for (int indexAuthor = 0; indexAuthor < jsonAuthors.length(); indexAuthor++) {
					aWebBook.authors.add(jsonAuthors.get(indexAuthor).toString());
				}
			}

			// Runs last because setIsInDB matches on the isbn and title filled in above.
			aWebBook.isInDB = setIsInDB(context, aWebBook);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return aWebBook;
	}
	
	public static int setIsInDB(Context context, WebBook aWeebBook){
		int ret = IsInDB.NO;
		Book aBook = new Book(context);
		aBook.isbn = aWeebBook.isbn;
		aBook.title = aWeebBook.title;
		ArrayList<Book> books = Book.IsInDataBase(aBook, context);

		if (books != null) {
			// The loop stops at the first YES or MAYBE; if candidate 0 matches only by title and
			// candidate 1 by ISBN, the result is MAYBE.
			for (int i = 0; i < books.size() && ret == IsInDB.NO; i++) {
				// ISBNs are compared trimmed and lowercased; an empty web ISBN skips to the title
				// test, where titles are lowercased but not trimmed.
				if (books.get(i).isbn != null && aWeebBook.isbn != null && aWeebBook.isbn.length() > 0
						&& books.get(i).isbn.trim().toLowerCase().equals(aWeebBook.isbn.trim().toLowerCase())) {
					ret = IsInDB.YES;
				} else if (books.get(i).title != null && aWeebBook.title != null && aWeebBook.title.length() > 0
						&& books.get(i).title.toLowerCase().equals(aWeebBook.title.toLowerCase())) {
					ret = IsInDB.MAYBE;
				}
			}
		}
		return ret;
	}
	
	
	public static class IsInDB {
		public static final int YES = 1;
		public static final int NO = 2;
		public static final int MAYBE = 3;
		
		/**
		 * Maps a YES/NO/MAYBE code to its localized message; any other value gives an empty
		 * string.
		 */
		public static final String GetString(Context context, int value){
			String ret = "";
			switch (value) {
			case YES:
				ret = context.getString(R.string.le_livre_est_dans_la_base);
				break;
			case NO:
				ret = context.getString(R.string.le_livre_nest_pas_dans_la_base);
				break;
			case MAYBE:
				ret = context.getString(R.string.le_livre_est_peut_etre_dans_la_base);
				break;
			default:
				break;
			}
			
			return ret;
		}
	}

}
