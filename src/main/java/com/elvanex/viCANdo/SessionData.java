/*
 * Describes one recorded session folder. The constructor parses the folder name into a date and
 * time, sums the sizes of the folder's files, then overlays any values stored in its
 * ViCANdo.session XML file. saveMetadata writes the name, comment, time length, video offset and
 * date back to that file, and loadMetadata reads them. The two methods share element and attribute
 * names and both store the month zero-based. Callers should check isValid, since a folder whose
 * name does not parse leaves the name, date and folder unset.
 */
package com.elvanex.viCANdo;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Session meta-data class
 *
 */
public class SessionData {
	private static final String TAG = "SessionData";
	
	private String name;
	private String comment;
	private GregorianCalendar date_time;
	private File session_file;
	private long size_in_bytes;

	private long video_start_offset_in_us;
	/**
	 * -1 means the length is unknown; getTimeLengthInfo then returns an empty string, and
	 * saveMetadata stores -1.
	 */
	private long time_length_in_us = -1;

	private boolean is_valid = false;
	
	private DecimalFormat ms_format = new DecimalFormat("###.###");
	private String time_info_text = null;
	
	/**
	 * Parse a session folder to create a SessionData object
	 * 
	 * @param session_file The File object for the session folder
	 */
	public SessionData(File session_file) {

		// The expected name is three underscore-separated tokens: "session", eight digits for
		// year, month and day, then six digits for hours, minutes and seconds; extra tokens are
		// ignored. A missing token or a wrong length returns early with is_valid false. Non-digit
		// characters at the right length make parseInt throw NumberFormatException out of the
		// constructor.
		StringTokenizer st = new StringTokenizer(session_file.getName(), "_");

		if (!st.hasMoreTokens()) {
			return;
		}

		// First token - session
		String token = st.nextToken();
		if (!token.equals("session")) {
			return;
		}
		
		if (!st.hasMoreTokens()) {
			return;
		}
		
		// Second token - date
		token = st.nextToken();
		if (token.length() != 8) {
			return;
		}
		
		int year = Integer.parseInt(token.substring(0, 4));
		int month = Integer.parseInt(token.substring(4, 6));
		int day = Integer.parseInt(token.substring(6, 8));

		if (!st.hasMoreTokens()) {
			return;
		}
		
		// Third token - time
		token = st.nextToken();
		if (token.length() != 6) {
			return;
		}
		
		int hours = Integer.parseInt(token.substring(0, 2));
		int minutes = Integer.parseInt(token.substring(2, 4));
		int seconds = Integer.parseInt(token.substring(4, 6));
	
		GregorianCalendar date_time = new GregorianCalendar();
		// The name holds months 1 to 12 while Calendar months start at 0, so a name month of 03
		// becomes 2. Unset fields such as milliseconds keep the current time's values from the new
		// GregorianCalendar.
		date_time.set(year, month - 1, day, //Month is 0 base
				hours, minutes, seconds);

		this.name = "";
		this.comment = "";
		this.date_time = date_time;
		this.session_file = session_file;
		
		// Sizes are summed before loadMetadata, which can replace the date parsed from the name
		// with the one stored in the file.
		updateSizeInfo();
		
		loadMetadata();
		
		is_valid = true;
	}
	
	/**
	 * Sums only the folder's direct children, skipping the metadata file; the constructor calls it
	 * once, so call it again after files change.
	 */
	void updateSizeInfo() {
		File list[] = session_file.listFiles();
		
		size_in_bytes = 0;
		for (File f : list) {
			if (f.getName().equals("ViCANdo.session")) {
				continue;
			}
			
			size_in_bytes += f.length();
		}
	}

	void setTimeLenghInUs(long time_length_in_us) {
		this.time_length_in_us = time_length_in_us;
	}
	
	public long getTimeLengthInUs() {
		return time_length_in_us;
	}
	
