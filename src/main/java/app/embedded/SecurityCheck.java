package app.embedded;

import java.lang.management.ManagementFactory;

/**
 * Licence protection: the program does not run under a debugger or with a Java agent. Both can
 * only be attached at start through the JVM's options (including JAVA_TOOL_OPTIONS and
 * JDK_JAVA_OPTIONS), which the runtime bean lists.
 */
public final class SecurityCheck {
    private SecurityCheck() {
    }

    public static void verify() {
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            boolean nativeAgent = option.startsWith("-agentlib:") || option.startsWith("-agentpath:")
                    || option.startsWith("-Xrun");
            if (nativeAgent && option.contains("jdwp")) {
                throw new SecurityException("RaldaNor does not run with a debugger attached (" + option + ").");
            }
            if (nativeAgent || option.startsWith("-javaagent:")) {
                throw new SecurityException("RaldaNor does not run with a Java agent attached (" + option + ").");
            }
        }
    }
}
