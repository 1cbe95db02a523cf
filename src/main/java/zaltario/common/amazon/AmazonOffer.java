/*
 * Parses an XML offer response into an AmazonOfferDetails holding the ASIN, the MoreOffersUrl and
 * a list of AmazonOffer. The offers are read from the first Offers element only. The parser
 * rejects DOCTYPE declarations where supported and does not expand entity references. Failures
 * never escape: an error on one offer drops only that offer, and an error while parsing the whole
 * document returns whatever was filled before it.
 */
package zaltario.common.amazon;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import zaltario.common.entity.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AmazonOffer
{

	/**
	 * Text of the first child of OfferAttributes; null when that element is absent.
	 */
	public String Condition;
	public String Merchant;
	public String OfferListingId;
	public String FormattedPrice;
	public String AvalaibilityType;
	public String AvalaibilityDescription;

	/**
	 * Result holder. Offers starts as an empty list and is never null, so callers can iterate over
	 * it even after a failed parse; aSin and MoreOffersUrl stay null when their elements are
	 * missing.
	 */
	public static class AmazonOfferDetails
	{
		public String aSin;
		public ArrayList<AmazonOffer> Offers = new ArrayList<AmazonOffer>();
		public String MoreOffersUrl;
	}

	/**
	 * DocumentBuilder.parse(String) treats the argument as a URI and reads the XML from it; it
	 * does not parse the string itself as XML.
	 */
	public static AmazonOfferDetails GetOffersFromRequest(String request)
	{
		AmazonOfferDetails offers = new AmazonOfferDetails();

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Pas de DTD ni d'entités externes dans les réponses attendues
			try
			{
				// This feature name is specific to Xerces; a parser that lacks it throws here, and
				// the exception is ignored, so parsing continues without that restriction.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException ignored)
			{
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(request);

			if (doc != null)
			{
				// <ASIN>...</ASIN>
				NodeList ASIN = doc.getElementsByTagName("ASIN");

				if (ASIN != null && ASIN.getLength() > 0)
				{
					// Every match overwrites the previous one, so with several ASIN elements the
					// last one wins.
					for (int i = 0; i < ASIN.getLength(); i++)
					{
						if (ASIN.item(i).getNodeName().equals("ASIN"))
						{
							offers.aSin = ASIN.item(i).getTextContent();
						}
					}
				}

				// <MoreOffersUrl>...
				NodeList moreOffersNode = doc.getElementsByTagName("MoreOffersUrl");

				if (moreOffersNode != null && moreOffersNode.getLength() > 0)
				{
					// As with ASIN, the last MoreOffersUrl element found is kept.
					for (int i = 0; i < moreOffersNode.getLength(); i++)
					{
						if (moreOffersNode.item(i).getNodeName().equals("MoreOffersUrl"))
						{
							offers.MoreOffersUrl = moreOffersNode.item(i).getTextContent();
						}
					}
				}

				NodeList nodes = doc.getElementsByTagName("Offers");

				if (nodes != null && nodes.getLength() != 0)
				{
					// <Offers>
					// <Offer>
					// <OfferAttributes>...</OfferAttributes>
					// <OfferListing>
					// <OfferListingId>...</OfferListingId>
					// <Price>...</Price>
					// <Availability>...</Availability>
					// </OfferListing>
					// <Merchant>...</Merchant>
					// </Offer>
					// </Offers>

					NodeList Offers = nodes.item(0).getChildNodes(); // <Offer>
					// Children include whitespace text nodes; they are skipped by the name check
					// for "Offer" below.
					if (Offers != null)
					{
						for (int i = 0; i < Offers.getLength(); i++)
						{
							Node aNode = Offers.item(i);
							if (aNode != null)
							{
								// An exception here is caught before the add at the end of this
								// block, so a partly read offer is dropped and the loop moves to
								// the next child.
								try
								{
									String nodeName = aNode.getNodeName();

									Utils.Debug("Noeud Enfants Offres", nodeName);

									if (nodeName.equals("Offer"))
									{
										AmazonOffer anOffer = new AmazonOffer();
										NodeList OfferDetail = aNode.getChildNodes();

										for (int j = 0; j < OfferDetail.getLength(); j++)
										{
											Node aOfferDetailNode = OfferDetail.item(j);
											String aOfferDetailNodeName = aOfferDetailNode.getNodeName();

											if (aOfferDetailNodeName.equals("OfferAttributes"))
											{
												// Only the first child node's text is taken, not the
												// full text of OfferAttributes.
												anOffer.Condition = aOfferDetailNode.getFirstChild().getTextContent();

											}

											if (aOfferDetailNodeName.equals("Merchant"))
											{
												anOffer.Merchant = aOfferDetailNode.getFirstChild().getTextContent();
											}

											if (aOfferDetailNodeName.equals("OfferListing"))
											{

												NodeList aOfferDetailNodeListing = aOfferDetailNode.getChildNodes();
												// Listing fields are matched by name; any field
												// absent from the listing leaves the matching
												// AmazonOffer field null.
												for (int k = 0; k < aOfferDetailNodeListing.getLength(); k++)
												{
													if (aOfferDetailNodeListing.item(k).getNodeName()
															.equals("OfferListingId"))
													{
														anOffer.OfferListingId = aOfferDetailNodeListing.item(k)
																.getFirstChild().getTextContent();
													}

													if (aOfferDetailNodeListing.item(k).getNodeName()
															.equals("Price"))
													{
														// Price takes its last child's text, while
														// OfferListingId takes its first child's text.
														anOffer.FormattedPrice = aOfferDetailNodeListing.item(k)
																.getLastChild().getTextContent();
													}

													if (aOfferDetailNodeListing.item(k).getNodeName()
															.equals("Availability"))
													{
														// Availability keeps the element's full text
														// content.
														anOffer.AvalaibilityDescription = aOfferDetailNodeListing
																.item(k).getTextContent();
													}
												}
											}
										}

										// Added only after all its children have been read; an
										// Offer with none of the expected children still adds an
										// offer whose fields are all null.
										offers.Offers.add(anOffer); // end of <Offer>
									}
								}
								catch (Exception e)
								{
									Utils.Debug("Erreur", e.getMessage());
								}

							}

						} // end of <Offers>
					}
				}
			}
		}
		catch (Exception e)
		{
			// Covers parser setup and document-level failures; the partly filled details object is
			// still returned below.
			Utils.Debug("", e.getMessage());
		}

		return offers;
	}

}
