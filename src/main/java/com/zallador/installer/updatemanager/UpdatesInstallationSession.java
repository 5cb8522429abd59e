package com.zallador.installer.updatemanager;

/**
 * The fix installation options of one installer run; initialized once the options are known.
 */
public class UpdatesInstallationSession {

    private Options options;

    public void initialize(Options options) {
        this.options = options;
    }

    public boolean isInitialized() {
        return options != null;
    }

    public Options getUpdatesInstallationSessionOptions() {
        return options;
    }

    /** Options given for the fix installation. */
    public static class Options {
        private final String updateManagerRepository;

        public Options(String updateManagerRepository) {
            this.updateManagerRepository = updateManagerRepository;
        }

        public String getUpdateManagerRepository() {
            return updateManagerRepository;
        }
    }
}
