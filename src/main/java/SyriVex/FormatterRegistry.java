package SyriVex;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The attribute formatters: those of the driver, found by their name in scripts, and those a
 * listing loads from the driver or from a jar. No item or feed formatters exist.
 */
public class FormatterRegistry {

    /**
     * The formatter classes built into the driver; create and loadAll read only this list.
     */
    private static final Class<?>[] BUILT_IN = {PsvEscapeFormatter.class};

    private final List<FormatterInfo> attributeFormatters = new ArrayList<FormatterInfo>();

    /**
     * A new formatter of the driver by its name in scripts (psvescape).
     */
    public static FormatterBase create(String name) throws SqlException {
        // The script name ignores case, so "PsvEscape" finds PsvEscapeFormatter.
        for (Class<?> type : BUILT_IN) {
            FormatterInfo info = new FormatterInfo(type, "");
            if (info.getShortName().equalsIgnoreCase(name)) {
                try {
                    // Every call makes a new instance.
                    return (FormatterBase) ClassLoaderUtils.createInstance(type);
                } catch (ReflectiveOperationException e) {
                    throw new SqlException("rsb", ExceptionFormatter.format(e), e);
                }
            }
        }
        // A name that matches no built-in class fails.
        throw new SqlException("rsb", "The formatter " + name + " does not exist.");
    }

    public void loadAll(ConfigModel config, boolean all) {
        // Each call appends the built-ins again.
        for (Class<?> type : BUILT_IN) {
            // The library is the file name of the jar or folder the class was loaded from.
            URL where = type.getProtectionDomain().getCodeSource().getLocation();
            attributeFormatters.add(new FormatterInfo(type, new File(where.getPath()).getName()));
        }
    }

    /**
     * The formatter classes of a jar (classes the driver already has come from the driver).
     */
    public void load(File jar) throws SqlException {
        // The loader asks the driver's loader first, so classes the driver has come from the
        // driver. Both the jar and the loader are closed after the scan.
        try (JarFile file = new JarFile(jar); URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader())) {
            for (Enumeration<JarEntry> en = file.entries(); en.hasMoreElements();) {
                String name = en.nextElement().getName();
                // Names with "$" are skipped, which leaves out nested and anonymous classes.
                if (name.endsWith(".class") && !name.contains("$")) {
                    // Drops ".class" (6 characters) and turns the path into a class name; false
                    // loads the class without initializing it.
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                    // Only concrete subclasses of FormatterBase are listed.
                    if (FormatterBase.class.isAssignableFrom(type) && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
                        attributeFormatters.add(new FormatterInfo(type, jar.getName()));
                    }
                }
            }
        } catch (Exception e) {
            // One unreadable class fails the whole jar; formatters already added stay listed.
            throw new SqlException("rsb", "The assembly " + jar + " could not be read: " + ExceptionFormatter.format(e), e);
        }
    }

    /**
     * A jar path as given, or relative to the Location folder.
     */
    public static String resolveAssemblyPath(ConfigModel config, String path) {
        File file = new File(path);
        // A relative path is resolved against rootPath; when rootPath is null, the path is
        // returned unchanged.
        return file.isAbsolute() || config.request.rootPath == null ? path : new File(config.request.rootPath, path).getPath();
    }

    public FormatterInfo[] getAttributeFormatters() {
        // A new array on each call, so changing it leaves the list as it is.
        return attributeFormatters.toArray(new FormatterInfo[0]);
    }

    /**
     * Always empty, as is the feed list.
     */
    public FormatterInfo[] getItemFormatters() {
        return new FormatterInfo[0];
    }

    public FormatterInfo[] getFeedFormatters() {
        return new FormatterInfo[0];
    }
}
