/*
 * Shows diagnostic data read through a DiagnosWorkerThread in two columns. Column 1 lists, for
 * each ECU, its service 0x01 PIDs with a checkbox and the current value of every signal. Column 2
 * shows the VIN, each ECU's calibration ID and its DTCs. Every read is queued on the worker as a
 * DiagnosRequestRunner, and that code builds views by posting small Runnables through
 * runOnUiThread. The volatile dialog_dissmissed flag is set on dismiss or view destruction and
 * checked in the request loops and in every posted task, so pending work stops touching the
 * columns. Toggling a checkbox adds or removes that signal from the worker's update set.
 */
package com.elvanex.viCANdo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elvanex.diagnos.DTC;
import com.elvanex.diagnos.DiagnosConnection;
import com.elvanex.diagnos.DiagnosRequestRunner;
import com.elvanex.diagnos.DiagnosService;
import com.elvanex.diagnos.DiagnosWorkerThread;
import com.elvanex.diagnos.ECUNode;
import com.elvanex.diagnos.PID;

import java.io.IOException;

public class J1979DetailsDialog extends DialogFragment {

    private static final String TAG = "J1979DetailDlg";

    DiagnosWorkerThread diagnos_worker;
    LinearLayout j1979_column1;
    LinearLayout j1979_column2;
    Button dissmiss_button;
    Button refresh_button;
    Button read_dtcs_button;
    Button clear_all_dtcs_button;
    /**
     * Volatile so that a change made by the dismiss button or onDestroyView is seen by the queued
     * request code, which checks it between items.
     */
    volatile boolean dialog_dissmissed;
    /**
     * Built by clearAllDTCs and shown once by the next updateColumn2, which then sets it back to
     * null.
     */
    String dtc_status_message = null;

    J1979DetailsDialog(DiagnosWorkerThread diagnos_worker) {
        this.diagnos_worker = diagnos_worker;
    }

    /**
     * For the system, which rebuilds a shown fragment with this constructor after the activity was
     * recreated. Such a dialog has no worker and closes at once.
     */
    public J1979DetailsDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog rebuilt without a worker closes here before any request is queued.
        if (diagnos_worker == null) {
            dismiss();
            return null;
        }
        // Inflate the layout for this fragment
        View details_layout = inflater.inflate(R.layout.fragment_j1979_details, container, false);

        j1979_column1 = (LinearLayout) details_layout.findViewById(R.id.j1979_view_column1);
        j1979_column2 = (LinearLayout) details_layout.findViewById(R.id.j1979_view_column2);
        dissmiss_button = (Button) details_layout.findViewById(R.id.j1979_dismiss);
        refresh_button = (Button) details_layout.findViewById(R.id.j1979_refresh_button);
        read_dtcs_button = (Button) details_layout.findViewById(R.id.j1979_read_dtcs);
        clear_all_dtcs_button = (Button) details_layout.findViewById(R.id.j1979_clear_dtcs);

        // Reset so that posted tasks work again for a newly created view.
        dialog_dissmissed = false;

        requestUpdateColumn1();
        
        // Queues the same work as requestUpdateColumn2, so both columns are filled once when the
        // dialog opens.
        diagnos_worker.queueRequest(new DiagnosRequestRunner() {
            @Override
            public void runReuqest(DiagnosConnection conn) throws IOException {
                updateColumn2(conn);
            }
        });