	/**
	 * Format time length information
	 * 
	 * @return Formatted string for time length (e.g. 3m, 24s and 650ms)
	 */
	String getTimeLengthInfo() {
		
		// Once built, the text is returned unchanged, even if setTimeLenghInUs changes the length
		// later.
		if (time_info_text != null) {
			return time_info_text;
		}

		time_info_text = "";
		
		if (time_length_in_us == -1) {
			return time_info_text;
		}
		
		// Splits the length into whole hours, minutes and seconds plus leftover milliseconds, and
		// keeps the sub-millisecond microseconds for the fraction. For 3,724,500,250 us, the
		// 3,724,500 ms become 1 h, 2 m, 4 s and 500 ms with 250 us left over, producing "1h, 2m,
		// 4s and 500.25ms ".
		long time_length_in_ms = time_length_in_us/1000;
		
		long hours = time_length_in_ms/(60*60*1000);
		
		time_length_in_ms = time_length_in_ms - hours*60*60*1000;
		
		long minutes = time_length_in_ms/(60*1000);
		
		time_length_in_ms = time_length_in_ms - minutes*60*1000;
		
		long seconds = time_length_in_ms/1000;

		time_length_in_ms = time_length_in_ms - seconds*1000;

		long microseconds = time_length_in_us%1000;
		
		// Example - 1m, 15s and 9.123ms
		
		if (hours != 0) {
			time_info_text += Long.toString(hours) + "h";
		}
		
		if (minutes != 0) {
			if (!time_info_text.isEmpty()) {
				time_info_text += ", ";
			}
			time_info_text += Long.toString(minutes) + "m";
		}
		
		if (seconds != 0) {
			if (!time_info_text.isEmpty()) {
				time_info_text += ", ";
			}
			time_info_text += Long.toString(seconds) + "s";
		}
		
		if (time_length_in_ms != 0) {
			if (!time_info_text.isEmpty()) {
				time_info_text += " and ";
			}
			
			double ms = time_length_in_ms  + (double)microseconds/1000;
			
			time_info_text += ms_format.format(ms) + "ms ";
		}
		
		return time_info_text;
	}
	
