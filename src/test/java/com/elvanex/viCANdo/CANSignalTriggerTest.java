/*
 * Tests the CAN signal triggers that start and stop a record. The first test runs the whole path
 * on the real main activity: a triggers document in the storage folder, the settings screen that
 * binds each trigger to a channel, frames on two channels, the record's comments, and the push of
 * the finished session to an embedded FTP server. The other tests engage single triggers on a
 * StubRecorder whose state they set and feed frames straight in. They check script operators,
 * state-change arming, action delays, frame id matching and signal extraction.
 */
package com.elvanex.viCANdo;

import static com.elvanex.canworks.TriggerTestCAN.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvanex.canworks.CANFrame;
import com.elvanex.canworks.KvaserChannel;
import com.elvanex.canworks.KvaserInterface;
import com.elvanex.canworks.TriggerTestCAN;

import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.IntPredicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class CANSignalTriggerTest {

	/**
	 * Builds a SignalDef with factor 1, offset 0, unit km/h and range 0 to 255, so the shown value
	 * equals the raw bits.
	 */
	static String signal(String frame, String name, int frame_id, int start_bit, int bits, int little_endian, int signed) {
		return "<SignalDef frame='" + frame + "' name='" + name + "' unit='km/h' frame_id='" + frame_id
				+ "' id_shift='0' id_mask='536870911' start_bit='" + start_bit + "' number_of_bits='" + bits
				+ "' little_endian='" + little_endian + "' signed='" + signed
				+ "' factor='1' offset='0' minimum='0' maximum='255'/>";
	}

	/**
	 * Escapes "<" because XML does not allow it raw inside an attribute value, while ">" and "="
	 * may stay. As the tests show, action 0 starts a record and 1 stops it.
	 */
	static String trigger(String nick, String script, int action, int delay, int on_state_change, String signal_def, int vframe_format) {
		return "<Trigger nick-name='" + nick + "' script-body='" + script.replace("<", "&lt;") + "' action='" + action + "' action-delay='" + delay
				+ "' trigger-on-state-change='" + on_state_change + "'><SourceDef>" + signal_def
				+ "<FrameProp VFrameFormat='" + vframe_format + "'/></SourceDef></Trigger>";
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands a frame to the channel's listeners from a thread of its own, as the interface's reader does. */
	static void receive(final KvaserChannel channel, final CANFrame frame) throws InterruptedException {
		Thread reader = new Thread(() -> TriggerTestCAN.dispatch(channel, frame));
		reader.start();
		// join makes sure the listeners have run before idle executes whatever they posted to the
		// main looper.
		reader.join();
		idle();
	}

	@Test
	public void triggersOfTheDocumentStartAndStopARecordThatIsPushedToFTP() throws Exception {
		File storage = new File(Recorder.storage_folder_location);
		storage.mkdirs();
		// The settings screen and activation read this document from the storage folder. Speed is
		// the first byte of frame 291, and Ignition is bit 8, the lowest bit of the second byte.
		Files.write(new File(storage, "ViCANdo.triggers").toPath(), ("<ViCANdoTriggers>"
				+ trigger("", "return value > 100;", 0, 0, 0, signal("Vehicle", "Speed", 291, 0, 8, 1, 0), 0)
				+ trigger("Key off", "value == 0", 1, 0, 0, signal("Vehicle", "Ignition", 291, 8, 1, 1, 0), 0)
				+ "</ViCANdoTriggers>").getBytes());

		File ftp_home = Files.createTempDirectory("ftp").toFile();
		// The server maps /sessions to this folder under the user's home, which is where the
		// upload is checked for.
		new File(ftp_home, "sessions").mkdir();
		FtpServer ftp_server = AppTestBase.startFtpServer(ftp_home);
		ViCANdoActivity.main_activity.getPreferences(Context.MODE_PRIVATE).edit().putString("FTP_SERVER_HOST", "127.0.0.1")
				.putString("FTP_SERVER_DIRECTORY", "/sessions").putString("FTP_USER_ID", "vicando")
				.putString("FTP_PASSWORD", "secret").commit();

		// Android's own XML parser (its DocumentBuilderFactory.newInstance gives this one)
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
		try {
			ViCANdoActivity activity = ViCANdoActivity.main_activity;
			// Two CAN channels whose recording stays off: their listeners still get the frames
			KvaserInterface device = TriggerTestCAN.deviceWithChannels(4711, 2);
			for (int i = 0; i < 2; i++) {
				activity.recorder.addDataSource(new CANTrafficRecorder(device.getChannel(i)));
				device.getChannel(i).open(KvaserChannel.OPEN_NORMAL);
			}

			// The trigger settings list both; enable them on channel 2 and push to FTP on a stop trigger
			ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
			// idle lets the trigger list be built before its rows are read.
			shadowOf(settings.get()).clickMenuItem(R.id.action_triggers);
			idle();
			LinearLayout list = settings.get().findViewById(R.id.trigger_settings_view);
			assertEquals("Vehicle.Speed (value > 100)", ((CheckBox) list.getChildAt(0)).getText().toString());
			assertEquals("Start record on trigger", ((TextView) list.getChildAt(1)).getText().toString());
			assertEquals("Key off - Vehicle.Ignition (value == 0)", ((CheckBox) list.getChildAt(3)).getText().toString());
			assertEquals("Stop record on trigger", ((TextView) list.getChildAt(4)).getText().toString());
			// For each trigger the list holds a checkbox, its action text and, two rows below, a
			// spinner. Position 2 selects the channel that the later frames show to be the second
			// one, index 1.
			for (int row : new int[] {0, 3}) {
				((CheckBox) list.getChildAt(row)).setChecked(true);
				((Spinner) list.getChildAt(row + 2)).setSelection(2);
			}
			((CheckBox) list.getChildAt(7)).setChecked(true);
			idle();
			settings.pause().stop().destroy();

			activity.findViewById(R.id.activate_button).performClick();
			idle();
			// State 1 is activated and waiting; later asserts read 2 while recording and 0 once
			// stopped.
			assertEquals(1, activity.recorder.getState());
			LinearLayout lines = activity.findViewById(R.id.trigger_status_layout);
			assertEquals(2, lines.getChildCount());
			assertEquals("Vehicle.Speed 0 km/h", ((TextView) lines.getChildAt(0)).getText().toString());

			// Speed 120, ignition on: on channel 1 nothing happens, on channel 2 the start trigger records
			receive(device.getChannel(0), frame(291, 120, 1));
			assertEquals(1, activity.recorder.getState());
			receive(device.getChannel(1), frame(291, 120, 1));
			// The start trigger has begun a record; the stop trigger stays quiet because ignition
			// is 1.
			assertEquals(2, activity.recorder.getState());
			// Kept now because, after the stop, the session file is reopened to read its comments.
			SessionData session = activity.recorder.getCurrentSessionData();
			// Runs the looper 600 ms in step with real time so the status lines show the new
			// values.
			AppHost.runLooper(600);
			assertEquals("Vehicle.Speed 120 km/h (triggered)", ((TextView) lines.getChildAt(0)).getText().toString());
			// Ignition reads 1 from bit 8; it shows km/h only because signal() gives every signal
			// that unit.
			assertEquals("Key off - Vehicle.Ignition 1 km/h", ((TextView) lines.getChildAt(1)).getText().toString());

			// Ignition off: the stop trigger ends the record, its comments kept, and the session is pushed
			receive(device.getChannel(1), frame(291, 0, 0));
			assertEquals(0, activity.recorder.getState());
			assertEquals(0, lines.getChildCount());
			// Reopens the session from its file, so the comment compared is the stored one: one
			// line per trigger, with the value that fired it.
			SessionData saved = new SessionData(session.getSessionFile());
			assertEquals("Record started by trigger: Vehicle.Speed 120\nRecord stopped by trigger: Key off - Vehicle.Ignition 0\n",
					saved.getComment());
			NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			String upload_status = null;
			// Waits up to 100 rounds of 100 ms, about ten seconds. Each round keeps the text of
			// the last notification listed, so the loop ends once that one reports the transfer.
			for (int i = 0; i < 100 && !"Session transfered sucessfully".equals(upload_status); i++) {
				Thread.sleep(100);
				for (Notification notification : shadowOf(notifications).getAllNotifications())
					upload_status = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			assertEquals("Session transfered sucessfully", upload_status);
			assertTrue(new File(ftp_home, "sessions/" + session.getSessionFile().getName() + "/ViCANdo.session").exists());

			// Stopped triggers no longer listen
			receive(device.getChannel(1), frame(291, 120, 1));
			// State stays 0 although Speed is again above 100.
			assertEquals(0, activity.recorder.getState());

			// Activating reads the stored document again
			Files.write(new File(storage, "ViCANdo.triggers").toPath(), ("<ViCANdoTriggers>"
					+ trigger("Key off", "value == 0", 1, 0, 0, signal("Vehicle", "Ignition", 291, 8, 1, 1, 0), 0)
					+ "</ViCANdoTriggers>").getBytes());
			// The rewritten document holds only the Key off trigger, so activation shows a single
			// line, at 0 before any frame.
			activity.recorder.activate();
			assertEquals("Key off - Vehicle.Ignition 0 km/h", ((TextView) lines.getChildAt(0)).getText().toString());
			assertEquals(1, lines.getChildCount());
			activity.recorder.deactivate();
		} finally {
			// A system property would otherwise stay set for every later test in the same JVM.
			System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
			// Stopped in finally so port 21 is freed even when an assertion fails.
			ftp_server.stop();
		}
	}

	// The rules, on triggers engaged on a CAN channel of a recorder whose state the test sets

	class StubRecorder extends Recorder {
		/**
		 * state starts at 1, the activated state; records and stops count the calls to record and
		 * stop, which do nothing else.
		 */
		int state = 1, records, stops;
		boolean triggered_at_stop;
		CANSignalTrigger stop_trigger;
		StubRecorder() { super(ViCANdoActivity.main_activity); }
		public int getState() { return state; }
		public boolean record() { records++; return true; }
		/**
		 * Records whether the stop trigger already reports itself triggered at the moment stop is
		 * called.
		 */
		public void stop() { stops++; triggered_at_stop = stop_trigger.isTriggered(); }
	}

	StubRecorder recorder;
	CANTrafficRecorder can_source;

	@Before
	public void setUp() {
		AppHost.setUpHost();
		// The folder the main settings' storage choice names, so opening the settings keeps it
		Recorder.storage_folder_location = Environment.getExternalStorageDirectory() + "/elvanex";
		RuntimeEnvironment.getApplication().getSharedPreferences("ViCANdoActivity", Context.MODE_PRIVATE).edit()
				.putBoolean("CAMERA_RECORDING", false).commit();
		// The controller is dropped; StubRecorder's constructor and the first test reach the
		// activity through ViCANdoActivity.main_activity.
		Robolectric.buildActivity(ViCANdoActivity.class).setup();
		recorder = new StubRecorder();
		// engage needs a CAN source, but the rule tests hand frames straight to canFrameReceived
		// instead of through this channel.
		can_source = new CANTrafficRecorder(TriggerTestCAN.deviceWithChannels(1, 1).getChannel(0));
	}

	static Element element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
	}

	static CANSignalTrigger load(String trigger_xml) throws Exception {
		CANSignalTrigger trigger = new CANSignalTrigger();
		trigger.load(element(trigger_xml));
		return trigger;
	}

	CANSignalTrigger engaged(String script, int action, int delay, int on_state_change) throws Exception {
		// Every engaged trigger reads S, the first byte of frame 291, unsigned; the empty nick
		// makes descriptions start with F.S.
		CANSignalTrigger trigger = load(trigger("", script, action, delay, on_state_change, signal("F", "S", 291, 0, 8, 1, 0), 0));
		trigger.setEnabled(true);
		trigger.engage(recorder, can_source);
		return trigger;
	}

	/** On the test's (UI) thread an undelayed action runs at once. */
	static void feed(CANSignalTrigger trigger, int... values) {
		for (int value : values)
			trigger.canFrameReceived(frame(291, value));
	}

	@Test
	public void operatorsFireOnTheirValuesAndInvalidScriptsNever() throws Exception {
		String[] scripts = {"value == 100", "value != 100", "value > 100", "value < 100", "return value >= 100;", "value<=100"};
		// There is one string per script and one digit per value 99, 100 and 101: "101" for "value
		// != 100" means it fires on 99 and 101 only.
		String[] fires_on_99_100_101 = {"010", "101", "001", "100", "011", "110"};
		for (int op = 0; op < scripts.length; op++) {
			for (int v = 0; v < 3; v++) {
				// A fresh trigger for each value keeps earlier frames from affecting the result;
				// with on_state_change 0, one matching frame fires it.
				CANSignalTrigger trigger = engaged(scripts[op], 0, 0, 0);
				feed(trigger, 99 + v);
				assertEquals(scripts[op] + " on " + (99 + v), fires_on_99_100_101[op].charAt(v) == '1', trigger.isTriggered());
			}
		}
		// The parser rejects each of these: a wrong operator, an unknown name, a negative number,
		// a malformed number, a split operator and a missing comparison. The values swing between
		// low and high, so a valid script would fire even on state change.
		for (String script : new String[] {"value => 100", "speed > 1", "value > -5", "value > 1.2.3", "value > = 1", "value"}) {
			CANSignalTrigger trigger = engaged(script, 0, 0, 1);
			feed(trigger, 0, 1, 5, 200, 0, 255);
			assertFalse(script, trigger.isTriggered());
			assertEquals("F.S (<invalid expression>) - on state change", trigger.getDescription());
		}
		// From the table the hits add up to 1 + 2 + 1 + 1 + 2 + 2 = 9, each a start on the
		// activated recorder.
		assertEquals(9, recorder.records); // the operators' hits only
	}

	@Test
	public void stateChangeArmsOnAFailingValueAndActionsWaitTheirDelay() throws Exception {
		CANSignalTrigger trigger = engaged("value > 100", 0, 0, 1);
		feed(trigger, 150, 150);
		assertFalse(trigger.isTriggered());
		feed(trigger, 50, 150);
		assertTrue(trigger.isTriggered());
		assertEquals(1, recorder.records);
		// A match while the recorder is in the other state disarms
		recorder.state = 2;
		trigger = engaged("value > 100", 0, 0, 1);
		// While recording, in state 2, 50 arms the trigger and 150 matches, but no start runs and
		// the trigger is disarmed, so back in state 1 a lone 150 does not fire.
		feed(trigger, 50, 150);
		recorder.state = 1;
		feed(trigger, 150);
		assertFalse(trigger.isTriggered());
		feed(trigger, 50, 150);
		assertTrue(trigger.isTriggered());
		assertEquals(2, recorder.records);

		// With a 300 ms delay, isTriggered turns true at once while the record waits: it has not
		// run after 100 ms, and it has after 500 ms in all.
		trigger = engaged("value > 100", 0, 300, 0);
		feed(trigger, 150);
		assertTrue(trigger.isTriggered());
		Thread.sleep(100);
		idle();
		assertEquals(2, recorder.records);
		Thread.sleep(400);
		idle();
		assertEquals(3, recorder.records);
		// stop() drops a pending action, and a later engagement fires again
		trigger.stop();
		trigger.engage(recorder, can_source);
		// This match posts a delayed start that the following stop must cancel; the 500 ms wait
		// outlasts the delay.
		feed(trigger, 150);
		trigger.stop();
		Thread.sleep(500);
		idle();
		assertEquals(3, recorder.records);

		// A stop trigger counts as triggered when the record stops (the push to FTP reads it)
		recorder.state = 2;
		// Assigned before feeding, since StubRecorder.stop reads it; state 2 is the recording
		// state, in which a stop action applies.
		recorder.stop_trigger = engaged("value == 0", 1, 0, 0);
		feed(recorder.stop_trigger, 0);
		assertEquals(1, recorder.stops);
		assertTrue(recorder.triggered_at_stop);
	}

	static IntPredicate matcher(final CANSignalTrigger trigger, final int frame_id) {
		// The predicate calls the translator on every test, so whatever the translator learns
		// carries over between calls on one predicate.
		return id -> trigger.id_translator.translateID(id) == frame_id;
	}

	static CANSignalTrigger j1939(int frame_id) throws Exception {
		return load(trigger("", "value > 1", 0, 0, 0, signal("EEC1", "Speed", frame_id, 0, 8, 1, 0), 3));
	}

	@Test
	public void idsMatchThroughTheJ1939TranslatorOrTheRawMaskAndShift() throws Exception {
		// With this id, the priority bits and bit 31 do not matter, while the source address, PGN
		// and data-page bit must match.
		IntPredicate pdu2 = matcher(j1939(0x18FEF100), 0x18FEF100);
		assertTrue(pdu2.test(0x98FEF100));
		assertTrue(pdu2.test(0x8CFEF100)); // other priority
		assertFalse(pdu2.test(0x98FEF117)); // other SA
		assertFalse(pdu2.test(0x98FEF200)); // other PGN
		assertFalse(pdu2.test(0x99FEF100)); // DP set
		// Source address FE is learned from the first frame of the right PGN, 0x33 here; after
		// that 0x17 fails until stop resets it.
		CANSignalTrigger sa_trigger = j1939(0x18FEF1FE);
		IntPredicate learned_sa = matcher(sa_trigger, 0x18FEF1FE);
		assertFalse(learned_sa.test(0x98FEF217)); // another PGN teaches nothing
		assertTrue(learned_sa.test(0x98FEF133));
		assertFalse(learned_sa.test(0x98FEF117));
		sa_trigger.stop();
		assertTrue(learned_sa.test(0x98FEF117));
		// PF EA is below F0, so the next byte is a destination address, and it must match too.
		IntPredicate pdu1 = matcher(j1939(0x18EA2100), 0x18EA2100);
		assertTrue(pdu1.test(0x98EA2100));
		assertFalse(pdu1.test(0x98EA2200)); // other DA
		IntPredicate learned_sa_to_da = matcher(j1939(0x18EA21FE), 0x18EA21FE);
		assertFalse(learned_sa_to_da.test(0x98EA2217)); // to another DA teaches nothing
		assertTrue(learned_sa_to_da.test(0x98EA2133));
		// Destination FE is learned only from a frame with the configured source 00: 0x44 sent by
		// 0x17 is ignored, and 0x33 sent by 0x00 is kept.
		IntPredicate learned_da = matcher(j1939(0x18EAFE00), 0x18EAFE00);
		assertFalse(learned_da.test(0x98EA4417)); // other SA teaches nothing
		assertTrue(learned_da.test(0x98EA3300));
		assertFalse(learned_da.test(0x98EA4400));

		// Raw matching takes (id >> 8) & 255: 0x1234 gives 0x12, 0x1334 gives 0x13 and 0x12 gives
		// 0, while the mask drops the high bits.
		IntPredicate raw = matcher(load(trigger("", "value > 1", 0, 0, 0,
				signal("F", "S", 0x12, 0, 8, 1, 0).replace("id_shift='0' id_mask='536870911'", "id_shift='8' id_mask='255'"), 0)), 0x12);
		assertTrue(raw.test(0x1234));
		assertTrue(raw.test(0x80001234)); // extended
		assertFalse(raw.test(0x1334));
		assertFalse(raw.test(0x12));
		// With shift 0, masking with 536870911 clears the top bits, so 0x80000123 becomes 0x123,
		// which is 291.
		IntPredicate plain = matcher(load(trigger("", "value > 1", 0, 0, 0, signal("F", "S", 291, 0, 8, 1, 0), 0)), 291);
		assertTrue(plain.test(0x80000123));
		assertFalse(plain.test(0x124));
	}

	static double value(String signal_def, int... bytes) throws Exception {
		CANSignalDescriptor descriptor = new CANSignalDescriptor();
		descriptor.load(element(signal_def));
		return descriptor.parseData(frame(0, bytes));
	}

	@Test
	public void signalsAreExtractedInIntelAndMotorolaOrderSignedOrNot() throws Exception {
		// Intel: the start bit is the lowest bit, byte 0 the lowest byte
		assertEquals(0x345, value(signal("F", "S", 1, 12, 12, 1, 0), 0x00, 0x50, 0x34, 0x12), 0);
		// FE FF is 0xFFFE, which is -2 as a signed 16-bit value and 65534 unsigned.
		assertEquals(-2, value(signal("F", "S", 1, 0, 16, 1, 1), 0xFE, 0xFF), 0);
		assertEquals(0xFFFE, value(signal("F", "S", 1, 0, 16, 1, 0), 0xFE, 0xFF), 0);
		// Motorola: the start bit is the highest bit, byte 0 the highest byte, short frames too
		assertEquals(0x1234, value(signal("F", "S", 1, 7, 16, 0, 0), 0x12, 0x34), 0);
		// Start bit 3 takes the low nibble of 0xAB and then all of 0xCD, giving 0xBCD.
		assertEquals(0xBCD, value(signal("F", "S", 1, 3, 12, 0, 0), 0xAB, 0xCD, 0, 0, 0, 0, 0, 0), 0);
		// Start bit 23 is the top bit of byte 2, so the 8 bits are that byte, 3.
		assertEquals(3, value(signal("F", "S", 1, 23, 8, 0, 0), 1, 2, 3), 0);
		assertEquals(-128, value(signal("F", "S", 1, 7, 8, 0, 1), 0x80), 0);
		// Raw 100 times factor 0.5 plus offset -40 gives 10.
		assertEquals(10, value(signal("F", "S", 1, 0, 8, 1, 0).replace("factor='1' offset='0'", "factor='0.5' offset='-40'"), 100), 0);
		// A frame with no data bytes yields 0.
		assertEquals(0, value(signal("F", "S", 1, 0, 8, 1, 0)), 0);
	}
}
