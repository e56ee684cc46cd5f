/*
 * Reads four bundled XML resources into the recorder's choice lists: supported resolutions as
 * width/height pairs, supported bit rates, supported frame rates, and a map from a numeric id to a
 * preset ProfileOption. Each method walks the XmlPullParser event by event until END_DOCUMENT. It
 * reads leaf values with nextText and commits a record when the enclosing end tag closes. A parse
 * or I/O error is printed, and the collection filled so far is returned, so callers may get an
 * empty or partial result.
 */
package com.dorvito.screen.recorder.media;

import android.content.res.XmlResourceParser;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaRecordParamsParser {

	/**
	 * Each Resolution element yields one pair, in document order, built from its Width and Height
	 * children. For example, Width 1280 and Height 720 inside one Resolution add (1280, 720).
	 */
	public static List<Pair<Integer, Integer>> parseResolutions(){
		Logger.log("MediaRecordParamsParser", "parse support resolutions");
		List<Pair<Integer, Integer>> resolutions = new ArrayList<Pair<Integer, Integer>>();
		XmlResourceParser xmlPaser = DuRecorderApplication.getAppContext().getResources().getXml(R.xml.mrp_support_resolutions);
		try {
			// width and height are not reset between Resolution elements, so one lacking a child
			// reuses the previous element's value, or 0 for the first.
			int width = 0;
			int height = 0;
			// Moves off the initial START_DOCUMENT onto the first real event before the loop
			// starts.
			xmlPaser.next();
			int eventType = xmlPaser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String startTagName = xmlPaser.getName();
					Logger.log("MediaRecordParamsParser", "start_tag:"
							+startTagName);
					
					if(TextUtils.equals(startTagName, "Width")){
						// nextText consumes the text and leaves the parser on this element's
						// END_TAG, which the next() at the end of the loop steps past. Non-numeric
						// text throws NumberFormatException, which the catch below does not
						// handle.
						width = Integer.parseInt(xmlPaser.nextText()
								.trim());
					}else if(TextUtils.equals(startTagName, "Height")){
						height = Integer.parseInt(xmlPaser.nextText()
								.trim());
					}
					break;
				case XmlPullParser.END_TAG:
					String endTagName = xmlPaser.getName();
					// The pair is committed only at the closing Resolution tag, after both
					// children have been read.
					if(TextUtils.equals(endTagName, "Resolution")){
						Logger.log("MediaRecordParamsParser","Resolution :"
								+width+" * "+height);
						
						resolutions.add(new Pair<Integer, Integer>(
								width, height));
					}
					break;
				default:
					break;
				}
				Logger.log("MediaRecordParamsParser","\n");
				eventType = xmlPaser.next();
			}
			xmlPaser.close();
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		return resolutions;
	}
	
	/**
	 * Collects the text of every BitRate element at any depth, in document order. Other tags are
	 * ignored and duplicates are kept.
	 */
	public static List<Integer> parseBitRates(){
		List<Integer> bitRates = new ArrayList<Integer>();
		XmlResourceParser xmlPaser = DuRecorderApplication.getAppContext().getResources().getXml(R.xml.mrp_support_bitrates);
		try {
			int bitRate = 0;
			xmlPaser.next();
			int eventType = xmlPaser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String startTagName = xmlPaser.getName();
					Logger.log("MediaRecordParamsParser", "start_tag:"
							+startTagName);
					if(TextUtils.equals(startTagName, "BitRate")){
						bitRate = Integer.parseInt(xmlPaser.nextText()
								.trim());
						bitRates.add(bitRate);
					}
					break;
				default:
					break;
				}
				Logger.log("MediaRecordParamsParser","\n");
				eventType = xmlPaser.next();
			}
			xmlPaser.close();
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		return bitRates;
	}

	/**
	 * Same scheme as parseBitRates, applied to the FrameRate elements of the frame-rate resource.
	 */
	public static List<Integer> parseFrameRates(){
		List<Integer> frameRates = new ArrayList<Integer>();
		XmlResourceParser xmlPaser = DuRecorderApplication.getAppContext().getResources().getXml(R.xml.mrp_support_framerates);
		try {
			int frameRate = 0;
			xmlPaser.next();
			int eventType = xmlPaser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String startTagName = xmlPaser.getName();
					Logger.log("MediaRecordParamsParser", "start_tag:"
							+startTagName);
					if(TextUtils.equals(startTagName, "FrameRate")){
						frameRate = Integer.parseInt(xmlPaser.nextText()
								.trim());
						frameRates.add(frameRate);
					}
					break;
				default:
					break;
				}
				Logger.log("MediaRecordParamsParser","\n");
				eventType = xmlPaser.next();
			}
			xmlPaser.close();
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		return frameRates;
	}

	/**
	 * Builds a map from each Param element's id to a ProfileOption made of the Width, Height,
	 * BitRate and FrameRate values read inside it.
	 */
	public static Map<Integer, MediaProfiles.ProfileOption> parseAutoParams(){
		Map<Integer, MediaProfiles.ProfileOption> autoParams = new HashMap<Integer, MediaProfiles.ProfileOption>();
		XmlResourceParser xmlPaser = DuRecorderApplication.getAppContext().getResources().getXml(R.xml.mrp_auto_params);
		try {
			// These values carry over between Param elements, so a missing child takes the
			// previous Param's value, or 0 for the first.
			int id = 0;
			int bitRate = 0;
			int frameRate = 0;
			int width = 0;
			int height = 0;
			xmlPaser.next();
			int eventType = xmlPaser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String startTagName = xmlPaser.getName();
					Logger.log("MediaRecordParamsParser", "start_tag:"
							+startTagName);
					if(TextUtils.equals(startTagName, "Width")){
						width = Integer.parseInt(xmlPaser.nextText()
								.trim());
					}else if(TextUtils.equals(startTagName, "Height")){
						height = Integer.parseInt(xmlPaser.nextText()
								.trim());
					}else if(TextUtils.equals(startTagName, "BitRate")){
						bitRate = Integer.parseInt(xmlPaser.nextText()
								.trim());
					}else if(TextUtils.equals(startTagName, "FrameRate")){
						frameRate = Integer.parseInt(xmlPaser.nextText()
								.trim());
					}else if(TextUtils.equals(startTagName, "Param")){
						// The id comes from the first attribute of Param, whatever that attribute
						// is called.
						id = Integer.parseInt(xmlPaser.getAttributeValue(0));
						Logger.log("MediaRecordParamsParser", "id:"
								+id);
					}
					break;
				case XmlPullParser.END_TAG:
					String endTagName = xmlPaser.getName();
					if(TextUtils.equals(endTagName, "Param")){
						Logger.log("MediaRecordParamsParser",
								"resolution:"
								+width+" * "+height+" "
								+",bitRate:"+bitRate 
								+" frameRate:"+frameRate);
						
						// The option is built at the closing Param tag, once every child has been
						// read.
						MediaProfiles.ProfileOption profileOption = new MediaProfiles.ProfileOption(
								new Pair<Integer, Integer>(
								width, height), bitRate, frameRate);
						
						// A repeated id replaces the earlier entry.
						autoParams.put(id, profileOption);
					}
					break;
				default:
					break;
				}
				Logger.log("MediaRecordParamsParser","\n");
				eventType = xmlPaser.next();
			}
			xmlPaser.close();
			Logger.log("MediaRecordParamsParser", "auto params size:"+autoParams.size());
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		return autoParams;
	}
}
