/*
 * Stand-in for the installer framework's command line (a host we cannot have). It parses real
 * arguments: "-name value" pairs, and "-name" alone as a flag.
 */
package com.wm.distman.install;

import java.util.HashMap;
import java.util.Map;

public class CommandLineArgs {

    private final Map<String, String> options = new HashMap<>();

    public CommandLineArgs(String... args) {
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-")) {
                throw new IllegalArgumentException("Unexpected argument: " + args[i]);
            }
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("-");
            options.put(args[i].substring(1), hasValue ? args[++i] : "");
        }
    }

    /** The value of "-name value", "" for a flag, null when the option was not given. */
    public String getOption(String name) {
        return options.get(name);
    }

    public boolean isWriteScript() {
        return options.containsKey("writeScript");
    }

    public String getBootstraperVersion() {
        return options.get("bootstrapperVersion");
    }

    public String getDockerImageName() {
        return options.get("dockerImageName");
    }

    public String getDockerBaseImage() {
        return options.get("dockerBaseImage");
    }

    public String getDockerRegistryUser() {
        return options.get("dockerRegistryUser");
    }

    public String getDockerRegistryPwd() {
        return options.get("dockerRegistryPwd");
    }

    public String getDockerImageUser() {
        return options.get("dockerImageUser");
    }

    public String getDockerImagePermissions() {
        return options.get("dockerImagePermissions");
    }
}
