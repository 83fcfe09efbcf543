package com.syratec.ls_billing;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Runs a handler of ours on a Unix signal, then the handler that was installed before it, so the
 * JVM still ends on TERM, INT and HUP.
 */
public class DiagnosticSignalHandler implements SignalHandler {
    /**
     * Non-null; runs first on every signal this instance is installed for.
     */
    private final SignalHandler handler;
    private SignalHandler oldHandler;

    private DiagnosticSignalHandler(SignalHandler handler) {
        this.handler = handler;
    }

    public static void install(String signalName, SignalHandler handler) {
        DiagnosticSignalHandler diagnosticHandler = new DiagnosticSignalHandler(handler);
        // Signal.handle returns the handler it replaces, which is kept here so it can be chained
        // after ours.
        diagnosticHandler.oldHandler = Signal.handle(new Signal(signalName), diagnosticHandler);
    }

    @Override
    public void handle(Signal sig) {
        handler.handle(sig);
        // SIG_DFL and SIG_IGN are markers, not handlers to call, so only an installed Java handler
        // is chained.
        if (oldHandler != SIG_DFL && oldHandler != SIG_IGN) {
            oldHandler.handle(sig);
        }
    }
}
