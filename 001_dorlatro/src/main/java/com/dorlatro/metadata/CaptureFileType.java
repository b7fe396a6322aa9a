/*
 * Lists the kinds of captured file, each paired with a lowercase extension string returned by
 * getExtension.
 */
package com.dorlatro.metadata;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Enumeration class for Capture/FileType
 *
 */

@XmlEnum(String.class)
public enum CaptureFileType {
	TRCX ("trcx"),
	ALAW ("alaw"),
	ULAW ("ulaw"),
	PCM ("pcm"),
	WAV ("wav"),
	MP3 ("mp3"),
	XML ("xml");
	
	private String extension;
	
	private CaptureFileType(String ext) {
		this.extension = ext;
	}
	
	public String getExtension() {
		return this.extension;
	}
}
