package com.draviria.remote.ui.fragments;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.service.ConnectionListener;
import com.draviria.remote.service.RemoteController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Puts a RemoteController in the application that records its calls ("name[args]") and listeners. */
class RecordingController {
    final List<String> calls = new ArrayList<>();
    final List<ConnectionListener> listeners = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();

    RecordingController(BaseApplication app) throws Exception {
        RemoteController controller = (RemoteController) Proxy.newProxyInstance(RemoteController.class.getClassLoader(),
                new Class<?>[] {RemoteController.class}, (proxy, method, a) -> {
                    synchronized (calls) {
                        calls.add(method.getName() + (a == null ? "" : Arrays.toString(a)));
                        args.add(a);
                    }
                    if (method.getName().equals("addListener")) {
                        listeners.add((ConnectionListener) a[0]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        Field service = BaseApplication.class.getDeclaredField("service");
        service.setAccessible(true);
        service.set(app, controller);
    }

    /** The calls so far, without the listener (un)registrations. */
    List<String> calls() {
        List<String> commands = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                if (!call.startsWith("addListener") && !call.startsWith("removeListener")) {
                    commands.add(call);
                }
            }
        }
        return commands;
    }

    /** The arguments of the last call of the named method. */
    Object[] argsOf(String name) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).startsWith(name + "[")) {
                    return args.get(i);
                }
            }
        }
        throw new AssertionError(name + " was not called");
    }
}
