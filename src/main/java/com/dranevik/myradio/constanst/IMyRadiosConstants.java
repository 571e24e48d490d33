package com.dranevik.myradio.constanst;

import com.dranevik.myradio.R;

/**
 * URL_STREAM, URL_ROOT_STREAM and the two TYPE values are read by FragmentStream.onPlayStream.
 * TYPE_AUDIO_STREAM must be MP3 or AAC in any case, or playback will not start. A
 * TYPE_SOURCE_STREAM other than Shoutcast or Icecast sends no source type.
 */
public interface IMyRadiosConstants {



	//////////////////////////////////////////////////////////////////
	// Set stream radio for here

	/**
	 * Enter you radio station strealming link (Mp3, AAC, etc) here like example
	 */
	String URL_STREAM = "http://radio.example:8000/live";

	/**
	 * Enter you radio station strealming link (Mp3, AAC, etc) root address
	 * here like example
	 */
	String URL_ROOT_STREAM = "http://radio.example:8000";

	/**
	 * TYPE_AUDIO_STREAM is only MP3 or AAC if you don't know what to do, please
	 * contact your server manage stream to get answer
	 */
	String TYPE_AUDIO_STREAM = "MP3";
	/**
	 * TYPE_SOURCE_STREAM is only ShoutCast or IceCast if you don't know what to
	 * do, please contact your server manage stream to get answer
	 */
	String TYPE_SOURCE_STREAM = "Icecast";


	//////////////////////////////////////////////////////////////////
	//////////////   contact   /////////////////////////////////////////////
	/** Enter your facetbook link here like example **/
	String URL_YOUR_FACE_BOOK = "https://www.facebook.com/examplepage/";

	/** Enter your website link here like example **/
	String URL_YOUR_WEBSITE = "http://site.example";

	/**  Enter your email contact here like example */
	String YOUR_EMAIL_CONTACT = "info@site.example";

	/** Enter your website from lising admin from  google play **/
	String URL_YOUR_GOOGLE_PLUS = "http://site.example";

	/** Enter your twitter link here like example **/
	String URL_YOUR_TWITTER = "http://instagram.com/exampleaccount";

	/**
	 * The four LIST_*_ABOUTS arrays are parallel: entry i of each describes one contact row, so
	 * they must keep the same length (3) and order.
	 */
	int[] LIST_ICON_ABOUTS = { R.drawable.icon_email, R.drawable.icon_website, R.drawable.icon_facebook };
	int[] LIST_TITLE_ABOUTS = { R.string.title_contact_us, R.string.title_website, R.string.title_facebook };
	int[] LIST_CONTENT_ABOUTS = { R.string.info_contact_us, R.string.info_website, R.string.info_facebook };
	/**
	 * The first link is the literal word "Email", not a URL. The other two reuse the constants
	 * above.
	 */
	String[] LIST_LINK_ABOUTS = { "Email",URL_YOUR_WEBSITE,URL_YOUR_FACE_BOOK};



	//////////////////////////////////////////////////////////////////
	//////////////   AD  /////////////////////////////////////////////

	boolean SHOW_ADVERTISEMENT = false;

	String ADMOB_ID_BANNER = "ADMOB_ID_BANNER";
    String ADMOB_ID_INTERTESTIAL = "ADMOB_ID_INTERTESTIAL";

	//////////////////////////////////////////////////////////////////

	String KEY_URL = "url";
	String KEY_HEADER = "header";

	boolean USE_BACKGROUND = true;

	/**
	 * Used only when FragmentStream binds its views and PlayerService is not already playing.
	 */
	boolean AUTO_PLAY = true;



}
