/*
 * Stand-in for the AAC add-on of the BASS audio library, which no registry serves. Nothing is
 * decoded, so an AAC stream is fetched as BASS fetches any other.
 */
package com.un4seen.bass;

/**
 * Unlike the real add-on, which decodes AAC itself, this passes every argument unchanged to the
 * core BASS URL call and returns its result.
 */
public class BASS_AAC
{
	public static int BASS_AAC_StreamCreateURL(String url, int offset, int flags, Object proc, Object user)
	{
		return BASS.BASS_StreamCreateURL(url, offset, flags, proc, user);
	}
}
