package SyriVex;

/**
 * The options of a cache write, as BulkCacheTransfer and its writers read them, and what a value
 * converter may know of the value's destination.
 */
public class ConverterContext implements Cloneable {

    /** Bits of hasMode: 1 read the schema again, 2 a writer per action, 4 the bulk copier. */
    public int mode = 2;
    /** Bits of hasAction: 1 empty the cache table before loading. */
    public int action;
    /** Bits of allowsChange: 1 replace the table, 2 add, 4 drop, 8 rename, 16 resize, 32 retype a column. */
    public int changes = 2 | 16 | 32;
    /** Bits of hasOption: 2 check text sizes against the cache column. */
    public int option;
    /** Bits of hasAttribute: 2 cut text that is too long, 4 converter flag. */
    public int attributes;
    /** Bits of hasWarningAttribute: 1 fail on a value that is too long. */
    public int warningAttributes;

    public boolean keepCache;
    public boolean filterIgnored;
    public boolean filterEnabled;
    public String ignoredName;
    public int bufferSize = 1000;
    public int writeMode;
    public int dropMode;
    public int scaleFactor = 1;
    public boolean ignoreCase = true;
    public boolean forceInsertOnly;
    public boolean cleanup;

    public int batchSize;
    public int autoCommitCount;
    public int queryTimeout;
    public boolean transactional = true;
    public boolean skipDuplicateLobRows;
    public int columnMatchMode;
    /**
     * clone() is shallow, so a clone shares this counter with the original.
     */
    public ProgressCounter progress;
    public int bytesPerChar = 1;
    public boolean useBatch = true;

    public String tempTableSuffix;
    public boolean useSourceMetadata;
    public int maxVarLength;
    public int commitSize = -1;
    public boolean useTransaction = true;

    /**
     * Each test holds when any bit of its argument is set, e.g. hasMode(3) is true for the default
     * mode 2.
     */
    public boolean hasMode(int bit) {
        return (mode & bit) != 0;
    }

    public boolean hasAction(int bit) {
        return (action & bit) != 0;
    }

    public boolean allowsChange(int bit) {
        return (changes & bit) != 0;
    }

    public boolean hasOption(int bit) {
        return (option & bit) != 0;
    }

    public boolean hasAttribute(int bit) {
        return (attributes & bit) != 0;
    }

    public boolean hasWarningAttribute(int bit) {
        return (warningAttributes & bit) != 0;
    }

    /**
     * A field-by-field copy. Every field but progress is a primitive or a String, so changing a
     * clone leaves the original as it was.
     */
    @Override
    public ConverterContext clone() {
        try {
            return (ConverterContext) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
