/*
 * Watches CAN traffic for one signal and starts or stops a Recorder when the signal's value
 * satisfies a simple comparison script. load() reads the trigger definition from XML, parses the
 * script into an operator and threshold, and picks an ID translator (raw masking, or J1939
 * matching with learned addresses). engage() registers this object as a listener on matching
 * channels. canFrameReceived() then filters frames by translated ID, decodes and compares the
 * value, and calls performTriggerAction(), which latches the trigger and runs the record action on
 * the UI thread, optionally after a timer delay. stop() unregisters everything and resets the
 * latched and learned state so the trigger can be engaged again.
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.elvanex.canworks.CANFrame;
import com.elvanex.canworks.CANListener;
import com.elvanex.canworks.KvaserChannel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements both sides: DataTrigger for the UI and recorder, and CANListener so channels can push
 * frames to it.
 */
public class CANSignalTrigger implements DataTrigger, CANListener {
    private static final String TAG = "SignalTrigger";

    final static int OP_EQUAL = 0;
    final static int OP_NOT_EQUAL = 1;
    final static int OP_BIGGER_THEN = 2;
    final static int OP_LESSER_THEN = 3;
    final static int OP_BIGGER_THEN_OR_EQ = 4;
    final static int OP_LESSER_THEN_OR_EQ = 5;
    final static int OP_INVALID = -1;

    private int action;   // 0 start record, 1 stop record
    /**
     * Zero means the action runs at once; any other value means it is scheduled on
     * action_delay_timer, which load() only creates in that case.
     */
    private int action_delay_in_ms;

    private Recorder recorder = null;
    private boolean trigger_on_state_change;
    private String nick_name, script_body;
    /**
     * Channels this trigger is registered on, so engage() never registers twice and stop() can
     * unregister each one.
     */
    private ArrayList<KvaserChannel> can_channel_list = new ArrayList<>();

    /**
     * Replaced in load() by a J1939 translator when a FrameProp has format 3; otherwise raw
     * masking is used.
     */
    IDTranslator id_translator;
    private CANSignalDescriptor signal_descriptor = new CANSignalDescriptor();

    SharedPreferences shared_preferences_settings = null;

    private Timer action_delay_timer = null;

    private int can_channel_index = 0;
    /**
     * Updated after each matched-ID frame is evaluated and shown by renderDisplayText() and in
     * session comments.
     */
    private double last_signal_value = 0.0;
    private double thresh_value;
    private int op_id = OP_INVALID;
    /**
     * Latched true by performTriggerAction() and only cleared by stop(), so a trigger acts at most
     * once per engagement.
     */
    private boolean triggered = false;
    private boolean initial_state = false; // for trigger-on-state-change

    private TextView render_view = null;
    /**
     * Source/destination address text set by the J1939 translator and appended to the display
     * line.
     */
    private String extra_info = null;

    /**
     * Drops trailing zeros and keeps at most two decimals, e.g. 3.14159 shows as "3.14" and 7.0 as
     * "7".
     */
    DecimalFormat number_format = new DecimalFormat("###0.##");

    /**
     * Needs ViCANdoActivity.main_activity to be set already, since preferences come from it.
     */
    CANSignalTrigger() {
        shared_preferences_settings = ViCANdoActivity.main_activity.getPreferences(Context.MODE_PRIVATE);
        id_translator = new RawCANIDTranslator();
    }