	/**
	 * Save session metadata
	 */
	public void saveMetadata()
	{
		// Builds a DOM with a root element, a SessionData element holding the session fields plus
		// app and device details, and a DateTime element. It then writes the DOM to
		// ViCANdo.session in the folder, replacing any existing file. Every exception is printed
		// and swallowed, so the caller gets no signal that saving failed.
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			Document doc = dBuilder.newDocument();

			Element rootElement = doc.createElement("ViCANdoSession");
			doc.appendChild(rootElement);


			Element sessionElement = doc.createElement("SessionData");
			sessionElement.setAttribute("name", name);
			sessionElement.setAttribute("comment", comment);
			sessionElement.setAttribute("vicandroid_release", "2.0.2");
			sessionElement.setAttribute("android_release", Build.VERSION.RELEASE);
			sessionElement.setAttribute("hw_manufacturer", Build.MANUFACTURER);
			sessionElement.setAttribute("hw_model", Build.MODEL);
			sessionElement.setAttribute("time_length_in_us", Long.toString(time_length_in_us));
			sessionElement.setAttribute("video_start_offset_in_us", Long.toString(video_start_offset_in_us));
			rootElement.appendChild(sessionElement);

			Element dateTimeElement = doc.createElement("DateTime");

			dateTimeElement.setAttribute("year", Integer.toString(date_time.get(Calendar.YEAR)));
			// Stored as Calendar.MONTH, which is zero-based, and loadMetadata passes it straight
			// back to set.
			dateTimeElement.setAttribute("month",Integer.toString(date_time.get(Calendar.MONTH)));
			dateTimeElement.setAttribute("day", Integer.toString(date_time.get(Calendar.DAY_OF_MONTH)));
			dateTimeElement.setAttribute("hour", Integer.toString(date_time.get(Calendar.HOUR_OF_DAY)));
			dateTimeElement.setAttribute("minute", Integer.toString(date_time.get(Calendar.MINUTE)));
			dateTimeElement.setAttribute("second", Integer.toString(date_time.get(Calendar.SECOND)));

			rootElement.appendChild(dateTimeElement);
			// Write the content into XML file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			// The stream is closed once written, so the file is complete on disk
			try (FileOutputStream output = new FileOutputStream(session_file.getAbsolutePath() + "/" +
			"ViCANdo.session")) {
				transformer.transform(source, new StreamResult(output));
			}

		} catch (IOException e) {
			e.printStackTrace();
		  } catch (IllegalArgumentException e) {
			e.printStackTrace();
		  } catch (IllegalStateException e) {
			e.printStackTrace();
		  } catch (ParserConfigurationException e) {
			e.printStackTrace();
		  } catch (TransformerConfigurationException e1) {
			e1.printStackTrace();
		  } catch (TransformerException e1) {
			e1.printStackTrace();
		  }
	}

	/**
	 * Load and parse  session metadata
	 */
	public void loadMetadata() {

		// If the file is absent, the fields keep their values. A missing attribute leaves its
		// field unchanged, and only the first SessionData and DateTime elements are read. A
		// non-numeric time or date attribute throws NumberFormatException, which is not among the
		// caught exceptions, so it propagates out, including out of the constructor.
		File metadataFile = new File(session_file.getAbsolutePath() + "/" + "ViCANdo.session");
		if (!metadataFile.exists()) {
			Log.d(TAG, "no metadata exist for session " + session_file.toString());

			return;
		}

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations to avoid external entity resolution
		try {
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "parser does not support disallowing DOCTYPE declarations");
		}
		DocumentBuilder documentBuilder;
		Document document;

		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			try (FileInputStream input = new FileInputStream(metadataFile)) {
				document = documentBuilder.parse(input);
			}
			Element doc = document.getDocumentElement();

			NodeList sessionData = doc.getElementsByTagName("SessionData");
			if ((sessionData != null) && (sessionData.getLength() != 0)) {

				Element sessionElement = (Element) sessionData.item(0);

				if (sessionElement.hasAttribute("name")) {
					name = sessionElement.getAttribute("name");
				}
				if (sessionElement.hasAttribute("comment")) {
					comment = sessionElement.getAttribute("comment");
				}
				if (sessionElement.hasAttribute("time_length_in_us")) {
					time_length_in_us = Long.parseLong(sessionElement.getAttribute("time_length_in_us"));
				}
				if (sessionElement.hasAttribute("video_start_offset_in_us")) {
					video_start_offset_in_us = Long.parseLong(sessionElement.getAttribute("video_start_offset_in_us"));
				}
			}


			NodeList dateTimeList = doc.getElementsByTagName("DateTime");
			if ((dateTimeList != null) & (dateTimeList.getLength() != 0)) {

				Element dateTimeElement = (Element) dateTimeList.item(0);

				if (dateTimeElement.hasAttribute("year") && dateTimeElement.hasAttribute("month") &&
				dateTimeElement.hasAttribute("day") && dateTimeElement.hasAttribute("hour") &&
				dateTimeElement.hasAttribute("minute") && dateTimeElement.hasAttribute("second")) {

					int year = Integer.parseInt(dateTimeElement.getAttribute("year"));
					int month = Integer.parseInt(dateTimeElement.getAttribute("month"));
					int day = Integer.parseInt(dateTimeElement.getAttribute("day"));
					int hour = Integer.parseInt(dateTimeElement.getAttribute("hour"));
					int minute = Integer.parseInt(dateTimeElement.getAttribute("minute"));
					int second = Integer.parseInt(dateTimeElement.getAttribute("second"));

					// When all six attributes are present, the stored date replaces the one parsed
					// from the folder name.
					date_time.set(year, month, day, hour, minute, second);
				}
			}
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (SAXException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isValid() {
		return is_valid;
	}

	/**
	 * Remove session folder and all its file from device storage
	 */
	public void deleteSessionFiles() {
		
		// Deletes each direct child, logging any that fail, then deletes the folder itself. The
		// folder's delete result is not checked, and that delete fails if any child remains.
		Log.d(TAG, " delete session " + session_file.getAbsolutePath());

		// Remove from file system
		for (File f : session_file.listFiles()) {
			Log.d(TAG, "  remove " + f.getAbsolutePath());
			if (!f.delete()) {
				Log.d(TAG, "- file could not be deleted " + f.getAbsolutePath());
			}
		}
		// Remove session folder
		session_file.delete();
	}
	
	public long getSizeInBytes() {
		return size_in_bytes;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public GregorianCalendar getDateTime() {
		return date_time;
	}
	
	public File getSessionFile() {
		return session_file;
	}

	public long getVideoStartOffsetInUs() {
		return video_start_offset_in_us;
	}

	public void setVideoStartOffsetInUs(long video_start_offset_in_us) {
		this.video_start_offset_in_us = video_start_offset_in_us;
	}
}
