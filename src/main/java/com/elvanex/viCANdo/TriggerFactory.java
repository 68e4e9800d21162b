/*
 * Holds the recording triggers as a lazily created singleton shared by the recorder and the
 * settings screens. loadTriggers() rebuilds the list from the trigger document in the storage
 * folder, one CANSignalTrigger per Trigger element, and swaps it in whole, so a failed parse
 * leaves an empty list rather than a partial one. The push-to-FTP flag is read from the main
 * activity's preferences when the instance is created and again on each loadSettings().
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Keeps the triggers of storage_folder_location/ViCANdo.triggers, the document the PC sends with
 * SYNCH_TRIGGERS: a ViCANdoTriggers root with one Trigger element per CANSignalTrigger. Also keeps
 * the TRIGGER_ settings of the trigger settings screen.
 */
public class TriggerFactory {
	private static final String TAG = "TriggerFactory";
	private static TriggerFactory factory_instance = null;

	private ArrayList<DataTrigger> trigger_list = new ArrayList<DataTrigger>();
	boolean push_to_ftp_on_stop_trigger = false;

	/**
	 * Synchronized so two threads cannot create two instances; the settings are read once, right
	 * after creation.
	 */
	public static synchronized TriggerFactory instance() {
		if (factory_instance == null) {
			factory_instance = new TriggerFactory();
			factory_instance.loadSettings();
		}
		return factory_instance;
	}

	/**
	 * A missing or broken document gives an empty list.
	 */
	public synchronized void loadTriggers() {
		ArrayList<DataTrigger> loaded_list = new ArrayList<DataTrigger>();
		File trigger_file = new File(Recorder.storage_folder_location + "/ViCANdo.triggers");
		if (trigger_file.exists()) {
			try {
				DocumentBuilderFactory builder_factory = DocumentBuilderFactory.newInstance();
				try {
					// Refuses DOCTYPE declarations in the document where the parser supports this
					// feature; otherwise parsing goes on without it.
					builder_factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					Log.d(TAG, "parser does not support disallowing DOCTYPE declarations");
				}
				Element root = builder_factory.newDocumentBuilder().parse(trigger_file).getDocumentElement();
				// getElementsByTagName finds Trigger elements at any depth below the root, in
				// document order.
				NodeList trigger_nodes = root.getElementsByTagName("Trigger");
				for (int i = 0; i < trigger_nodes.getLength(); i++) {
					CANSignalTrigger trigger = new CANSignalTrigger();
					trigger.load((Element) trigger_nodes.item(i));
					loaded_list.add(trigger);
				}
			} catch (Exception e) {
				Log.w(TAG, "failed to load " + trigger_file + ": " + e);
				// A failure at any element drops the triggers already loaded, so the list is
				// either complete or empty.
				loaded_list.clear();
			}
		}
		// The whole list is replaced, so a list a caller got earlier from getTriggerList() is left
		// unchanged.
		trigger_list = loaded_list;
	}

	public synchronized ArrayList<DataTrigger> getTriggerList() {
		return trigger_list;
	}

	public void loadSettings() {
		// Needs the main activity to exist; the flag is read again only when loadSettings() is
		// called.
		push_to_ftp_on_stop_trigger = ViCANdoActivity.main_activity.getPreferences(Context.MODE_PRIVATE)
				.getBoolean("TRIGGER_PUSH_TO_FTP", false);
	}
}
