// Stand-in for the Evolve game client: the entry point the launcher invokes.

import com.client.Client;

import java.nio.file.Path;

public final class Application {
    private Application() {
    }

    public static void main(String[] args) throws Exception {
        // user.dir is read, not the process's directory: the launcher points it at the working
        // directory before calling main.
        Client.start(Path.of(System.getProperty("user.dir")));
    }
}
