package app.embedded;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads a client jar with a client profile's folder for the server in front of it, so the
 * profile's classes and resources win over the jar's. A profile serves one running client of a
 * server at a time; release() gives it back. The loader itself stays open, since client threads
 * may still be unwinding.
 */
public final class ProfiledClassLoader extends URLClassLoader {
    private static final Set<String> profilesInUse = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean released;

    public ProfiledClassLoader(Path clientJar, ClassLoader parent, String serverId, ClientProfile profile) throws IOException {
        super(new URL[]{profile.directory().resolve(serverId).toUri().toURL(), clientJar.toUri().toURL()}, parent);
        this.key = serverId + '/' + profile.name();
        if (!profilesInUse.add(key)) {
            close();
            throw new IllegalStateException("Client profile " + profile.name() + " is already in use for " + serverId);
        }
    }

    public synchronized void release() {
        if (!released) {
            released = true;
            profilesInUse.remove(key);
        }
    }
}
