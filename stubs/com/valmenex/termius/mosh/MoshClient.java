// Stand-in for the app's native mosh client: runs Debian's mosh-client on a pseudo terminal
// (util-linux script, see PtyProcess) with the session key in MOSH_KEY.
package com.valmenex.termius.mosh;

import com.valmenex.termius.pty.PtyProcess;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MoshClient extends PtyProcess {

    public MoshClient(String host, String port, String keyBase64, int cols, int rows)
            throws IOException {
        // mosh-client takes a numeric address only.
        super(Arrays.asList("mosh-client", InetAddress.getByName(host).getHostAddress(), port),
                environment(keyBase64), cols, rows);
    }

    private static Map<String, String> environment(String keyBase64) {
        Map<String, String> env = new HashMap<>();
        env.put("MOSH_KEY", keyBase64);
        // mosh-client refuses to start without a UTF-8 locale.
        env.put("LC_ALL", "C.UTF-8");
        return env;
    }

    /** Wakes the client so it contacts the server at once (it resends its window size). */
    public boolean resync() {
        ProcessHandle target = getTarget();
        return target != null && run("kill", "-WINCH", String.valueOf(target.pid()));
    }
}