    /**
     * The script is parsed before the SourceDef is read, and SignalDef must be loaded before the
     * FrameProp loop because the J1939 translator is built from signal_descriptor.can_id.
     */
    void load(Element _element) {
        nick_name = _element.getAttribute("nick-name");
        String _script_body = _element.getAttribute("script-body");

        action = Integer.parseInt(_element.getAttribute("action"));

        action_delay_in_ms = Integer.parseInt(_element.getAttribute("action-delay"));
        if (action_delay_in_ms != 0) {
            action_delay_timer = new Timer();
        }

        // A missing or non-numeric attribute falls back to plain level triggering instead of
        // failing the load.
        try {
            trigger_on_state_change
                    = Integer.parseInt(_element.getAttribute("trigger-on-state-change")) != 0;
        } catch (NumberFormatException e) {
            trigger_on_state_change = false;
        }

        parseScript(_script_body.trim());

        NodeList _source_def_nl = _element.getElementsByTagName("SourceDef");
        if (_source_def_nl == null || _source_def_nl.getLength() == 0) {
            return;
        }

        Element _source_def_em = (Element)_source_def_nl.item(0);

        NodeList _signal_descriptor_nl = _source_def_em.getElementsByTagName("SignalDef");
        if (_signal_descriptor_nl != null && _signal_descriptor_nl.getLength() != 0) {
            signal_descriptor.load((Element)_signal_descriptor_nl.item(0));
        }

        NodeList _frame_prop_nl = _source_def_em.getElementsByTagName("FrameProp");
        if (_frame_prop_nl == null || _frame_prop_nl.getLength() == 0) {
            return;
        }

        // Each FrameProp with format 3 builds a fresh J1939 translator; the last one wins.
        for (int i = 0; i < _frame_prop_nl.getLength(); i++) {
            Element _frame_prop_em = (Element)_frame_prop_nl.item(i);
            if (!_frame_prop_em.hasAttribute("VFrameFormat")) {
                continue;
            }

            int vframe_format = Integer.parseInt(_frame_prop_em.getAttribute("VFrameFormat"));
            // format 3 marks a J1939 frame
            if (vframe_format == 3) {
                Log.d(TAG, "J1939 vframe format: " + vframe_format);
                id_translator = new J1939IDTranslator(signal_descriptor.can_id);
            }
        }
    }

