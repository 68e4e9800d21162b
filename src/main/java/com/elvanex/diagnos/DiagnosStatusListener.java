/*
 * Callback that receives text status messages and lists of updated PID display entries.
 */
package com.elvanex.diagnos;

import java.util.List;

public interface DiagnosStatusListener {
    void diagnosStatusMessage(String msg);
    void pidUpdated(List<PIDDisplayInfo> monitor);
}
