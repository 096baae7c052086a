/*
 * Gives the tests a way to run code on the AWT event thread, where Pivot's widgets are used, to
 * find the program's window and to read its private fields by name. onEdt runs a call directly
 * when already on that thread. Otherwise it waits for the call there and passes back its value or
 * its exception.
 */
package com.garrovo.encode;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.pivot.wtk.ApplicationContext;
import org.apache.pivot.wtk.Component;
import org.apache.pivot.wtk.Display;

/** Reaches the window that the program opened, and its controls, on Pivot's thread. */
final class Ui {

    static <T> T onEdt(Callable<T> call) throws Exception {
        if (EventQueue.isDispatchThread()) {
            return call.call();
        }
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // The exception is caught inside and rethrown after invokeAndWait, so the caller sees the
        // call's own exception rather than an InvocationTargetException wrapping it.
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Waits for the open My2c2pKeyEngine window on Pivot's displays. */
    static My2c2pKeyEngine window() throws Exception {
        // Polls up to 300 times, 100 ms apart (about 30 seconds), searching every display's
        // components for the window.
        for (int i = 0; i < 300; i++) {
            My2c2pKeyEngine window = onEdt(() -> {
                for (Display display : ApplicationContext.getDisplays()) {
                    for (Component component : display) {
                        if (component instanceof My2c2pKeyEngine) {
                            return (My2c2pKeyEngine) component;
                        }
                    }
                }
                return null;
            });
            if (window != null) {
                return window;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the window did not open");
    }

    @SuppressWarnings("unchecked")
    static <T> T control(My2c2pKeyEngine window, String name) throws Exception {
        // Looks up a field declared on My2c2pKeyEngine, so the name must match exactly, and
        // setAccessible lets private fields be read. The cast is unchecked, so a wrong type only
        // fails where the value is used.
        Field field = My2c2pKeyEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(window);
    }
}
