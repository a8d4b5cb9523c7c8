package SyriVex;

/**
 * Which normalisations apply to a query's text.
 */
public class NormalizationOptions {

    public static final String[] DEFAULT = new String[0];

    private final String[] options;

    private NormalizationOptions(String[] options) {
        this.options = options == null ? DEFAULT : options;
    }

    public static NormalizationOptions create(String[] options) {
        return new NormalizationOptions(options);
    }

    public boolean has(String option) {
        return PlatformUtil.contains(options, option);
    }
}
