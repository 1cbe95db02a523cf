/*
 * Queries the Amazon Product Advertising REST service for books: each public method picks a
 * regional endpoint from the device locale, builds a parameter map, has RestRequestHelper sign it
 * into a request string, then hands that string to a private fetch method. The fetch method
 * downloads and parses the XML with DOM, reading either a single value (cover URL, ASIN) or
 * WebBook objects. GetDetailPage chains two of these round trips: ISBN to ASIN, then ASIN to a
 * full item lookup. No state is kept between calls apart from the three static credential fields.
 */
package zaltario.common.amazon;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import zaltario.common.entity.Utils;
import zaltario.common.entity.WebBook;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AmazonRequest {
	
	/**
	 * The access key, secret key and tag are shared by every method through
	 * RestRequestHelper.getInstance; only SearchOffers sends associateTag, while the other
	 * requests put a literal string in AssociateTag.
	 */
	private static String AWS_ACCESS_KEY_ID 	= "YOUR_AWS_ACCESS_KEY_ID";
    private static String AWS_SECRET_KEY 		= "YOUR_AWS_SECRET_KEY";
    private static String associateTag 			= "YOUR_ASSOCIATE_TAG";

    /**
     * Maps the ISO 3166 alpha-3 country of the current configuration locale to a regional host
     * name; for example, a GBR locale gives webservices.amazon.co.uk, while BEL matches no branch
     * and falls back to the .com host. Every caller runs this inside its try block, so any
     * exception thrown while reading the locale is handled as a helper failure.
     */
    private static String GetEndPoint(Context _context){
    	String countryCode = _context.getResources().getConfiguration().locale.getISO3Country();
    	String endPoint;

    	if 			( countryCode.equals("CAN")) endPoint = "webservices.amazon.ca";
    	else if 	( countryCode.equals("CHN")) endPoint = "webservices.amazon.cn";
    	else if 	( countryCode.equals("DEU")) endPoint = "webservices.amazon.de";
    	else if 	( countryCode.equals("ESP")) endPoint = "webservices.amazon.es";
    	else if 	( countryCode.equals("FRA")) endPoint = "webservices.amazon.fr";
    	else if 	( countryCode.equals("ITA")) endPoint = "webservices.amazon.it";
    	else if 	( countryCode.equals("JPN")) endPoint = "webservices.amazon.jp";
    	else if 	( countryCode.equals("GBR")) endPoint = "webservices.amazon.co.uk";
    	else if 	( countryCode.equals("USA")) endPoint = "webservices.amazon.com";
    	else 										 endPoint = "webservices.amazon.com";
    	
    	return endPoint;
    }
	
	/**
	 * Returns null, without contacting the service, when the helper cannot be built or when both
	 * ISBN and title are null or empty; otherwise the result is whatever
	 * AmazonOffer.GetOffersFromRequest produces for the signed request.
	 */
	public static AmazonOffer.AmazonOfferDetails SearchOffers(Context _context, String _requestedISBN, String _requestedTitle){
		RestRequestHelper helper ;
		AmazonOffer.AmazonOfferDetails ads = null ;
		try {
			helper	= RestRequestHelper.getInstance(GetEndPoint(_context), AWS_ACCESS_KEY_ID, AWS_SECRET_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			return ads;
		}
		
		String searchPower ;
		// The ISBN wins when both are given, so a title is used only when the ISBN is missing or
		// empty; for example, ISBN 12345 yields the Power query isbn:12345.
		if (_requestedISBN!=null && _requestedISBN.length()>0){
			searchPower = "isbn:"+_requestedISBN;
		} else if (_requestedTitle!=null && _requestedTitle.length()>0){
			searchPower = "title:"+_requestedTitle;
		} else {
			return ads;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("Service", 			"AWSECommerceService");
		params.put("Version", 			"2011-08-01");
		params.put("Operation",         "ItemSearch");
		params.put("SearchIndex",       "Books");
		params.put("Condition",         "All"); 
		params.put("Availability",      "Available"); 
		params.put("Power",             searchPower); 
		params.put("ResponseGroup",     "OfferFull");
		params.put("MerchandId", 		"All");
		params.put("AssociateTag", 		associateTag);
		
		String request = helper.sign(params);
		// Fetching and parsing the signed request is left entirely to
		// AmazonOffer.GetOffersFromRequest.
		ads = AmazonOffer.GetOffersFromRequest(request);
		
		return ads;	
	}
		
	/**
	 * Unlike the other lookups, the ISBN is not checked and is sent as the raw Power value with no
	 * isbn: prefix. The result is null when the helper fails, and the empty string when no cover
	 * URL is found.
	 */
	public static String SearchCoverByIsbn(Context _context, String _requestedISBN){
		RestRequestHelper helper ;
		try {
			helper	= RestRequestHelper.getInstance(GetEndPoint(_context), AWS_ACCESS_KEY_ID, AWS_SECRET_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("Service", 			"AWSECommerceService");
		params.put("Version", 			"2011-08-01");
		params.put("Operation",         "ItemSearch");
		params.put("SearchIndex",       "Books");
        params.put("Power",             _requestedISBN); 
        params.put("ResponseGroup",     "Large"); 
        params.put("AssociateTag", 		"YOUR_PARTNER_ID");
		
		String request = helper.sign(params);
		return fetchCoverUrl(request);	
	}

	/**
	 * Returns the empty string for any failure: a parse error, no LargeImage element or no URL
	 * child. Exceptions are swallowed without logging.
	 */
	private static String fetchCoverUrl(String requestUrl)
	{
		NodeList nodes;
		String url = "";

		Document doc;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The signed request string is passed to DocumentBuilder.parse(String uri), so the
			// HTTP fetch and the XML parse happen in this one call.
			doc = db.parse(requestUrl);

			if (doc != null) {
				// Only the first LargeImage element in the whole document is examined, even if the
				// response holds several items.
				nodes = doc.getElementsByTagName("LargeImage");
				if (nodes != null && nodes.getLength() != 0){
					NodeList LargeImageNodes = nodes.item(0).getChildNodes();

					if (LargeImageNodes != null){
						boolean find = false;
						// The find flag stops the scan at the first child named URL.
						for (int j = 0; j<LargeImageNodes.getLength() && !find; j++) {
							Node aNode = LargeImageNodes.item(j);
							if(aNode!=null){
								if(aNode.getNodeName().equals("URL")){
									url = LargeImageNodes.item(j).getTextContent();
									find = true;
								}
							}
						}
					}
				}
			}
		} catch(Exception e){
		}

		return url;
	}
	
	/**
	 * Returns null if the helper cannot be built or the ISBN is null or empty, and otherwise the
	 * result of fetchASIN, which is the empty string when nothing is found; GetDetailPage treats
	 * null and empty the same way.
	 */
	public static String GetASINFromISBN(Context context, String _isbn){
		RestRequestHelper helper ;
		try {
			helper	= RestRequestHelper.getInstance(GetEndPoint(context), AWS_ACCESS_KEY_ID, AWS_SECRET_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String aSIN = null;
		
		if(_isbn!=null && _isbn.length()!=0 ){
			Map<String, String> params = new HashMap<String, String>();
			params.put("Service", 			"AWSECommerceService");
			params.put("Version", 			"2011-08-01");
			params.put("Operation",         "ItemSearch");
			params.put("SearchIndex",       "Books");
			params.put("Power",             _isbn); 
			params.put("ResponseGroup",     "Small"); 
			params.put("AssociateTag", 		"YOUR_PARTNER_ID");
			
			String request = helper.sign(params);		
	        aSIN = fetchASIN(request);
		}
	    return aSIN;
	}
	
	/**
	 * Reads the ASIN child of the first Item element in the response. Each early exit and the
	 * exception path return the empty string, and an exception's message is logged through
	 * Utils.Debug.
	 */
	private static String fetchASIN(String requestUrl)
	{
		NodeList nodes;
		String asin = "";

		Document doc;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(requestUrl);

			if (doc == null){
				return asin;
			}
			
			nodes = doc.getElementsByTagName("Item");
			
			if (nodes == null || nodes.getLength() == 0){
				return asin;
			}
			
			// Only the first Item is read, so for a search matching several books the ASIN is that
			// of the top result.
			NodeList ItemNodes = nodes.item(0).getChildNodes();

			if (ItemNodes == null){
				return asin;
			}
			
			boolean find = false;
			for (int j = 0; j<ItemNodes.getLength() && !find; j++) {
				Node aNode = ItemNodes.item(j);
				if(aNode!=null){
					if(aNode.getNodeName().equals("ASIN")){
						asin = ItemNodes.item(j).getTextContent();
						find = true;
					}
				}
			}
			
		} catch(Exception e){
			Utils.Debug("Fetch ASIN",e.getMessage());
			return asin;
		}
		
		// Reached after a successful parse even when no ASIN child was found, in which case the
		// logged value is empty.
		Utils.Debug("Fetch ASIN - OK","ASIN trouve : "+ asin);

		return asin;
	}
	
	/**
	 * Sends a SimilarityLookup keyed by ItemId. The result is null when the helper fails or the
	 * ASIN is null or empty, and otherwise a list, possibly empty, from fetchWebBooks.
	 */
	public static ArrayList<WebBook> GetSuggestion(Context context, String aSIN){
		RestRequestHelper helper ;
		ArrayList<WebBook> suggestedWebBooks = null;
		
		try {
			helper	= RestRequestHelper.getInstance(GetEndPoint(context), AWS_ACCESS_KEY_ID, AWS_SECRET_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		if(aSIN!=null && aSIN.length()!=0 ){
			Map<String, String> params = new HashMap<String, String>();
			params.put("Service", 			"AWSECommerceService");
			params.put("Version", 			"2011-08-01");
			params.put("Operation",         "SimilarityLookup");
			params.put("SearchIndex",       "Books");
			params.put("ItemId",            aSIN); 
			params.put("ResponseGroup",     "Large"); 
			params.put("AssociateTag", 		"YOUR_PARTNER_ID");
			
			String request = helper.sign(params);		
			suggestedWebBooks = fetchWebBooks(request);
		}
		return suggestedWebBooks;
	}
	
	/**
	 * Builds one WebBook per Item child of the first Items element, keeping only those whose
	 * ProductGroup is Book. An exception inside an item stops the scan and returns the books
	 * collected so far, while an exception outside the loop (such as a parse failure) returns the
	 * list as it stands.
	 */
	private static ArrayList<WebBook> fetchWebBooks(String requestUrl){		
		NodeList nodes;
		ArrayList<WebBook>list = new ArrayList<WebBook>();
		Document doc;

		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(requestUrl);

			if (doc != null) {
				nodes = doc.getElementsByTagName("Items");
				if (nodes != null && nodes.getLength() != 0){
				
					// Children are re-fetched from nodes.item(0) on each pass; text and other
					// non-Item children are logged and then skipped by the name test below.
					for (int j = 0; j<nodes.item(0).getChildNodes().getLength(); j++) {
	                	Node aNode = nodes.item(0).getChildNodes().item(j);
	                	if(aNode!=null){
		                	try{
		                		String nodEnfant = aNode.getNodeName();
		                		Utils.Debug("Noeud Enfants Offres", nodEnfant);
		                		if(nodEnfant.equals("Item")){
			                		WebBook anOffer 	= new WebBook();
			                		anOffer.authors 	= new ArrayList<String>();
			                		NodeList OfferDetail 	= aNode.getChildNodes();
			                		
			                		for (int k = 0; k<OfferDetail.getLength(); k++) {
			                			Node aOfferDetailNode = OfferDetail.item(k);
			                			String aOfferDetailNodeName = aOfferDetailNode.getNodeName();
			                			// valeur de l'ASIN
			                			if(aOfferDetailNodeName.equals("ASIN")){
			                				// The value is taken from the element's first child,
			                				// which for these leaf elements is their text node.
			                				anOffer.webId = aOfferDetailNode.getFirstChild().getTextContent();
			                			}
			                			
			                			if(aOfferDetailNodeName.equals("DetailPageURL")){
			                				anOffer.detailPage = aOfferDetailNode.getFirstChild().getTextContent();
			                			}
			                			
			                			if(aOfferDetailNodeName.equals("ItemAttributes")){
				                    		NodeList aOfferDetailNodeListing = aOfferDetailNode.getChildNodes();
				                    		for (int l=0; l<aOfferDetailNodeListing.getLength(); l++){
				                    			
				                    			if(aOfferDetailNodeListing.item(l).getNodeName().equals("Author")){
				                    				// Author may repeat, so every occurrence is
				                    				// appended; the list is created fresh for each Item.
				                    				anOffer.authors.add(aOfferDetailNodeListing.item(l).getFirstChild().getTextContent());
				                    			}
				                    			
				                    			if(aOfferDetailNodeListing.item(l).getNodeName().equals("Manufacturer")){
				                    				// The last child is read here rather than the first,
				                    				// which gives the same text when the element holds a
				                    				// single text node.
				                    				anOffer.publisher = aOfferDetailNodeListing.item(l).getLastChild().getTextContent();
				                    			}
				                    			
				                    			if(aOfferDetailNodeListing.item(l).getNodeName().equals("ProductGroup")){
				                    				// ProductGroup is stored in description so that it
				                    				// can serve as the filter below; the WebBook's
				                    				// description therefore holds a product category,
				                    				// not a summary.
				                    				anOffer.description = aOfferDetailNodeListing.item(l).getTextContent();
				                    			}
				                    			
				                    			if(aOfferDetailNodeListing.item(l).getNodeName().equals("Title")){
				                    				anOffer.title = aOfferDetailNodeListing.item(l).getTextContent();
				                    			}
				                    			
				                    		}
			                			}
			                		}
		                			// Seulement si c'est un ouvrage
			                		if(anOffer.description.equals("Book")){
			                			list.add(anOffer);
			                		}
		                		}
		                	} catch(Exception e){
		                		// Returning here drops this item and every later one, but keeps
		                		// those already added.
		                		return list;
		                	}
		                }
	                }
				}
			}
		}
		catch(Exception e){
		}
		return list;		
	}
	
	/**
	 * Makes two service calls, ISBN to ASIN and then ASIN to item. It returns null if either step
	 * yields nothing or the item has no detail page URL.
	 */
	public static String GetDetailPage(Context context, String _requestedISBN){
		String url = null;
		
		// Récupération de l'ASIN
		String aSIN = GetASINFromISBN(context, _requestedISBN);
		
		if( aSIN!=null && aSIN.length()!=0 ){
			WebBook res = GetWebBookFromASIN(context, aSIN);
			if(res!=null && res.detailPage!=null && res.detailPage.length()!=0){
				url = res.detailPage;
			}
		}
		return url;
	}
	
	/**
	 * ItemLookup by ASIN needs no SearchIndex. The result is null only when the helper fails or
	 * the ASIN is empty; otherwise fetchWebBook always returns a WebBook, which may be blank.
	 */
	public static WebBook GetWebBookFromASIN(Context context, String ASIN){
		RestRequestHelper helper ;
		WebBook wB  = null;
		
		try {
			helper	= RestRequestHelper.getInstance(GetEndPoint(context), AWS_ACCESS_KEY_ID, AWS_SECRET_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			return wB;
		}
				
		if(ASIN != null && ASIN.length()!=0){
			Map<String, String> params = new HashMap<String, String>();
			params.put("Service", 			"AWSECommerceService");
			params.put("Version", 			"2011-08-01");
			params.put("Operation",         "ItemLookup");
			params.put("ItemId",            ASIN); 
			params.put("ResponseGroup",     "Large"); 
			params.put("AssociateTag", 		"YOUR_PARTNER_ID");

			String request = helper.sign(params);

			wB = fetchWebBook(request);
		}
		return wB;
	}
		
	/**
	 * Fills one WebBook from the Item children of the first Items element. Every failure path
	 * returns the same object, so callers must check its fields rather than test it for null.
	 */
	private static WebBook fetchWebBook(String requestUrl)
	{
		NodeList nodes;
		
		WebBook aWB 	= new WebBook();
		
		// The full signed request URL is written to the debug log.
		Utils.Debug("Requete",requestUrl);
        
		Document doc;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(requestUrl);

			if (doc != null) {
				nodes = doc.getElementsByTagName("Items");
				
				if (nodes == null || nodes.getLength() == 0){
					return aWB;
				}
								
				// If several Item elements appear, each one writes into the same WebBook, so later
				// items overwrite earlier fields and the authors list holds only the last item's
				// authors.
				for (int j = 0; j < nodes.item(0).getChildNodes().getLength(); j++) {
                	Node aNode = nodes.item(0).getChildNodes().item(j);
                	if(aNode!=null){
                		try{
                		String nodEnfant = aNode.getNodeName();
                		Utils.Debug("Noeud Enfants Offres", nodEnfant);
                		if(nodEnfant.equals("Item")){
	                		aWB.authors 	= new ArrayList<String>();
	                		NodeList OfferDetail 	= aNode.getChildNodes();
		                	                		
	                		boolean needToContinue = true;
	                		
	                		// Reaching ItemAttributes clears needToContinue, so the item's
	                		// children after it (for example a LargeImage placed later) are not
	                		// read.
	                		for (int k = 0; k<OfferDetail.getLength()&& needToContinue; k++) {
	                			Node aOfferDetailNode = OfferDetail.item(k);
	                			String aOfferDetailNodeName = aOfferDetailNode.getNodeName();
	                			
	                			// valeur de l'ASIN
	                			if(aOfferDetailNodeName.equals("ASIN")){
	                				aWB.webId = aOfferDetailNode.getFirstChild().getTextContent();
	                			}
	                			
	                			if(aOfferDetailNodeName.equals("DetailPageURL")){
	                				aWB.detailPage = aOfferDetailNode.getFirstChild().getTextContent();
	                			}
	                			
	                			if(aOfferDetailNodeName.equals("LargeImage")){
	                				// The cover is taken from LargeImage's first child, whereas
	                				// fetchCoverUrl searches that element's children for the one
	                				// named URL.
	                				aWB.coverUrl = aOfferDetailNode.getFirstChild().getTextContent();
	                			}
	                			
	                			if(aOfferDetailNodeName.equals("ItemAttributes")){
		                    		NodeList aOfferDetailNodeListing = aOfferDetailNode.getChildNodes();
		                    		needToContinue = false;
		                    		for (int l=0; l<aOfferDetailNodeListing.getLength(); l++){
		                    			// Logs every attribute's name and text, using the
		                    			// attribute name as the log tag.
		                    			Log.d(aOfferDetailNodeListing.item(l).getNodeName(),aOfferDetailNodeListing.item(l).getTextContent());
		                    			if(aOfferDetailNodeListing.item(l).getNodeName().equals("Author")){
		                    				aWB.authors.add(aOfferDetailNodeListing.item(l).getFirstChild().getTextContent());
		                    			}
		                    			
		                    			if(aOfferDetailNodeListing.item(l).getNodeName().equals("Manufacturer")){
		                    				aWB.publisher = aOfferDetailNodeListing.item(l).getLastChild().getTextContent();
		                    			}
		                    			
		                    			if(aOfferDetailNodeListing.item(l).getNodeName().equals("EAN")){
		                    				// The EAN attribute supplies the isbn field.
		                    				aWB.isbn = aOfferDetailNodeListing.item(l).getTextContent();
		                    			}
		                    			
		                    			if(aOfferDetailNodeListing.item(l).getNodeName().equals("Title")){
		                    				aWB.title = aOfferDetailNodeListing.item(l).getTextContent();
		                    			}
		                    			
		                    			if(aOfferDetailNodeListing.item(l).getNodeName().equals("PublicationDate")){
		                    				aWB.publishingDate = aOfferDetailNodeListing.item(l).getTextContent();
		                    			}
		                    			
		                    		}
	                			}
	                		}
                		}
                		} catch(Exception e){
                			// An exception stops the scan but keeps the fields already set, so the
                			// returned WebBook may be partly filled.
                			return aWB;
                		}
                	}
                }
			}
		}
		catch(Exception e){
		}

		return aWB;
	}
	
	/**
	 * Builds and signs an ItemSearch with an empty Power value, but the signed string is never
	 * sent or used. The method returns false only when the helper cannot be built, and true
	 * otherwise.
	 */
	public static boolean AddToCart(Context _context, AmazonOffer selectedOffer){
		RestRequestHelper helper ;
		try {
			helper	= RestRequestHelper.getInstance(GetEndPoint(_context), AWS_ACCESS_KEY_ID, AWS_SECRET_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		String searchPower = "";
				
		Map<String, String> params = new HashMap<String, String>();
		params.put("Service", 			"AWSECommerceService");
		params.put("Version", 			"2011-08-01");
		params.put("Operation",         "ItemSearch");
		params.put("SearchIndex",       "Books");
		params.put("Condition",         "All"); 
		params.put("Availability",      "Available"); 
		params.put("Power",             searchPower); 
		params.put("ResponseGroup",     "OfferFull");
		params.put("MerchandId", 		"All");
		params.put("AssociateTag", 		"YOUR_PARTNER_ID");
		
		helper.sign(params);
		return true;
	}
}
