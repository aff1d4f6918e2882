package app.embedded;

import com.raldanor.core.ServerProfile;
import com.raldanor.ui.DashboardFrame;

import java.util.List;

/**
 * A profile's client jar run as a separate process, in the profile's working directory.
 */
public final class JarProcessClient extends ProcessClientAdapter {
    public JarProcessClient(ServerProfile profile, DashboardFrame.ActivityLog logger) {
        super(profile, logger);
    }

    @Override
    protected List<String> buildCommand() {
        return javaJarCommand(getProfile().clientJar().orElseThrow(
                () -> new IllegalStateException(getProfile().displayName() + " profile has no client.jar setting")));
    }
}
