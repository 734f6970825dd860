/*
 * Calls three SOAP operations for the current user: fetching pending issues, denying an issue, and
 * confirming a finished download. Each public method fills an envelope template with the user id,
 * posts it through postSoap, and parses the reply with parseXml. It then finds the result element
 * with queryNodes and records the outcome in the caller's ServiceStatus. A result whose first
 * child is named Error turns into a status through setMessage; otherwise the status is CODE_OK.
 * The pending-issues result is Base64 AES ciphertext, which is decrypted and parsed again into
 * LibraryItem objects.
 */
package com.nornetro.android.app.loader;

import android.util.Base64;
import android.util.Log;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.callback.DownloadCallback;
import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.utility.HttpRequest;
import com.nornetro.android.app.utility.LoginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UserService {
  /**
   * Single endpoint shared by all three operations; only the SOAPAction and body differ.
   */
  final static String ENDPOINT_URL = "http://www.issuehub.example/mobile/user.asmx";

  /**
   * Passed to every HttpRequest this class creates.
   */
  DownloadCallback client;
  private LoginManager settings;

  /**
   * The login manager supplies the user id that every request embeds.
   */
  public UserService(DownloadCallback mClient) {
    client = mClient;
    settings = AppHelper.getInstance().getLoginManager();
  }

	/**
	 * Evaluates an XPath expression as a node set. Any evaluation error is printed and yields
	 * null, and callers treat null and an empty list the same way.
	 */
	private NodeList queryNodes(String xPathQuery, Document xml,
			HashMap<String, String> namespaceMap) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		if (namespaceMap != null) {
			// Works on a copy, so later changes to the caller's map do not affect prefix lookups.
			final HashMap<String, String> map = new HashMap<String, String>(
					namespaceMap);
			xpath.setNamespaceContext(new NamespaceContext() {

				@Override
				public String getNamespaceURI(String arg0) {
					// An unknown prefix resolves to null; only this forward lookup is implemented,
					// and getPrefix/getPrefixes return null.
					String r = null;
					if (map.containsKey(arg0)) {
						r = (String) map.get(arg0);
					}
					return r;
				}

				@Override
				public String getPrefix(String arg0) {
					return null;
				}

				@SuppressWarnings("rawtypes")
				@Override
				public Iterator getPrefixes(String arg0) {
					return null;
				}

			});
		}
		NodeList nodes = null;
		try {
			nodes = (NodeList) xpath.evaluate(xPathQuery, xml,
					XPathConstants.NODESET);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nodes;
	}

	/**
	 * Returns null on a configuration, SAX or I/O failure, so callers must check before querying.
	 */
	private Document parseXml(String mXmlString, boolean mNamespaceAware) {
		Document r = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(mNamespaceAware);
		try {
			// Reject DOCTYPE declarations so no external entities are resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Parser does not support the feature
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			// The text is fed as a character stream, so it is not decoded again from bytes by the
			// parser.
			is.setCharacterStream(new StringReader(mXmlString));
			r = db.parse(is);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Returns the text HttpRequest.getContent gives, or null if building the request or reading it
	 * throws.
	 */
	private String postSoap(String mUrl, String mHeader, String mSoap) {
		String mHTML = null;
		try {
			Hashtable<String, String> mHeaders = new Hashtable<String, String>();
			mHeaders.put("Content-Type", "text/xml; charset=utf-8");
			mHeaders.put("SOAPAction", mHeader);
			// Content-Length counts UTF-8 bytes, not characters: a body of 10 characters with one
			// "é" is 11 bytes.
			mHeaders.put("Content-Length", ""
					+ mSoap.getBytes("UTF-8").length);

			HttpRequest mRequest = new HttpRequest("", client, true, mUrl,
					mHeaders, mSoap, "UTF-8");

			mHTML = mRequest.getContent();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mHTML;
	}

	private Document postSoapAndParse(String mUrl, String mHeader,
			String mSoap, boolean mParseNamespaces) {
		Document mReturn = null;

		// A null reply skips parsing, and the method returns null.
		String s = postSoap(mUrl, mHeader, mSoap);
		if (s != null) {
			mReturn = parseXml(s, mParseNamespaces);
		}
		return mReturn;
	}

	/**
	 * Returns null when the result is missing, is a server Error, or fails to decode or decrypt.
	 * It returns a possibly empty list once the decrypted XML has been queried. mStatus is always
	 * updated; it ends CODE_OK or holds whatever a later failure overwrote it with.
	 */
	public ArrayList<LibraryItem> queryPendingIssues(ServiceStatus mStatus) {
		ArrayList<LibraryItem> mRet = null;

		String mBaseQuery = "//QueryPendingIssuesV4Result";

		String mSoapQuery = "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Header>"
				+ "<Header xmlns=\"http://www.issuehub.example\">"
				+ "<username>YOUR_USERNAME</username>"
				+ "<password>YOUR_PASSWORD</password>"
				+ "</Header>"
				+ "</soap:Header>"
				+ "<soap:Body>"
				+ "<QueryPendingIssuesV4 xmlns=\"http://www.issuehub.example\">"
				+ "<userid>%s</userid>" + "<type>android</type>"
				+ "</QueryPendingIssuesV4>" + "</soap:Body>"
				+ "</soap:Envelope>";

		// The user id fills the template's only %s.
		String mSoap = String.format(mSoapQuery, settings.getUserId());
		Document mDoc = postSoapAndParse(ENDPOINT_URL,
				"http://www.issuehub.example/QueryPendingIssuesV4", mSoap, false);
		NodeList mNodes = queryNodes(mBaseQuery, mDoc, null);
		// Covers no reply, unparsable XML, and a reply without the result element alike.
		if (mNodes == null || mNodes.getLength() <= 0) {
			mStatus.setCode(ServiceStatus.CODE_GENERIC_ERROR);
		} else {
			Element mResultElem = (Element) mNodes.item(0);
			// A server error arrives as a first child named Error. Its text goes through
			// setMessage, so a known message keeps its own code and any other text becomes
			// CODE_GENERIC_ERROR.
			if (mResultElem.hasChildNodes() && mResultElem.getChildNodes()
					.item(0).getNodeName().equals("Error")) {
				mStatus.setMessage(mResultElem.getChildNodes().item(0)
						.getTextContent());
			} else {
				// Set before decoding, so each failure below must overwrite it to report an error.
				mStatus.setCode(ServiceStatus.CODE_OK);

				byte[] mDecryptedData = null;
				byte[] mCipherText = null;

				try {
					Log.e("test", mNodes.item(0).getTextContent());
					// The result text is Base64 without line breaks; decoding its bytes yields the
					// raw ciphertext.
					mCipherText = Base64.decode(mNodes.item(0)
							.getTextContent().getBytes("UTF-8"), Base64.NO_WRAP);
					Log.e("test", mCipherText.toString());
				} catch (Exception e1) {
					mStatus.setCode(ServiceStatus.CODE_GENERIC_ERROR);
					e1.printStackTrace();
				}

				if (mCipherText == null) {
				} else {
					// CBC needs a 16-byte IV, one AES block, and the same fixed bytes are used on
					// every call.
					final byte[] mIV = new byte[] { 0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00 };
					// AES key: user id + service user + secret, cut or zero-padded to 16 bytes
					StringBuilder mKey = new StringBuilder();
					mKey.append(settings.getUserId());
					mKey.append("YOUR_USERNAME");
					mKey.append("YOUR_KEY_SECRET");

					byte[] mAESKey = new byte[16];
					// These default-charset bytes are kept only if the UTF-8 encoding below
					// throws.
					byte[] mTmp = mKey.toString().getBytes();

					try {
						mTmp = mKey.toString().getBytes("UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					// Copies at most 16 bytes, so a 30-byte concatenation loses its last 14 bytes.
					// A 10-byte one leaves bytes 10 to 15 at zero.
					System.arraycopy(mTmp, 0, mAESKey, 0,
							Math.min(mTmp.length, mAESKey.length));

					// A 16-byte key selects AES-128.
					SecretKeySpec mAESKeySpec = new SecretKeySpec(mAESKey, "AES");

					try {
						// doFinal strips the PKCS7 padding; a wrong key or damaged ciphertext
						// typically fails the padding check and lands in the catch.
						Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
						mCipher.init(Cipher.DECRYPT_MODE, mAESKeySpec,
								new IvParameterSpec(mIV));
						mDecryptedData = mCipher.doFinal(mCipherText);
					} catch (Exception e) {
						// The empty array signals failure to the length check below, so parsing is
						// skipped.
						mDecryptedData = new byte[0];
						mStatus.setCode(ServiceStatus.CODE_GENERIC_ERROR);
						e.printStackTrace();
					}

					// Empty plaintext leaves the list null; the status is only changed to an error
					// if decryption threw.
					if (mDecryptedData.length == 0) {
					} else {
						NodeList mIssueNodes = null;
						Document mXml = null;
						String xml = null;
						try {
							// Plaintext is read as UTF-8 and parsed without namespaces, and
							// //Issue matches Issue elements at any depth.
							xml = new String(mDecryptedData, "UTF-8");
							Log.e("DECRYPTED", xml.length() + " chars");
							mXml = parseXml(xml, false);
							mIssueNodes = queryNodes(
									"//Issue", mXml, null);

							// The issue nodes are queried before the file write, so a failed write
							// still leaves them available. The decrypted XML overwrites
							// test/testlogf.txt under the app's files directory on each call.
							File externalDir = AppHelper.getInstance().getContext().getFilesDir();
							String path = externalDir.getPath() +"/test/";
							File root = new File(path);
							if(!root.exists())
								root.mkdirs();

							// try-with-resources closes the stream even if the write throws.
							try (FileOutputStream out = new FileOutputStream(root.getPath() + "/testlogf.txt")) {
					        out.write(xml.getBytes());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (mIssueNodes == null) {
						} else {
							// One LibraryItem per Issue element, in document order.
							mRet = new ArrayList<LibraryItem>();
							for (int i = 0; i < mIssueNodes.getLength(); i++) {
								Element t = (Element) mIssueNodes.item(i);
								mRet.add(new LibraryItem(t));
							}
						}
					}
				}
			}
		}
		return mRet;
	}

	/**
	 * Returns true only when the result element is present without an Error child; every other
	 * outcome returns false and sets mStatus accordingly.
	 */
	public boolean denyIssue(int mID, ServiceStatus mStatus) {
		boolean mReturn = false;

		String mBaseQuery = "//DenyIssueResult";
		String mSoapQuery = "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Header>"
				+ "<Header xmlns=\"http://www.issuehub.example\">"
				+ "<username>YOUR_USERNAME</username>"
				+ "<password>YOUR_PASSWORD</password>"
				+ "</Header>"
				+ "</soap:Header>"
				+ "<soap:Body>"
				+ "<DenyIssue xmlns=\"http://www.issuehub.example\">"
				+ "<userid>%s</userid>"
				+ "<pbiid>%s</pbiid>"
				+ "<type>android</type>"
				+ "</DenyIssue>"
				+ "</soap:Body>"
				+ "</soap:Envelope>";
		// %s renders the int id in decimal, so 42 becomes "42".
		String mSoap = String.format(mSoapQuery, settings.getUserId(), mID);

		Document mDoc = postSoapAndParse(ENDPOINT_URL,
				"http://www.issuehub.example/DenyIssue", mSoap, false);
		NodeList mNodes = queryNodes(mBaseQuery, mDoc, null);
		if (mNodes == null || mNodes.getLength() <= 0) {
			mStatus.setCode(ServiceStatus.CODE_GENERIC_ERROR);
			Log.e("DenyIssue False", "deny issue error");
		} else {
			Element mResultElem = (Element) mNodes.item(0);
			if (mResultElem.hasChildNodes()
					&& mResultElem.getChildNodes().item(0).getNodeName()
							.equals("Error")) {
				mStatus.setMessage(mResultElem.getChildNodes().item(0)
						.getTextContent());
			} else {
				mStatus.setCode(ServiceStatus.CODE_OK);
				mReturn = true;
			}
		}
		return mReturn;
	}

	/**
	 * Same flow as denyIssue, reporting the item's id; mDocument must be non-null because its id
	 * is read before any request.
	 */
	public boolean downloadComplete(LibraryItem mDocument, ServiceStatus mStatus) {
		boolean mReturn = false;

		String mBaseQuery = "//DownloadCompleteResult";

		// This envelope names its elements with an explicit e: prefix instead of a default
		// namespace.
		String mSoapQuery = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:e=\"http://www.issuehub.example/\">"
				+ "<soapenv:Header>"
				+ "<e:Header>"
				+ "<e:username>YOUR_USERNAME</e:username>"
				+ "<e:password>YOUR_PASSWORD</e:password>"
				+ "</e:Header>"
				+ "</soapenv:Header>"
				+ "<soapenv:Body>"
				+ "<e:DownloadComplete>"
				+ "<e:userid>%s</e:userid>"
				+ "<e:pbiid>%s</e:pbiid>"
				+ "<e:type>android</e:type>"
				+ "</e:DownloadComplete>" + "</soapenv:Body>" + "</soapenv:Envelope>";

		String mSoap = String.format(mSoapQuery, settings.getUserId(), mDocument.getItemId());

		Document mDoc = postSoapAndParse(ENDPOINT_URL,
				"http://www.issuehub.example/DownloadComplete", mSoap, false);
		NodeList mNodes = queryNodes(mBaseQuery, mDoc, null);
		if (mNodes == null || mNodes.getLength() <= 0) {
			mStatus.setCode(ServiceStatus.CODE_GENERIC_ERROR);
		} else {
			Element mResultElem = (Element) mNodes.item(0);
			if (mResultElem.hasChildNodes()
					&& mResultElem.getChildNodes().item(0).getNodeName()
							.equals("Error")) {
				mStatus.setMessage(mResultElem.getChildNodes().item(0)
						.getTextContent());
			} else {
				mStatus.setCode(ServiceStatus.CODE_OK);
				mReturn = true;
			}
		}
		return mReturn;
	}
}