    /**
     * Accepts only "value <op> <number>", optionally wrapped as "return ...;". For "return value
     * >= 12.5;" the prefix and semicolon are stripped, the operator is ">=" and thresh_value is
     * 12.5.
     */
    private void parseScript(String _script) {
        boolean _parsed = false;
        if (_script.endsWith(";"))
            _script = _script.substring(0, _script.lastIndexOf(';'));
        if (_script.startsWith("return "))
            _script = _script.substring(6+1);

        Log.d(TAG, " script \"" + _script + "\"");

        try {
            // The number group allows only digits and dots, so a negative threshold such as "value
            // > -5" does not match and leaves the trigger invalid.
            Pattern pattern = Pattern.compile("([a-zA-Z_]+)([<>=\\!\\s]+)([0-9\\.]+)");
            Matcher matcher = pattern.matcher(_script);
            if (matcher.matches() && matcher.groupCount() == 3) {
                if (matcher.group(1).equals("value")) {
                    String _op_string = matcher.group(2).trim();
                    if (_op_string.equals("==")) {
                        op_id = OP_EQUAL;
                    } else if (_op_string.equals("!=")) {
                        op_id = OP_NOT_EQUAL;
                    } else if (_op_string.equals(">")) {
                        op_id = OP_BIGGER_THEN;
                    } else if (_op_string.equals("<")) {
                        op_id = OP_LESSER_THEN;
                    } else if (_op_string.equals(">=")) {
                        op_id = OP_BIGGER_THEN_OR_EQ;
                    } else if (_op_string.equals("<=")) {
                        op_id = OP_LESSER_THEN_OR_EQ;
                    } else {
                        op_id = OP_INVALID;
                    }

                    if (op_id != OP_INVALID) {
                        thresh_value =  Double.parseDouble(matcher.group(3));
                        Log.d(TAG, " group(3) value " + thresh_value);
                        // Rebuilt in a normalised form for getDescription(), so odd spacing in the
                        // source script is not shown.
                        script_body = "value " + _op_string + " " + matcher.group(3);
                        _parsed = true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // If parsing fails, op_id is OP_INVALID (also when parseDouble threw after the operator
        // was read), no case in canFrameReceived matches, and this trigger never fires.
        if (!_parsed) {
            op_id = OP_INVALID;
            script_body = "<invalid expression>";
        }
    }

    /**
     * An empty nick-name gives "Frame.Signal"; otherwise "Nick - Frame.Signal".
     */
    private String getSignalName() {
        return nick_name.isEmpty() ?
                signal_descriptor.frame + "." + signal_descriptor.signal_name:
                nick_name + " - " + signal_descriptor.frame + "." + signal_descriptor.signal_name;
    }

    /////////////////////////
    // Implement DataTrigger
    //
    @Override
    public String getDescription() {
        String description = getSignalName() + " (" + script_body + ")";

        if (trigger_on_state_change) {
            description += " - on state change";
        }
        return description;
    }

    /**
     * Passing null re-renders into the view remembered from an earlier call, so callers can
     * refresh without holding the view; after stop() clears it nothing is drawn until a view is
     * passed again.
     */
    @Override
    public void renderDisplayText(TextView _render_view) {
        String display_text = null;

        if (_render_view != null)
            this.render_view = _render_view;

        if (this.render_view == null)
            return;

        display_text = getSignalName() + " " + number_format.format(last_signal_value) ;
        display_text += " " + signal_descriptor.unit;

        if (extra_info != null)
            display_text += " " + extra_info;

        if (triggered)
            display_text += " (triggered)";

        render_view.setText(display_text);
    }

    /**
     * A trigger without a frame or signal name is always disabled; otherwise the flag lives in
     * preferences keyed by frame and signal name and defaults to false.
     */
    @Override
    public boolean isEnabled() {
        if (signal_descriptor.frame == null || signal_descriptor.frame.isEmpty() ||
                signal_descriptor.signal_name == null || signal_descriptor.signal_name.isEmpty())
            return false;

        return shared_preferences_settings.getBoolean("CAN_SIGNAL_TRIGGER_" +
                        signal_descriptor.frame + "_" + signal_descriptor.signal_name,
                false);
    }

    @Override
    public void setEnabled(boolean _flag) {
        if (signal_descriptor.frame.isEmpty() ||
                signal_descriptor.signal_name.isEmpty())
            return;

        SharedPreferences.Editor eidt = shared_preferences_settings.edit();
        eidt.putBoolean("CAN_SIGNAL_TRIGGER_" +
                signal_descriptor.frame + "_" + signal_descriptor.signal_name, _flag);
        eidt.apply();
    }

    @Override
    public boolean isTriggered() {
        return triggered;
    }

    /**
     * Only CANTrafficRecorder sources are accepted. The stored channel choice is 0 for any channel
     * or a 1-based index, so a stored 2 matches the channel whose getChannelIndex() is 1.
     */
    @Override
    public void engage(Recorder _recorder, DataSource _datasource) {
        if (!isEnabled())
            return;

        can_channel_index = getAttachedChannel();
        KvaserChannel can_channel = null;

        if (!(_datasource instanceof CANTrafficRecorder))
            return;

        can_channel = ((CANTrafficRecorder)_datasource).can_channel;

        // channel index 0 means any channel, otherwise it is 1-based
        if (can_channel_index != 0 &&
                can_channel_index - 1 != can_channel.getChannelIndex())
            return;

        // A channel already in the list returns before recorder is set, so repeated engage() calls
        // for one channel neither double-register nor replace the recorder.
        if (!can_channel_list.contains(can_channel)) {
            can_channel_list.add(can_channel);
            can_channel.registerCANListener(this);
        } else return;

        recorder = _recorder;
    }

    /**
     * Undoes engage() and clears every latch so the next engagement starts fresh.
     */
    @Override
    public void stop() {
        // A cancelled java.util.Timer cannot schedule again, so a new one is created to keep
        // delayed actions working after a restart.
        if (action_delay_timer != null) {
            action_delay_timer.cancel();
            action_delay_timer.purge();

            action_delay_timer = new Timer();
        }

        for (KvaserChannel can_channel : can_channel_list)
            can_channel.unregisterCANListener(this);

        can_channel_list.clear();

        // Restores any J1939 addresses learned from wildcards.
        id_translator.reset();

        recorder = null;
        triggered = false;
        initial_state = false;

        render_view = null;
        last_signal_value = 0;
    }

    @Override
    public int getAction() {
        return action;
    }

    @Override
    public int getActionDelay() {
        return action_delay_in_ms;
    }

    /////////////////////////////
    // Implement DataTrigger ends

    @Override
    public void canFrameReceived(CANFrame _frame) {
        // Frames whose translated ID differs from the signal's ID are ignored before decoding.
        // With OP_INVALID no case sets expr_matched, so it stays false.
        boolean expr_matched = false;

        long translated_id = id_translator.translateID(_frame.getId());
        if (translated_id != signal_descriptor.can_id)
            return;

        double signal_value = signal_descriptor.parseData(_frame);

        // evaluate the condition against the threshold
        switch (op_id) {
        case OP_EQUAL:
            expr_matched = signal_value == thresh_value;
            break;
        case OP_NOT_EQUAL:
            expr_matched = signal_value != thresh_value;
            break;
        case OP_BIGGER_THEN:
            expr_matched = signal_value > thresh_value;
            break;
        case OP_LESSER_THEN:
            expr_matched = signal_value < thresh_value;
            break;
        case OP_BIGGER_THEN_OR_EQ:
            expr_matched = signal_value >= thresh_value;
            break;
        case OP_LESSER_THEN_OR_EQ:
            expr_matched = signal_value <= thresh_value;
            break;
        }

        // In state-change mode the trigger only fires after the condition has been seen false at
        // least once: a signal that already matches when recording begins does not fire until it
        // leaves and re-enters the matching range.
        if (trigger_on_state_change) {
            if (!initial_state && !expr_matched)
                initial_state = true;

            if (initial_state && expr_matched)
                performTriggerAction();
        } else if (expr_matched)
            performTriggerAction();

        // Stored after the action call, so a task run later on the UI thread reads the newest
        // value rather than the one that fired.
        last_signal_value = signal_value;
    }

    /**
     * Synchronized so the check-and-latch of triggered cannot interleave between concurrent
     * callers.
     */
    private synchronized void performTriggerAction() {
        if (recorder == null)
            return;

        if (triggered)
            return;

        // The action runs only when the recorder's state is 1 for start or 2 for stop; otherwise
        // initial_state is cleared, so in state-change mode the condition must turn false again
        // before another attempt.
        switch (action) {
        case ACTION_START_RECORD:
            if (recorder.getState() == 1) {
                triggered = true;
                runTriggerActionStartRecord();
            } else
                initial_state = false;
            break;
        case ACTION_STOP_RECORD:
            if (recorder.getState() == 2) {
                triggered = true;
                runTriggerActionStopRecord();
            } else
                initial_state = false;
            break;
        }

        // The toast is posted to the UI thread because Toast must be shown from it.
        if (triggered) {
            final String text = getSignalName();
            ViCANdoActivity.main_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ViCANdoActivity.main_activity, "Trigger " + text +
                            " triggered ...", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Starts recording first and then appends to the new session's comment, so the note lands in
     * the session just opened.
     */
    private void runTriggerActionStartRecord() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Copied to a local so a stop() that nulls recorder between the check and the
                // calls cannot cause a null dereference.
                Recorder _recorder = recorder;
                if (_recorder == null)
                    return;

                _recorder.record();

                SessionData _session_data = _recorder.getCurrentSessionData();
                if (_session_data != null) {
                    String _comment = _session_data.getComment();
                    _comment += "Record started by trigger: " + getSignalName() + " " +
                            number_format.format(last_signal_value) + "\n";
                    _session_data.setComment(_comment);
                }
            }
        };

        // With a delay, the timer thread only hands the task to the UI thread, so record() always
        // runs there either way.
        if (action_delay_in_ms != 0) {
            action_delay_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ViCANdoActivity.main_activity.runOnUiThread(task);
                }
            }, action_delay_in_ms);
        } else {
            ViCANdoActivity.main_activity.runOnUiThread(task);
        }
    }

