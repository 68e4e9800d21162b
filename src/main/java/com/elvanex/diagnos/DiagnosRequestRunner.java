/*
 * Callback that runs one diagnostic request against a given DiagnosConnection.
 */
package com.elvanex.diagnos;

import java.io.IOException;

public interface DiagnosRequestRunner {
    void runReuqest(DiagnosConnection conn) throws IOException;
}