        dissmiss_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before dismiss so that running loops and pending tasks stop at
                // their next check.
                dialog_dissmissed = true;
                dismiss();
            }
        });
        
        refresh_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestUpdateColumn1();
            }
        });

        read_dtcs_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestUpdateColumn2();
            }
        });

        clear_all_dtcs_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestClearDTCs();
            }
        });

        return details_layout;
    }

    @Override
    public void onDestroyView() {
        // Queued requests and posted tasks check the flag, so none of them works on a gone view.
        dialog_dissmissed = true;
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void requestUpdateColumn1() {
        diagnos_worker.queueRequest(new DiagnosRequestRunner() {
            @Override
            public void runReuqest(DiagnosConnection conn) throws IOException {
                updateService01PIDList(conn);
            }
        });
    }

    private void requestUpdateColumn2() {
        diagnos_worker.queueRequest(new DiagnosRequestRunner() {
            @Override
            public void runReuqest(DiagnosConnection conn) throws IOException {
                updateColumn2(conn);
            }
        });

    }

    private void requestClearDTCs() {
        diagnos_worker.queueRequest(new DiagnosRequestRunner() {
            @Override
            public void runReuqest(DiagnosConnection conn) throws IOException {
                clearAllDTCs(conn);
            }
        });
    }


    /**
     * Clears column 1 and then posts one task per line. Each ECU gets a heading and each PID a
     * two-digit hex heading such as "PID  $0c". Each signal gets a checkbox labeled with its
     * description, followed by a line with its name and formatted value. All tasks come from the
     * same thread and runOnUiThread keeps their order, so the clear runs before the new rows are
     * added.
     */
    private void updateService01PIDList(DiagnosConnection conn) throws IOException {

        Activity dialog_activity = getActivity();
        // No activity means the fragment is detached, so nothing is read or shown.
        if (dialog_activity == null) {
            return;
        }

        Log.d(TAG, "Updating column1");

        dialog_activity.runOnUiThread(new Runnable() {
            public void run() {
                j1979_column1.removeAllViews();
            }
        });


        for (ECUNode node : conn.getNodeList()) {

            // Checked per ECU and per PID, so a dismiss stops the walk at the next item.
            if (dialog_dissmissed) {
                return;
            }

            String  node_name = node.getName();

            dialog_activity.runOnUiThread(new CreateTextFieldTaskColumn1("ECU: " + node_name, android.R.style.TextAppearance_Large));

            DiagnosService service = node.getService(0x01);
            // ECUs without service 0x01 show only their heading.
            if (service == null) {
                continue;
            }

            for (PID pid : service.getAllPIDs()) {

                if (dialog_dissmissed) {
                    return;
                }

                dialog_activity.runOnUiThread(new CreateTextFieldTaskColumn1("PID  $" + String.format("%02x", pid.getID()), android.R.style.TextAppearance_Medium));

                for (int signal_index = 0; signal_index < pid.getSignalCount(); ++signal_index) {

                    String  signal_name = pid.getSignalName(signal_index);
                    String  signal_description = pid.getSignalDescription(signal_index);
                    // The task copies the ECU, service and PID ids in its constructor, so the UI
                    // task later needs only those numbers.
                    CreateCheckBoxTaskColumn1    create_checkbox_task = new CreateCheckBoxTaskColumn1(pid,  signal_index, signal_description, android.R.style.TextAppearance_Small);

                    dialog_activity.runOnUiThread(create_checkbox_task);
                    dialog_activity.runOnUiThread(new CreateTextFieldTaskColumn1("       " + signal_name + ": " + pid.getFormatedData(signal_index),
                                                                                 android.R.style.TextAppearance_Small));
                }
            }
        }
    }

    /**
     * Clears column 2 and shows the VIN when it is readable, then any pending clear result. For
     * each ECU that reports a calibration ID, it shows the name, the ID and every DTC from
     * readAllDTC. When that returns null or an empty list, it shows "no DTC's read" instead. ECUs
     * without a calibration ID are left out entirely.
     */
    private void updateColumn2(DiagnosConnection conn) throws IOException {

        Activity dialog_activity = getActivity();
        if (dialog_activity == null) {
            return;
        }
        Log.d(TAG, "Updating column2");

        dialog_activity.runOnUiThread(new Runnable() {
            public void run() {
                j1979_column2.removeAllViews();
            }
        });

        String  vehicle_vin = conn.readVehicleVIN();
        if (vehicle_vin != null) {
            Log.d(TAG, "VIN " + vehicle_vin);
            dialog_activity.runOnUiThread(new CreateTextFieldTaskColumn2("VIN: " + vehicle_vin, android.R.style.TextAppearance_Large));
        }

        if (dtc_status_message != null) {
            dialog_activity.runOnUiThread(new CreateTextFieldTaskColumn2(dtc_status_message, android.R.style.TextAppearance_Small));
            // Cleared after posting, so a result appears on only one refresh.
            dtc_status_message = null;
        }

        for (ECUNode node : conn.getNodeList()) {

            if (dialog_dissmissed) {
                return;
            }

            String  node_name = node.getName();
            String  calibration_id = node.getCalibrationId();

            if (calibration_id == null) {
                continue;
            }

            dialog_activity.runOnUiThread(new CreateTextFieldTaskColumn2("ECU: " + node_name, android.R.style.TextAppearance_Medium));
            dialog_activity.runOnUiThread(new CreateTextFieldTaskColumn2(" CALID: " + calibration_id, android.R.style.TextAppearance_Small));

            DTC[] dtc_list = node.readAllDTC();

            if (dtc_list == null || dtc_list.length == 0) {
                dialog_activity.runOnUiThread(new CreateTextFieldTaskColumn2(" no DTC's read", android.R.style.TextAppearance_Small));
                continue;
            }

            for (DTC dtc : dtc_list) {

                if (dialog_dissmissed) {
                    return;
                }

                dialog_activity.runOnUiThread(new CreateTextFieldTaskColumn2("    " + dtc.toString(), android.R.style.TextAppearance_Small));
            }
        }
    }

    /**
     * Clears DTCs on each ECU in turn and joins the outcomes with ", ", for example "Cleared DTC's
     * for X, Failed to clear DTC's for Y". It then redraws column 2 in the same request, which
     * shows and consumes that message. On dismiss the loop stops early, and the redraw's tasks do
     * nothing because they check the flag.
     */
    private void clearAllDTCs(DiagnosConnection conn) throws IOException {
        ECUNode[]  node_list = conn.getNodeList();
        dtc_status_message = "";

        for (ECUNode node : node_list) {

            if (dialog_dissmissed) {
                break;
            }

            // Puts the separator only between entries, never before the first.
            if (!dtc_status_message.isEmpty()) {
                dtc_status_message += ", ";
            }

            if (node.clearDTCAndDiagInfo()) {
                dtc_status_message += "Cleared DTC's for " + node.getName();
            }
            else {
                dtc_status_message += "Failed to clear DTC's for " + node.getName();
            }
        }
        updateColumn2(conn);
    }

    /**
     * UI-thread task that appends one styled line to column 1, or does nothing once the dialog is
     * dismissed.
     */
    class CreateTextFieldTaskColumn1 implements Runnable {
        String text;
        int style;
        CreateTextFieldTaskColumn1(String text, int style) {
            this.text = text;
            this.style = style;
        }

        public void run() {
            if (dialog_dissmissed) {
                return;
            }
            Activity dialog_activity = getActivity();
            TextView pid_text_field = new TextView(dialog_activity);

            pid_text_field.setText(text);
            pid_text_field.setTextAppearance(dialog_activity, style);
            j1979_column1.addView(pid_text_field);
        }
    }

    /**
     * Same as the column-1 task, but appends to column 2.
     */
    class CreateTextFieldTaskColumn2 implements Runnable {
        String text;
        int style;
        CreateTextFieldTaskColumn2(String text, int style) {
            this.text = text;
            this.style = style;
        }

        public void run() {
            if (dialog_dissmissed) {
                return;
            }
            Activity dialog_activity = getActivity();
            TextView dtc_text_field = new TextView(dialog_activity);
            dtc_text_field.setText(text);
            dtc_text_field.setTextAppearance(dialog_activity, style);
            j1979_column2.addView(dtc_text_field);
        }
    }

    /**
     * UI-thread task that adds one signal's checkbox. The four ids identify that signal in the
     * worker's update set.
     */
    class CreateCheckBoxTaskColumn1 implements Runnable {
        String text;
        int style;
        final int   ecu_id;
        final int   sid_id;
        final int   pid_id;
        final int   signal_index;

        CreateCheckBoxTaskColumn1(PID pid, int signal_index, String text, int style) {
            DiagnosService  service = pid.getService();
            ecu_id = service.getECUNode().getNodeID();
            sid_id = service.getSID();
            pid_id = pid.getID();
            this.signal_index = signal_index;
            this.text = text;
            this.style = style;
        }

        public void run() {
            if (dialog_dissmissed) {
                return;
            }
            Activity dialog_activity = getActivity();
            CheckBox checkbox = new CheckBox(dialog_activity);
            checkbox.setText(text);
            checkbox.setTextAppearance(dialog_activity, style);
            j1979_column1.addView(checkbox);
            // The initial state is set before the listener is attached, so reflecting the worker's
            // current state does not call add or remove.
            checkbox.setChecked(diagnos_worker.hasUpdateSignal(ecu_id, sid_id, pid_id, signal_index));
            
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle takes effect on the worker immediately, with no confirm step.
                    if (isChecked) {
                        diagnos_worker.addUpdateSignal(ecu_id, sid_id, pid_id, signal_index);
                    }
                    else {
                        diagnos_worker.removeUpdateSignal(ecu_id, sid_id, pid_id, signal_index);
                    }
                }
            });
        }
    }
}
