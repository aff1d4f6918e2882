package app.embedded;

import java.lang.management.ManagementFactory;

/**
 * Licence protection: the program does not run under a debugger or with a Java agent. The check
 * looks at the options the JVM was started with (including JAVA_TOOL_OPTIONS and
 * JDK_JAVA_OPTIONS), which the runtime bean lists; an agent loaded later through the Attach API
 * is not among them.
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