    /**
     * Mirrors the start action, but writes the comment before calling stop() so it reaches the
     * session still being recorded.
     */
    private void runTriggerActionStopRecord() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                Recorder _recorder = recorder;
                if (_recorder == null)
                    return;

                SessionData _session_data = _recorder.getCurrentSessionData();
                if (_session_data != null) {
                    String _comment = _session_data.getComment();
                    _comment += "Record stopped by trigger: " + getSignalName() + " " +
                            number_format.format(last_signal_value) + "\n";
                    _session_data.setComment(_comment);
                }

                _recorder.stop();
            }
        };

        if (action_delay_in_ms != 0) {
            action_delay_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ViCANdoActivity.main_activity.runOnUiThread(task);
                }
            }, action_delay_in_ms);
        } else {
            ViCANdoActivity.main_activity.runOnUiThread(task);
        }
    }

    /////////////////////////
    // Implement DataTrigger
    //

    @Override
    public void attachToChannel(int _channel_index) {
        // Stores the channel choice under the enable key plus "_channel"; engage() reads it
        // through getAttachedChannel().
        SharedPreferences.Editor eidt = shared_preferences_settings.edit();
        eidt.putInt("CAN_SIGNAL_TRIGGER_" +
                signal_descriptor.frame + "_" + signal_descriptor.signal_name + "_channel",
                _channel_index);
        eidt.apply();
    }

    /**
     * Returns 0, meaning any channel, when nothing is stored or the signal is unnamed.
     */
    @Override
    public int getAttachedChannel() {
        if (signal_descriptor.frame.isEmpty() ||
                signal_descriptor.signal_name.isEmpty())
            return 0;

        return shared_preferences_settings.getInt("CAN_SIGNAL_TRIGGER_" +
                signal_descriptor.frame + "_" + signal_descriptor.signal_name + "_channel",
                0);
    }

    @Override
    public DataSource getTriggerSource() {
        return null;
    }

    //
    // Implement DataTrigger ends
    /////////////////////////////

    interface IDTranslator {
        /**
         * Maps a received frame ID to a value comparable with signal_descriptor.can_id; reset()
         * undoes any state learned from traffic.
         */
        long translateID(long can_id);
        void reset();
    }

    /**
     * Inner class, so each call reads the current id_shift and id_mask from the enclosing
     * trigger's descriptor.
     */
    class RawCANIDTranslator implements  IDTranslator {
        // masking off the top two bits, then shift and mask per signal definition
        public long translateID(long can_id) {
            // Example: with id_shift 8 and id_mask 0xFFFF, frame ID 0x18FEF100 becomes 0x18FEF1
            // after the shift and 0xFEF1 after the mask.
            can_id &= 0x3FFFFFFF;
            can_id >>>= signal_descriptor.id_shift;
            can_id &= signal_descriptor.id_mask;
            return can_id;
        }
        public void reset() {}
    }

    /**
     * Matches frames by PGN, SA and DA instead of by raw ID, ignoring priority, and reports a
     * match by returning the descriptor's own can_id.
     */
    class J1939IDTranslator implements  IDTranslator {
        // ID layout: P bits 26-28, DP bit 24, PF bits 16-23, PS bits 8-15, SA bits 0-7.
        // A SA or DA of 0xFE is learned from the first matching frame.

        int pgn, p, pf, ps, da, sa; // desired setting.
        int orig_sa, orig_da; // original setting

        /**
         * Example: mask 0x18FEF1FE gives sa 0xFE, ps 0xF1, pf 0xFE and p 6; pf is at least 0xF0
         * (PDU2), so pgn becomes 0xFEF1 and da stays -1. Below 0xF0 (PDU1) ps is the DA instead.
         * No extra_info is set here because sa is the 0xFE wildcard.
         */
        J1939IDTranslator(long j1939_mask) {
            sa = (int)(j1939_mask & 0xFF);
            ps = (int)((j1939_mask >> 8) & 0xFF);
            pf = (int)((j1939_mask >> 16) & 0xFF);
            p = (int)((j1939_mask >> 26) & 0x7); // also as priority
            pgn = (pf << 8) | (((int)((j1939_mask >> 24) & 1)) << 16);
            da = -1;

            if (pf >= 0xF0) {
                pgn = pgn | ps;
            } else {
                da = ps;
            }

            if (sa != 0xFE) {
                extra_info = String.format("SA:%02x", sa);
            }

            if (da != 0xFE && da != -1) {
                if (sa != 0xFE)
                    extra_info = String.format("SA:%02x DA:%02x", sa, da);
            }

            // Kept so reset() can restore the wildcards after values were learned.
            orig_sa = sa; orig_da = da;
        }

        /**
         * Example with the translator above: frame 0x18FEF100 decodes to pgn 0xFEF1, SA 0x00 and
         * DA -1; the wildcard SA becomes 0x00, all three fields then match, and the descriptor's
         * can_id is returned.
         */
        public long translateID(long can_id) {
            long can_sa = (can_id & 0xff);
            long can_ps = ((can_id >> 8) & 0xFF);
            long can_pf = ((can_id >> 16) & 0xFF);
            long can_pgn = (can_pf << 8) | (((int)((can_id >> 24) & 1)) << 16);
            long can_da = -1;

            if (can_pf >= 0xF0) {
                can_pgn = can_pgn | can_ps;
            } else {
                can_da = can_ps;
            }

            // An SA of 0xFE acts as a wildcard. It is replaced by the SA of the first frame of the
            // PGN (and of a fixed DA) seen after construction or reset, and every later frame must
            // then carry that SA.
            if (sa == 0xFE && pgn == can_pgn && (da == 0xFE || da == can_da)) {
                sa = (int)can_sa;
                extra_info = String.format("SA:%02x", sa);
            }

            // A DA of 0xFE is learned the same way, from a PDU1 frame of the PGN and SA, since PDU2
            // frames carry no DA.
            if (da == 0xFE && can_da != -1 && pgn == can_pgn && sa == can_sa) {
                da = (int)can_da;
                extra_info = String.format("SA:%02x DA:%02x", sa, da);
            }

            // Any mismatch returns -1, which canFrameReceived() treats as a different ID.
            if (pgn == can_pgn && sa == can_sa && da == can_da)
                return signal_descriptor.can_id; // signal_descriptor was parsed for ID with J1939 looking

            return -1;
        }

        /**
         * Restores only the addresses; pgn and the other fields never change after construction.
         */
        public void reset() {
            sa = orig_sa;
            da = orig_da;
        }
    }
}
