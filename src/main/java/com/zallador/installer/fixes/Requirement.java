package com.zallador.installer.fixes;

/**
 * A product that a fix requires, with the lowest version it applies to.
 */
public class Requirement {

    private final String name;
    private final VersionRange minVersionRange;

    public Requirement(String name, String minVersion) {
        this.name = name;
        this.minVersionRange = new VersionRange(minVersion);
    }

    public String getName() {
        return name;
    }

    public VersionRange getMinVersionRange() {
        return minVersionRange;
    }

    /** The bound of a version range. */
    public static class VersionRange {
        private final String version;

        public VersionRange(String version) {
            this.version = version;
        }

        public String getStringVersion() {
            return version;
        }
    }
}
